// Stand-in for Minecraft EnchantmentHelper: members this mod calls, plain behaviour.
package net.minecraft.world.item.enchantment;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    /** The level of the enchantment in the stack's "Enchantments" list, 0 when absent. */
    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        if (stack.m_41619_() || stack.m_41783_() == null) return 0;
        ListTag list = stack.m_41783_().m_128437_("Enchantments", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Vanilla parses the stored id; here only the exact namespaced string matches.
            if (enchantment.id().toString().equals(entry.m_128461_("id"))) return Math.max(0, Math.min(255, entry.m_128451_("lvl")));
        }
        return 0;
    }
}
