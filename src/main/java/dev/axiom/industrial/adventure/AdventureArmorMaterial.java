/*
 * Two armour families with fixed stats: durability is a per-slot base times the family's
 * multiplier, and defence comes from a per-slot array. Both use the ArmorItem.Type ordinal as the
 * index, and the repair item is looked up by id when asked for.
 */
package dev.axiom.industrial.adventure;

import dev.axiom.industrial.Axiom;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Armour of the two equipment families. Tatyrzhiy has diamond defence with more durability;
 * industrial combat armour is iron-like.
 */
public enum AdventureArmorMaterial implements ArmorMaterial {
    /**
     * Defence order is helmet, chestplate, leggings, boots, matching DURABILITY.
     */
    TATYRZHIY("tatyrzhiy", 40, new int[]{3, 8, 6, 3}, 15, 2.0F, 0.05F, "tatyrzhiy"),
    INDUSTRIAL("industrial_combat", 20, new int[]{2, 6, 5, 2}, 12, 1.0F, 0.0F, "steel_ingot");

    /** Base durability per type, in the order of ArmorItem.Type: helmet, chestplate, leggings, boots. */
    private static final int[] DURABILITY = {11, 16, 15, 13};
    private final String name, repairItem;
    private final int durabilityMultiplier, enchantmentValue;
    private final int[] defense;
    private final float toughness, knockbackResistance;

    AdventureArmorMaterial(String name, int durabilityMultiplier, int[] defense, int enchantmentValue, float toughness, float knockbackResistance, String repairItem) {
        this.name = name; this.durabilityMultiplier = durabilityMultiplier; this.defense = defense;
        this.enchantmentValue = enchantmentValue; this.toughness = toughness; this.knockbackResistance = knockbackResistance; this.repairItem = repairItem;
    }

    /**
     * Durability is the slot base times the multiplier; a Tatyrzhiy chestplate gets 16 × 40 = 640,
     * industrial boots 13 × 20 = 260.
     */
    @Override public int m_266425_(ArmorItem.Type type) { return DURABILITY[type.ordinal()] * durabilityMultiplier; }
    @Override public int m_7366_(ArmorItem.Type type) { return defense[type.ordinal()]; }
    @Override public int m_6646_() { return enchantmentValue; }
    @Override public SoundEvent m_7344_() { return this == TATYRZHIY ? SoundEvents.f_11673_ : SoundEvents.f_11677_; }
    /**
     * The repair item is looked up in ITEM_MAP by id on each call, so it must be registered under
     * that id before armour is repaired.
     */
    @Override public Ingredient m_6230_() { return Ingredient.m_43929_(Axiom.ITEM_MAP.get(repairItem).get()); }
    /**
     * The name is prefixed with Axiom.ID and a colon, which places the armour's textures under the
     * mod's own namespace.
     */
    @Override public String m_6082_() { return Axiom.ID + ":" + name; }
    @Override public float m_6651_() { return toughness; }
    @Override public float m_6649_() { return knockbackResistance; }
}
