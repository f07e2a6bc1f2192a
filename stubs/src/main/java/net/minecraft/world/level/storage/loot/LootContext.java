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
        this(params, queriedLootTableId, params.m_287182_().m_213780_());
    }

    LootContext(LootParams params, ResourceLocation queriedLootTableId, RandomSource random) {
        this.params = params;
        this.random = random;
        this.queriedLootTableId = queriedLootTableId;
    }

    public static class Builder {
        private final LootParams params;
        private long seed;

        public Builder(LootParams params) { this.params = params; }

        /** A seed of 0 keeps the level's random. */
        public Builder m_78965_(long seed) {
            this.seed = seed;
            return this;
        }

        /**
         * The sequence argument is ignored. With seed 0 this uses the level's random, where
         * Minecraft draws from the level's random sequence of that id when one is given.
         */
        public LootContext m_287259_(ResourceLocation sequence) {
            return new LootContext(params, null, seed == 0L ? params.m_287182_().m_213780_() : RandomSource.m_216335_(seed));
        }
    }

    public <T> T m_78953_(LootContextParam<T> param) { return params.m_287159_(param); }

    public ServerLevel m_78952_() { return params.m_287182_(); }

    public RandomSource m_230907_() { return random; }

    public LootDataResolver m_278643_() { return params.m_287182_().m_7654_().m_278653_(); }

    public ResourceLocation getQueriedLootTableId() { return queriedLootTableId; }
}
