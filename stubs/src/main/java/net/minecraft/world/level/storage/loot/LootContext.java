// Stand-in for Minecraft net.minecraft.world.level.storage.loot.LootContext: members this mod calls, plain behaviour.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
    private final LootParams params;
    private final RandomSource random;
    private final ResourceLocation queriedLootTableId;

    LootContext(LootParams params, ResourceLocation queriedLootTableId) {
        this.params = params;
        this.random = params.m_287182_().m_213780_();
        this.queriedLootTableId = queriedLootTableId;
    }

    public <T> T m_78953_(LootContextParam<T> param) { return params.m_287159_(param); }

    public ServerLevel m_78952_() { return params.m_287182_(); }

    public RandomSource m_230907_() { return random; }

    public LootDataResolver m_278643_() { return params.m_287182_().m_7654_().m_278653_(); }

    public ResourceLocation getQueriedLootTableId() { return queriedLootTableId; }
}
