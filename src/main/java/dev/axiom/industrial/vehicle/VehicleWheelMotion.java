/*
 * Tracks each wheel's rolled distance and the vehicle's steering angle from tick to tick, and
 * turns them into blended wheel poses for drawing. advance runs once per tick with the old and new
 * position and yaw. Before updating, it copies the current values into the previous fields, so
 * poses and path can blend the two by a partial-tick fraction. The wheel layout comes from
 * VehicleGeometry for the current VehicleKind. steer serves both advance and poses, so the rolling
 * direction matches the drawn wheel angle.
 */
package dev.axiom.industrial.vehicle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class VehicleWheelMotion {
    public record WheelPose(VehicleGeometry.Wheel wheel, float steerDegrees, double rotationDegrees) {}

    private VehicleKind kind;
    private List<VehicleGeometry.Wheel> wheels = List.of();
    /**
     * Signed rolled distance per wheel, aligned by index with wheels; previous holds last tick's
     * copy.
     */
    private double[] travel = new double[0];
    private double[] previous = new double[0];
    private double path;
    private double previousPath;
    private float steering;
    private float previousSteering;

    public void advance(VehicleKind next, Vec3 before, Vec3 after, float oldYaw, float yaw, float command, boolean grounded) {
        // kind starts null, so the first call also builds the arrays; until then poses returns an
        // empty list.
        if (this.kind != next) {
            this.kind = next;
            this.wheels = VehicleGeometry.wheels(next);
            this.travel = new double[wheels.size()];
            this.previous = new double[wheels.size()];
            previousSteering = 0.0F;
            steering = 0.0F;
        }
        previousSteering = steering;
        // Car example: a command of 0.5 targets 14 degrees; aircraft scale by 16 instead of 28.
        var target = kind.boat() || kind.tracked() || kind.aircraft() && !grounded ? 0.0F : command * (kind.aircraft() ? 16 : 28);
        steering = Mth.m_14121_(steering, target, 4.5F);
        System.arraycopy(travel, 0, previous, 0, travel.length);
        previousPath = path;
        // path grows even while airborne, unlike the per-wheel travel below.
        if (after.m_82557_(before) <= 6.25D) path += after.m_82546_(before).m_165924_();
        // Wheels only roll on the ground, and not across large jumps or sharp yaw snaps.
        if (!grounded || after.m_82557_(before) > 6.25D || Math.abs(Mth.m_14177_(yaw - oldYaw)) > 45.0F) return;
        // Uses the heading halfway through the turn, adding half the yaw change to oldYaw.
        var midYaw = Math.toRadians(oldYaw + Mth.m_14177_(yaw - oldYaw) * 0.5D);
        for (var i = 0; i < wheels.size(); i++) {
            var wheel = wheels.get(i);
            // Subtracting the rotated offsets means turning in place still moves the outer wheels.
            var delta = position(after, yaw, wheel).m_82546_(position(before, oldYaw, wheel));
            var angle = midYaw - Math.toRadians(steer(kind, wheel, (steering + previousSteering) * 0.5F));
            // The projection onto the wheel's heading only sets the sign; the full horizontal move
            // is added, and near-zero sideways slides are skipped.
            var signed = delta.f_82479_ * -Math.sin(angle) + delta.f_82481_ * Math.cos(angle);
            if (Math.abs(signed) > 1.0E-7D) travel[i] += Math.copySign(delta.m_165924_(), signed);
        }
    }

    /**
     * Rotates the wheel's (x, z) offset by yaw in the horizontal plane; y is unchanged.
     */
    private static net.minecraft.world.phys.Vec3 position(Vec3 origin, float yaw, VehicleGeometry.Wheel wheel) {
        var radians = Math.toRadians(yaw);
        return origin.m_82520_(wheel.x() * Math.cos(radians) - wheel.z() * Math.sin(radians), 0.0D,
                wheel.x() * Math.sin(radians) + wheel.z() * Math.cos(radians));
    }

    public static float steer(VehicleKind kind, VehicleGeometry.Wheel wheel, float centre) {
        // Only wheels at z of 0.8 or more steer.
        if (kind.boat() || kind.tracked() || wheel.z() < 0.8F || Math.abs(centre) < 1.0E-4F) return 0.0F;
        if (kind.aircraft()) return wheel.x() == 0.0F ? centre : 0.0F;
        var all = VehicleGeometry.wheels(kind);
        var rear = all.stream().filter(w -> w.z() < 0.0F).mapToDouble(VehicleGeometry.Wheel::z).average().orElse(-1.0D);
        var base = wheel.z() - rear;
        var front = all.stream().mapToDouble(VehicleGeometry.Wheel::z).max().orElse(wheel.z());
        // Example: front 2, rear -1, centre 45 gives radius 3. A wheel at x 1, z 2 gets
        // wheelRadius 2 and base 3, so atan(1.5) is about 56.3 degrees.
        var radius = (front - rear) / Math.tan(Math.toRadians(Math.abs(centre)));
        var wheelRadius = Math.max(0.25D, radius - Math.signum(centre) * wheel.x());
        return (float) Math.copySign(Math.toDegrees(Math.atan(base / wheelRadius)), centre);
    }

    public List<WheelPose> poses(float partial) {
        var alpha = Mth.m_14036_(partial, 0.0F, 1.0F);
        var angle = Mth.m_14179_(alpha, previousSteering, steering);
        var result = new ArrayList<WheelPose>(wheels.size());
        for (var i = 0; i < wheels.size(); i++) {
            var wheel = wheels.get(i);
            var distance = Mth.m_14139_(alpha, previous[i], travel[i]);
            // Spin is distance over radius in degrees: 1 block on radius 0.5 is about 114.6.
            result.add(new WheelPose(wheel, steer(kind, wheel, angle), Math.toDegrees(distance / wheel.radius())));
        }
        return List.copyOf(result);
    }

    public float steering() {
        return steering;
    }

    public double path(float partial) {
        return Mth.m_14139_(Mth.m_14036_(partial, 0.0F, 1.0F), previousPath, path);
    }

    public double distance(int wheel) {
        // An index outside the array yields 0 rather than throwing.
        return wheel >= 0 && wheel < travel.length ? travel[wheel] : 0.0D;
    }
}
