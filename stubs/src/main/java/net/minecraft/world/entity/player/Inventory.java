// Stand-in for Minecraft Inventory: members this mod calls, plain behaviour.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;

/** Slots 0-8 hotbar, 9-35 main, 36-39 armour (feet to head), 40 off hand. */
public class Inventory implements Container {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    public ItemStack m_36056_() { return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_; }

    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    private int slotWithRoom(ItemStack stack) {
        if (canStack(m_8020_(f_35977_), stack)) return f_35977_;
        if (canStack(m_8020_(40), stack)) return 40;
        for (int i = 0; i < f_35974_.size(); i++) if (canStack(f_35974_.get(i), stack)) return i;
        return -1;
    }

    private boolean canStack(ItemStack existing, ItemStack stack) {
        return !existing.m_41619_() && ItemStack.m_150942_(existing, stack) && existing.m_41753_()
                && existing.m_41613_() < Math.min(existing.m_41741_(), m_6893_());
    }

    /** Adds the stack, shrinking it by what fits; true when all of it went in. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        // A creative player gets no special case here, whereas Minecraft discards what does not
        // fit for them and still returns true.
        if (!stack.m_41768_()) {
            int slot;
            while (!stack.m_41619_() && (slot = slotWithRoom(stack)) >= 0) {
                ItemStack existing = m_8020_(slot);
                int move = Math.min(stack.m_41613_(), Math.min(existing.m_41741_(), m_6893_()) - existing.m_41613_());
                existing.m_41769_(move);
                stack.m_41774_(move);
            }
        }
        while (!stack.m_41619_()) {
            int free = m_36062_();
            if (free < 0) break;
            int move = Math.min(stack.m_41613_(), Math.min(stack.m_41741_(), m_6893_()));
            ItemStack placed = stack.m_41777_();
            placed.m_41764_(move);
            f_35974_.set(free, placed);
            stack.m_41774_(move);
        }
        m_6596_();
        return stack.m_41619_();
    }

    /**
     * The damage source is ignored and damage is set directly, whereas Minecraft spares
     * fire-resistant armour from fire damage, wears only armour items and applies Unbreaking
     * through its item damage handling.
     */
    public void m_150072_(DamageSource source, float amount, int[] slots) {
        if (amount <= 0.0F) return;
        int damage = Math.max(1, (int) (amount / 4.0F));
        for (int slot : slots) {
            ItemStack stack = f_35975_.get(slot);
            if (!stack.m_41763_()) continue;
            stack.m_41721_(stack.m_41773_() + damage);
            if (stack.m_41773_() >= stack.m_41776_()) f_35975_.set(slot, ItemStack.f_41583_);
        }
    }

    public ListTag m_36026_(ListTag list) {
        for (int i = 0; i < f_35974_.size(); i++) addSlot(list, i, f_35974_.get(i));
        for (int i = 0; i < f_35975_.size(); i++) addSlot(list, 100 + i, f_35975_.get(i));
        for (int i = 0; i < f_35976_.size(); i++) addSlot(list, 150 + i, f_35976_.get(i));
        return list;
    }

    private static void addSlot(ListTag list, int slot, ItemStack stack) {
        if (stack.m_41619_()) return;
        CompoundTag tag = new CompoundTag();
        tag.m_128344_("Slot", (byte) slot);
        stack.m_41739_(tag);
        list.add(tag);
    }

    public void m_36035_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            int slot = tag.m_128445_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(tag);
            if (stack.m_41619_()) continue;
            if (slot < f_35974_.size()) f_35974_.set(slot, stack);
            else if (slot >= 100 && slot < 100 + f_35975_.size()) f_35975_.set(slot - 100, stack);
            else if (slot >= 150 && slot < 150 + f_35976_.size()) f_35976_.set(slot - 150, stack);
        }
    }

    private NonNullList<ItemStack> compartment(int slot) {
        return slot < 36 ? f_35974_ : slot < 40 ? f_35975_ : f_35976_;
    }

    private static int index(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40; }

    @Override
    public int m_6643_() { return 41; }

    @Override
    public boolean m_7983_() {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack stack : list) if (!stack.m_41619_()) return false;
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot < 0 || slot >= m_6643_() ? ItemStack.f_41583_ : compartment(slot).get(index(slot));
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_() || amount <= 0) return ItemStack.f_41583_;
        ItemStack taken = stack.m_41620_(amount);
        if (stack.m_41619_()) compartment(slot).set(index(slot), ItemStack.f_41583_);
        m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack stack = m_8020_(slot);
        if (slot >= 0 && slot < m_6643_()) compartment(slot).set(index(slot), ItemStack.f_41583_);
        return stack;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < m_6643_()) compartment(slot).set(index(slot), stack);
    }

    @Override
    public void m_6596_() {}

    @Override
    public boolean m_6542_(Player player) { return !f_35978_.m_213877_() && player.m_20280_(f_35978_) <= 64.0; }

    @Override
    public void m_6211_() {
        for (NonNullList<ItemStack> list : compartments) for (int i = 0; i < list.size(); i++) list.set(i, ItemStack.f_41583_);
    }
}
