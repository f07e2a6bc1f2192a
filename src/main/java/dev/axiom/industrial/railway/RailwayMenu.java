/*
 * Builds the container for a train. The train's cargo slots come first, then 27 main inventory
 * slots and 9 hotbar slots. The buffer constructor finds the train from an entity id read from the
 * data. Button presses and shift-moves recheck access through m_6875_ before acting.
 */
package dev.axiom.industrial.railway;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

/** Player inventory plus train storage. */
public final class RailwayMenu extends AbstractContainerMenu {
    public final TrainEntity train; public final int ownSlots; public final int inventoryY;
    public RailwayMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        this(id, inventory, (TrainEntity) inventory.f_35978_.m_9236_().m_6815_(data.m_130242_()));
    }
    public RailwayMenu(int id, Inventory inventory, TrainEntity train) {
        super(RailwayRegistry.MENU.get(), id); this.train = Objects.requireNonNull(train); this.ownSlots = train.kind().slots;
        // Layout: a locomotive's single slot sits at 12,49, and freight cargo fills rows of nine
        // from 8,65. Player rows start at inventoryY, with the hotbar 58 below.
        this.inventoryY = train.kind()==RailwayKind.FREIGHT ? 139 : 135;
        for (int slot=0; slot<ownSlots; slot++) m_38897_(new SlotItemHandler(train.cargo, slot,
                train.kind()==RailwayKind.LOCOMOTIVE ? 12 : 8 + (slot % 9) * 18,
                train.kind()==RailwayKind.LOCOMOTIVE ? 49 : 65 + (slot / 9) * 18));
        for (int row=0; row<3; row++) for (int col=0; col<9; col++)
            m_38897_(new Slot(inventory, 9 + row * 9 + col, 8 + col * 18, inventoryY + row * 18));
        for (int col=0; col<9; col++) m_38897_(new Slot(inventory, col, 8 + col*18, inventoryY + 58));
    }
    /**
     * Access needs a live train in the player's level, ownership, and a distance value of at most
     * 64.
     */
    @Override public boolean m_6875_(Player player) { return !train.m_213877_() && train.m_9236_()==player.m_9236_() && train.ownedBy(player) && player.m_20280_(train)<=64.0D; }
    @Override
    public boolean m_6366_(Player player, int id) {
        // Button ids go straight to train.command; a false result also shows the pack requirements
        // message.
        if (!m_6875_(player)) return false; boolean ok = train.command(player, id);
        if (!ok) player.m_5661_(Component.m_237115_("message.axiom.railway.pack_requirements"), true);
        return ok;
    }
    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (!m_6875_(player) || index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_;
        Slot slot = f_38839_.get(index); if (!slot.m_6657_()) return ItemStack.f_41583_; ItemStack stack = slot.m_7993_(); ItemStack copy = stack.m_41777_();
        // Stacks from train slots move into the player's slots, filled from the end. Stacks from
        // player slots move into the train, failing at once when the train has no slots, as for a
        // passenger wagon.
        if (index < ownSlots) { if (!m_38903_(stack, ownSlots, f_38839_.size(), true)) return ItemStack.f_41583_; }
        else if (ownSlots == 0 || !m_38903_(stack, 0, ownSlots, false)) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_); else slot.m_6654_();
        slot.m_142406_(player, stack); return copy;
    }
}
