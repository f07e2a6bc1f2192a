// Stand-in for Minecraft net.minecraft.world.level.storage.loot.parameters.LootContextParamSets: members this mod calls, plain behaviour.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public class LootContextParamSets {
    public static final LootContextParamSet f_81411_ = new LootContextParamSet(Set.of());
    public static final LootContextParamSet f_81421_ = new LootContextParamSet(
            Set.of(LootContextParams.f_81461_, LootContextParams.f_81460_, LootContextParams.f_81463_));
}
