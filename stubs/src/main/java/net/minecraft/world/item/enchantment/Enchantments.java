// Stand-in for Minecraft Enchantments: members this mod calls, plain behaviour.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

public final class Enchantments {
    public static final Enchantment f_44985_ = new Enchantment(new ResourceLocation("silk_touch"));
    public static final Enchantment f_44987_ = new Enchantment(new ResourceLocation("fortune"));

    private Enchantments() {}
}
