// Stand-in for Forge IFluidHandlerItem: members this mod calls, plain behaviour.
package net.minecraftforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    ItemStack getContainer();
}
