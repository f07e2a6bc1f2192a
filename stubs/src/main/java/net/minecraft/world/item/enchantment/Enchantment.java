// Stand-in for Minecraft Enchantment: members this mod calls, plain behaviour.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

public class Enchantment {
    private final ResourceLocation id;

    Enchantment(ResourceLocation id) { this.id = id; }

    /** The id stored in a stack's "Enchantments" list. */
    public ResourceLocation id() { return id; }
}
