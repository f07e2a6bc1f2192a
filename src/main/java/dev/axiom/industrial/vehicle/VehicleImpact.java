/*
 * Damages and pushes mobs struck by the front of a moving vehicle or train, on the server only.
 * Each public afterMove builds a body prism and hands it, with the pre-move position, to one
 * shared sweep. That sweep takes a thin slab at the body's front, moves it along the tick's
 * displacement, and hits each mob it reaches that has a clear line of sight. hitUntil keeps a
 * per-instance cooldown, so one mob takes at most one hit from this instance every 20 ticks.
 */
package dev.axiom.industrial.vehicle;

import dev.axiom.industrial.railway.TrainEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class VehicleImpact {
    /**
     * Maps a mob UUID to the moving entity's tick count at which the mob can be hit again.
     */
    private final Map<UUID, Integer> hitUntil = new HashMap<>();

    /** Damage grows with forward speed in blocks per tick above 0.12 and is capped at 18. */
    public static float damage(double speed) { return (float) Math.min(18.0, Math.max(0.0, (speed - 0.12) * 36.0)); }

    public void afterMove(VehicleEntity vehicle, Vec3 before) {
        var body = VehicleCollisionGeometry.parts(vehicle).get(vehicle.kind().aircraft() ? 1 : 0);
        afterMove(vehicle, before, vehicle.m_146908_(), body, vehicle.pilot(), vehicle.owner());
    }

    public void afterMove(TrainEntity train, Vec3 before) {
        // The train body sits 0.95 above the train position, with half width 0.82, half height
        // 0.75 and half length 1.64, laid out like the nose prism below. A living passenger counts
        // as the pilot.
        double yaw=Math.toRadians(train.heading()); var body=new VehicleCollisionGeometry.Prism(train.m_20182_().m_82520_(0,.95,0),.82,.75,1.64,yaw);
        afterMove(train, before, train.heading(), body, train.m_146895_() instanceof LivingEntity living ? living : null, train.owner());
    }

    private void afterMove(Entity vehicle, Vec3 before, float heading, VehicleCollisionGeometry.Prism body, LivingEntity pilot, java.util.UUID owner) {
        if (vehicle.m_9236_().f_46443_) return;
        // Expired entries are pruned first, so a cooldown ending this tick already allows a hit.
        hitUntil.entrySet().removeIf(entry -> entry.getValue() <= vehicle.f_19797_);
        Vec3 motion = vehicle.m_20182_().m_82546_(before);
        // A unit vector along the heading: yaw 0 gives (0,0,1) and yaw 90 gives (-1,0,0).
        Vec3 forward = new Vec3(-Math.sin(Math.toRadians(heading)), 0, Math.cos(Math.toRadians(heading)));
        double speed = motion.m_82526_(forward);
        // Reversing, sliding sideways or moving slowly gives no hits; at 0.12 the damage would be
        // 0 anyway.
        if (speed <= .12) return;
        // A slab with half length 0.1 at the body's front, moved back by motion so it starts where
        // the front was before the move.
        var nose = new VehicleCollisionGeometry.Prism(body.center().m_82546_(motion).m_82549_(forward.m_82490_(body.halfLength()-.05)), body.halfWidth(), body.halfHeight(), .1, Math.toRadians(heading));
        // The slab's bounds stretched along motion cover the whole sweep for the coarse entity
        // query.
        AABB area = nose.bounds().m_82369_(motion).m_82400_(1.0E-3);
        // Dead mobs, spectators and mobs riding along with the vehicle are left out.
        for (Mob mob : vehicle.m_9236_().m_6443_(Mob.class, area, mob -> mob.m_6084_() && !mob.m_5833_() && !mob.m_20365_(vehicle))) {
            if (hitUntil.containsKey(mob.m_20148_()) || pilot != null && mob.m_7307_(pilot)) continue;
            // Pets belonging to the vehicle's owner are never hit.
            if (mob instanceof net.minecraft.world.entity.TamableAnimal pet && pet.m_21805_() != null && pet.m_21805_().equals(owner)) continue;
            var target = VehicleCollisionGeometry.fromBox(mob.m_20191_());
            // A hit counts if the nose overlaps before or after the move, or anywhere along the sweep.
            if (!nose.intersects(target) && !nose.move(motion).intersects(target) && nose.sweepFraction(target, motion) >= 1) continue;
            // A block collider between the slab's end point and the mob's centre blocks the hit,
            // so mobs behind walls are spared.
            Vec3 contact = nose.center().m_82549_(motion);
            Vec3 aim = mob.m_20191_().m_82399_();
            if (vehicle.m_9236_().m_45547_(new ClipContext(contact,aim,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,vehicle)).m_6662_() != HitResult.Type.MISS) continue;
            DamageSource source = pilot instanceof Player player ? vehicle.m_269291_().m_269075_(player) : vehicle.m_269291_().m_269515_();
            // Cooldown and push happen only when the mob accepted the damage.
            if (mob.m_6469_(source, damage(speed))) {
                hitUntil.put(mob.m_20148_(), vehicle.f_19797_ + 20);
                // The push strength is min(0.8, speed * 1.4), e.g. 0.7 at speed 0.5, capping at
                // about 0.57 blocks per tick, with 0.15 upward.
                mob.m_5997_(forward.f_82479_*Math.min(.8,speed*1.4), .15, forward.f_82481_*Math.min(.8,speed*1.4));
                // Marks the mob so its new velocity is sent to clients.
                mob.f_19864_ = true;
            }
        }
    }
}
