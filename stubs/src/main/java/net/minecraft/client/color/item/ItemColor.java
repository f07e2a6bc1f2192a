// Stand-in for Minecraft net.minecraft.client.color.item.ItemColor: members this mod calls, plain behaviour.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    int m_92671_(ItemStack stack, int tintIndex);
}
