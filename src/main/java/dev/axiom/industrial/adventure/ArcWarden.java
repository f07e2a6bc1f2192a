/*
 * Fixes kind() to ARC_WARDEN, which selects its stats, sounds and chained arc impact in
 * AnomalyMob.
 */
package dev.axiom.industrial.adventure;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class ArcWarden extends AnomalyMob {
    public ArcWarden(EntityType<? extends AnomalyMob> type, Level level) { super(type, level); }
    @Override public Kind kind() { return Kind.ARC_WARDEN; }
}
