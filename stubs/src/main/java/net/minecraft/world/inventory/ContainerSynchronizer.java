// Stand-in for Minecraft ContainerSynchronizer: members this mod calls, plain behaviour.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public interface ContainerSynchronizer {
    void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack);

    void m_142145_(AbstractContainerMenu menu, int index, int value);
}
