// Stand-in for Minecraft ArmorMaterials: members this mod calls, plain behaviour.
package net.minecraft.world.item;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.crafting.Ingredient;

public enum ArmorMaterials implements ArmorMaterial {
    /**
     * Only diamond is defined in this stub; Minecraft's enum also has the other materials.
     */
    DIAMOND("diamond", 33, new int[]{3, 8, 6, 3}, 10, 2.0F);

    /** Base durability per type, in the order of ArmorItem.Type. */
    private static final int[] DURABILITY = {11, 16, 15, 13};
    private final String name;
    private final int durabilityMultiplier;
    private final int[] defense;
    private final int enchantmentValue;
    private final float toughness;

    ArmorMaterials(String name, int durabilityMultiplier, int[] defense, int enchantmentValue, float toughness) {
        this.name = name;
        this.durabilityMultiplier = durabilityMultiplier;
        this.defense = defense;
        this.enchantmentValue = enchantmentValue;
        this.toughness = toughness;
    }

    @Override public int m_266425_(ArmorItem.Type type) { return DURABILITY[type.ordinal()] * durabilityMultiplier; }

    @Override public int m_7366_(ArmorItem.Type type) { return defense[type.ordinal()]; }

    @Override public int m_6646_() { return enchantmentValue; }

    @Override public SoundEvent m_7344_() { return SoundEvents.f_11673_; }

    @Override public Ingredient m_6230_() { return Ingredient.m_43929_(Items.f_42415_); }

    @Override public String m_6082_() { return name; }

    @Override public float m_6651_() { return toughness; }

    @Override public float m_6649_() { return 0.0F; }
}
