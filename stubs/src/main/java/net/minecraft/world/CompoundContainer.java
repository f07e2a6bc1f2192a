// Stand-in for Minecraft CompoundContainer: members this mod calls, plain behaviour.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Two containers seen as one (a double chest): the first's slots, then the second's. */
public class CompoundContainer implements Container {
    private final Container first;
    private final Container second;

    public CompoundContainer(Container first, Container second) {
        this.first = first;
        this.second = second;
    }

    @Override public int m_6643_() { return first.m_6643_() + second.m_6643_(); }

    @Override public boolean m_7983_() { return first.m_7983_() && second.m_7983_(); }

    @Override public ItemStack m_8020_(int slot) {
        return slot < first.m_6643_() ? first.m_8020_(slot) : second.m_8020_(slot - first.m_6643_());
    }

    @Override public ItemStack m_7407_(int slot, int amount) {
        return slot < first.m_6643_() ? first.m_7407_(slot, amount) : second.m_7407_(slot - first.m_6643_(), amount);
    }

    @Override public ItemStack m_8016_(int slot) {
        return slot < first.m_6643_() ? first.m_8016_(slot) : second.m_8016_(slot - first.m_6643_());
    }

    @Override public void m_6836_(int slot, ItemStack stack) {
        if (slot < first.m_6643_()) first.m_6836_(slot, stack);
        else second.m_6836_(slot - first.m_6643_(), stack);
    }

    @Override public int m_6893_() { return first.m_6893_(); }

    @Override public void m_6596_() {
        first.m_6596_();
        second.m_6596_();
    }

    @Override public boolean m_6542_(Player player) { return first.m_6542_(player) && second.m_6542_(player); }

    @Override public void m_6211_() {
        first.m_6211_();
        second.m_6211_();
    }
}
