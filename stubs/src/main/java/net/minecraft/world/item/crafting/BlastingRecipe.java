// Stand-in for Minecraft BlastingRecipe: members this mod calls, plain behaviour.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class BlastingRecipe extends AbstractCookingRecipe {
    public BlastingRecipe(ResourceLocation id, Ingredient ingredient, ItemStack result, int cookingTime) {
        super(id, ingredient, result, cookingTime);
    }
}
