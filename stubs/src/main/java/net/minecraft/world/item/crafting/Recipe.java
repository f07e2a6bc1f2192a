// Stand-in for Minecraft Recipe: members this mod calls, plain behaviour.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Lacks Minecraft's matches, assemble, serializer and type members.
 */
public interface Recipe<C extends Container> {
    ItemStack m_8043_(RegistryAccess registryAccess);

    default NonNullList<Ingredient> m_7527_() { return NonNullList.m_122779_(); }

    default boolean m_5598_() { return false; }

    ResourceLocation m_6423_();
}
