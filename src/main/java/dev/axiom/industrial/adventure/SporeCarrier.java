/*
 * An AnomalyMob that only reports the SPORE_CARRIER kind and passes its type and level straight to
 * the base constructor.
 */
package dev.axiom.industrial.adventure;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class SporeCarrier extends AnomalyMob {
    public SporeCarrier(EntityType<? extends AnomalyMob> type, Level level) { super(type, level); }

    @Override public AnomalyMob.Kind kind() { return AnomalyMob.Kind.SPORE_CARRIER; }
}
