// Stand-in for Minecraft net.minecraft.world.level.storage.loot.LootDataResolver: members this mod calls, plain behaviour.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;

public interface LootDataResolver {
    LootTable m_278676_(ResourceLocation id);
}
