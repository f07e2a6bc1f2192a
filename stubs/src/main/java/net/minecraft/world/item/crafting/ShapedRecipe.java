// Stand-in for Minecraft ShapedRecipe: members this mod calls, plain behaviour.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class ShapedRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final int width;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    /**
     * The height argument is ignored and not stored; Minecraft keeps it for its height getter.
     */
    public ShapedRecipe(ResourceLocation id, int width, int height, NonNullList<Ingredient> ingredients, ItemStack result) {
        this.id = id;
        this.width = width;
        this.ingredients = ingredients;
        this.result = result;
    }

    public int m_44220_() { return width; }

    @Override public ItemStack m_8043_(RegistryAccess registryAccess) { return result; }

    @Override public NonNullList<Ingredient> m_7527_() { return ingredients; }

    @Override public ResourceLocation m_6423_() { return id; }
}
