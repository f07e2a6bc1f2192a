// Stand-in for Minecraft net.minecraft.world.level.storage.loot.LootDataManager: members this mod calls, plain behaviour.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** Loot tables by id. With no loot data loaded, a block table ("blocks/...") drops the block itself. */
public class LootDataManager implements LootDataResolver {
    private final Map<ResourceLocation, LootTable> tables = new HashMap<>();

    @Override
    public LootTable m_278676_(ResourceLocation id) {
        if (id == null) return LootTable.f_79105_;
        return tables.computeIfAbsent(id, key -> key.m_135815_().startsWith("blocks/") ? LootTable.selfDrop(key) : LootTable.f_79105_);
    }
}
