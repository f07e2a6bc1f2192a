// Stand-in for Minecraft FoodData: members this mod calls, plain behaviour.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;

/**
 * Holds no exhaustion or tick timer, so unlike Minecraft it neither saves nor loads them.
 */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int m_38702_() { return foodLevel; }

    public void m_38705_(int level) { this.foodLevel = level; }

    public void m_38717_(float saturation) { this.saturationLevel = saturation; }

    public void m_38707_(int nutrition, float saturationModifier) {
        this.foodLevel = Math.min(nutrition + foodLevel, 20);
        this.saturationLevel = Math.min(saturationLevel + nutrition * saturationModifier * 2.0F, foodLevel);
    }

    public boolean m_38721_() { return foodLevel < 20; }

    public void m_38715_(CompoundTag tag) {
        if (tag.m_128425_("foodLevel", 99)) {
            this.foodLevel = tag.m_128451_("foodLevel");
            this.saturationLevel = tag.m_128457_("foodSaturationLevel");
        }
    }

    public void m_38719_(CompoundTag tag) {
        tag.m_128405_("foodLevel", foodLevel);
        tag.m_128350_("foodSaturationLevel", saturationLevel);
    }
}
