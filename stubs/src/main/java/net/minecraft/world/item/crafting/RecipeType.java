// Stand-in for Minecraft RecipeType: members this mod calls, plain behaviour.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> f_44107_ = m_44119_("crafting");
    RecipeType<AbstractCookingRecipe> f_44108_ = m_44119_("smelting");
    RecipeType<AbstractCookingRecipe> f_44109_ = m_44119_("blasting");
    RecipeType<AbstractCookingRecipe> f_44110_ = m_44119_("smoking");
    RecipeType<AbstractCookingRecipe> f_44111_ = m_44119_("campfire_cooking");

    /**
     * Not registered in any registry here, unlike Minecraft's RecipeType.register.
     */
    static <T extends Recipe<?>> RecipeType<T> m_44119_(String id) {
        return new RecipeType<>() {
            @Override public String toString() { return id; }
        };
    }
}
