// Stand-in for Minecraft Containers: members this mod calls, plain behaviour.
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {}

    public static void m_18992_(Level level, double x, double y, double z, ItemStack stack) {
        while (!stack.m_41619_()) {
            ItemStack part = stack.m_41620_(10 + level.f_46441_.m_188503_(21));
            // Every piece lands at the block centre; Minecraft gives each piece a random offset
            // inside the block and a random velocity.
            level.m_7967_(new ItemEntity(level, Math.floor(x) + 0.5, Math.floor(y) + 0.5, Math.floor(z) + 0.5, part));
        }
    }
}
