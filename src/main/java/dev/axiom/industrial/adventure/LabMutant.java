/*
 * Fixes kind() to LAB_MUTANT, which selects its stats, sounds and melee-with-effect impact in
 * AnomalyMob.
 */
package dev.axiom.industrial.adventure;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class LabMutant extends AnomalyMob {
    public LabMutant(EntityType<? extends AnomalyMob> type, Level level) { super(type, level); }
    @Override public Kind kind() { return Kind.LAB_MUTANT; }
}
