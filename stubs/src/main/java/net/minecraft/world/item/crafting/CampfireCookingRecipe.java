// Stand-in for Minecraft CampfireCookingRecipe: members this mod calls, plain behaviour.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class CampfireCookingRecipe extends AbstractCookingRecipe {
    public CampfireCookingRecipe(ResourceLocation id, Ingredient ingredient, ItemStack result, int cookingTime) {
        super(id, ingredient, result, cookingTime);
    }
}
