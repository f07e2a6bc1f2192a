/*
 * Holds shared train dimensions and finds the train a player is looking at. pickTrain casts a ray
 * of at most 6 blocks, clips it against blocks, then asks interactionHit about each nearby live
 * train. interactionHit turns the ray into the train's own frame, tests it against the body box
 * and two coupler boxes, and maps the nearest local hit back onto the world ray.
 */
package dev.axiom.industrial.railway;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Shared train geometry constants and hit testing for picking trains. */
public final class RailwayGeometry {
    public static final float WHEEL_RADIUS = 0.24F;
    public static final float WHEEL_Y = 0.24F;
    public static final float WHEEL_WIDTH = 0.15F;
    public static final float HALF_GAUGE = 0.265625F;
    /**
     * Height of a placed train above its rail block's base; TrainItem adds it to the block's y.
     */
    public static final double RAIL_HEIGHT = 0.0625D;
    public static final double COUPLER_REST_LENGTH = 3.76D;
    public static final double COUPLER_COMPRESSED_LENGTH = 3.62D;

    public static Optional<Vec3> interactionHit(TrainEntity train, Vec3 start, Vec3 end) {
        TrainEntity.RailPose pose = train.railPose(train.m_20185_(), train.m_20186_(), train.m_20189_());
        Vec3 center = pose == null ? train.m_20182_() : pose.center();
        double yaw = Math.toRadians(pose == null ? train.heading() : pose.yaw());
        double pitch = Math.toRadians(pose == null ? 0.0D : pose.pitch());
        Vec3 localStart = local(start.m_82546_(center), yaw, pitch);
        Vec3 localEnd = local(end.m_82546_(center), yaw, pitch);
        // The body box is lower for freight wagons (1.55) than for other kinds (2.46). The two
        // small boxes sit past each end along local z.
        AABB[] area = {
                new AABB(-.84D,.42D,-1.64D,.84D,train.kind()==RailwayKind.FREIGHT?1.55D:2.46D,1.64D),
                new AABB(-.20D,.34D,-1.89D,.20D,.53D,-1.54D),
                new AABB(-.20D,.34D,1.54D,.20D,.53D,1.89D)};
        double bestDistance = Double.POSITIVE_INFINITY;
        Vec3 best = null;
        for (AABB box : area) {
            // A ray that starts inside a box counts as hitting at its start, at distance zero.
            Optional<Vec3> hit = box.m_82390_(localStart) ? Optional.of(localStart) : box.m_82371_(localStart, localEnd);
            if (hit.isPresent()) { double distance = hit.get().m_82557_(localStart); if (distance < bestDistance) { bestDistance = distance; best = hit.get(); } }
        }
        if (best == null) return Optional.empty();
        double length = localStart.m_82554_(localEnd);
        // The rotation keeps lengths, so the local fraction also fits the world segment. A local
        // length of 6 and a squared hit distance of 9 give 3/6 = 0.5, the midpoint of start to
        // end. A near-zero ray falls back to start.
        double fraction = length < 1.0E-9D ? 0.0D : Math.sqrt(bestDistance) / length;
        return Optional.of(start.m_165921_(end, fraction));
    }

    private static Vec3 local(Vec3 vector, double yaw, double pitch) {
        // Inverse of the local-to-world yaw and pitch rotation.
        double x = Math.cos(yaw) * vector.f_82479_ + Math.sin(yaw) * vector.f_82481_;
        double zFlat = -Math.sin(yaw) * vector.f_82479_ + Math.cos(yaw) * vector.f_82481_;
        return new Vec3(x, Math.cos(pitch) * vector.f_82480_ + Math.sin(pitch) * zFlat,
                -Math.sin(pitch) * vector.f_82480_ + Math.cos(pitch) * zFlat);
    }

    public static TrainEntity pickTrain(Player player) {
        Vec3 start = player.m_146892_();
        Vec3 end = start.m_82549_(Vec3.m_82498_(player.m_146909_(), player.m_146908_())
            .m_82490_(Math.min(6.0D, player.getEntityReach())));
        BlockHitResult block = player.m_9236_().m_45547_(
            new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // nearest is a squared distance. On a miss, the whole ray plus a tiny margin is used, so a
        // train hit exactly at the end still wins. A train behind a block loses to the strict
        // less-than below.
        double nearest = block.m_6662_() == HitResult.Type.MISS ? start.m_82557_(end) + 1.0E-6D : start.m_82557_(block.m_82450_());
        TrainEntity selected = null;
        for (TrainEntity train : player.m_9236_().m_6443_(TrainEntity.class,
                new AABB(start, end).m_82400_(2.0D), t -> !t.m_213877_())) {
            Optional<Vec3> hit = interactionHit(train, start, end);
            if (hit.isPresent() && start.m_82557_(hit.get()) < nearest) {
                nearest = start.m_82557_(hit.get()); selected = train;
            }
        }
        return selected;
    }

    private RailwayGeometry() {}
}
