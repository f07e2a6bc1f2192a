// Stand-in for JEI IRecipeSlotBuilder: members this mod calls, plain behaviour.
package mezz.jei.api.gui.builder;

import mezz.jei.api.gui.ingredient.IRecipeSlotTooltipCallback;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;

public interface IRecipeSlotBuilder {
    IRecipeSlotBuilder setSlotName(String name);

    IRecipeSlotBuilder addItemStack(ItemStack stack);

    IRecipeSlotBuilder addFluidStack(Fluid fluid, long amount);

    IRecipeSlotBuilder setFluidRenderer(long capacity, boolean showCapacity, int width, int height);

    IRecipeSlotBuilder addTooltipCallback(IRecipeSlotTooltipCallback callback);
}
