/*
 * An AnomalyMob that reports the SECURITY_SENTINEL kind and sends ranged attacks to the base
 * class's tryStartAttack.
 */
package dev.axiom.industrial.adventure;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class SecuritySentinel extends AnomalyMob {
    public SecuritySentinel(EntityType<? extends AnomalyMob> type, Level level) { super(type, level); }

    @Override public AnomalyMob.Kind kind() { return AnomalyMob.Kind.SECURITY_SENTINEL; }

    /**
     * distanceFactor is ignored; only the target is passed on.
     */
    public void performRangedAttack(LivingEntity target, float distanceFactor) { tryStartAttack(target); }
}
