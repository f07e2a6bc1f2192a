// Stand-in for Minecraft AbstractContainerMenu: members this mod calls, plain behaviour.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    public final int f_38840_;
    private final MenuType<?> menuType;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<ContainerData> data = new ArrayList<>();
    private final List<Integer> lastData = new ArrayList<>();
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    public MenuType<?> m_6772_() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        lastSlots.add(null);
        return slot;
    }

    protected void m_38884_(ContainerData values) {
        data.add(values);
        for (int i = 0; i < values.m_6499_(); i++) lastData.add(null);
    }

    public Slot m_38853_(int index) { return f_38839_.get(index); }

    public abstract boolean m_6875_(Player player);

    public abstract ItemStack m_7648_(Player player, int index);

    public boolean m_6366_(Player player, int id) { return false; }

    /** The menu closes (nothing is carried on the cursor in this stand-in, so nothing is handed back). */
    public void m_6877_(Player player) {}

    /** Client side: a synced data slot arrives from the server. */
    public void m_7511_(int index, int value) {
        for (ContainerData values : data) {
            if (index < values.m_6499_()) { values.m_8050_(index, value); return; }
            index -= values.m_6499_();
        }
    }

    /** Client side: a synced slot content arrives from the server. */
    public void m_182406_(int slot, int stateId, ItemStack stack) {
        // Ignores stateId and any out-of-range slot, where Minecraft stores the state id and
        // throws.
        if (slot >= 0 && slot < f_38839_.size()) m_38853_(slot).m_5852_(stack);
    }

    public void m_150416_(ContainerSynchronizer synchronizer) { this.synchronizer = synchronizer; }

    /** Forgets what was sent, so the next broadcast sends every slot and data value (menu opening). */
    public void m_150429_() {
        for (int i = 0; i < f_38839_.size(); i++) lastSlots.set(i, null);
        for (int i = 0; i < lastData.size(); i++) lastData.set(i, null);
        m_38946_();
    }

    public void m_38946_() {
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack current = f_38839_.get(i).m_7993_();
            ItemStack last = lastSlots.get(i);
            if (last != null && ItemStack.m_41728_(last, current)) continue;
            lastSlots.set(i, current.m_41777_());
            if (synchronizer != null) synchronizer.m_142074_(this, i, current.m_41777_());
        }
        int index = 0;
        for (ContainerData values : data) {
            for (int i = 0; i < values.m_6499_(); i++, index++) {
                int value = values.m_6413_(i);
                Integer last = lastData.get(index);
                if (last != null && last == value) continue;
                lastData.set(index, value);
                // The wire carries each data slot as a 16-bit short.
                if (synchronizer != null) synchronizer.m_142145_(this, index, (short) value);
            }
        }
    }

    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41753_()) {
            for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
                Slot slot = f_38839_.get(reverse ? end - 1 - n : start + n);
                ItemStack target = slot.m_7993_();
                if (target.m_41619_() || !ItemStack.m_150942_(stack, target)) continue;
                int room = slot.m_5866_(target) - target.m_41613_();
                if (room <= 0) continue;
                int amount = Math.min(room, stack.m_41613_());
                target.m_41769_(amount);
                stack.m_41774_(amount);
                slot.m_6654_();
                moved = true;
            }
        }
        // Keeps filling empty slots; Minecraft stops after the first empty slot it fills.
        for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
            Slot slot = f_38839_.get(reverse ? end - 1 - n : start + n);
            if (slot.m_6657_() || !slot.m_5857_(stack)) continue;
            int amount = Math.min(slot.m_5866_(stack), stack.m_41613_());
            if (amount <= 0) continue;
            slot.m_5852_(stack.m_41620_(amount));
            moved = true;
        }
        return moved;
    }
}
