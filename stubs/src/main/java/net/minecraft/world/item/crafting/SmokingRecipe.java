// Stand-in for Minecraft SmokingRecipe: members this mod calls, plain behaviour.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class SmokingRecipe extends AbstractCookingRecipe {
    public SmokingRecipe(ResourceLocation id, Ingredient ingredient, ItemStack result, int cookingTime) {
        super(id, ingredient, result, cookingTime);
    }
}
