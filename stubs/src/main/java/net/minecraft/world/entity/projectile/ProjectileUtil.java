// Stand-in for Minecraft ProjectileUtil: members this mod calls, plain behaviour.
package net.minecraft.world.entity.projectile;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** The nearest entity (multipart parts included) whose slightly grown box the segment from-to enters. */
    public static EntityHitResult m_37304_(Level level, Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        Set<Entity> candidates = new LinkedHashSet<>();
        for (Entity entity : level.m_6249_(shooter, box, e -> true)) {
            candidates.add(entity);
            if (entity.isMultipartEntity() && entity.getParts() != null) {
                for (PartEntity<?> part : entity.getParts()) if (part.m_20191_().m_82381_(box)) candidates.add(part);
            }
        }
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 hitPoint = null;
        for (Entity entity : candidates) {
            if (entity == shooter || !filter.test(entity)) continue;
            Optional<Vec3> entry = entity.m_20191_().m_82400_(0.3).m_82371_(from, to);
            if (entry.isEmpty()) continue;
            double distance = from.m_82557_(entry.get());
            if (distance < best) {
                best = distance;
                hit = entity;
                hitPoint = entry.get();
            }
        }
        return hit == null ? null : new EntityHitResult(hit, hitPoint);
    }
}
