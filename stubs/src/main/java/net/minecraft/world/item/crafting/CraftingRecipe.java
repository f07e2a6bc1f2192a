// Stand-in for Minecraft CraftingRecipe: members this mod calls, plain behaviour.
package net.minecraft.world.item.crafting;

import net.minecraft.world.Container;

public interface CraftingRecipe extends Recipe<Container> {
}
