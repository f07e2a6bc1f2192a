/*
 * Builds the cargo container for a vehicle. It lays out the vehicle's cargo rows above the
 * player's 27 main slots and 9 hotbar slots. On the client it is rebuilt from an entity id read
 * from the open buffer. On the server it gets the vehicle directly. Every button and shift-click
 * action first re-checks the validity test (vehicle present, same level, owned by the player,
 * within range) before touching the vehicle or slots.
 */
package dev.axiom.industrial.vehicle;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

/** Vehicle cargo container; supports shift-click in both directions. */
public final class VehicleMenu extends AbstractContainerMenu {
    public final VehicleEntity vehicle;
    public final int cargoSlots;
    public final int rows;

    public VehicleMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        // The vehicle is resolved by id in the player's level. A missing entity reaches
        // requireNonNull as null, and an entity of another type fails the cast.
        this(id, inventory, (VehicleEntity) inventory.f_35978_.m_9236_().m_6815_(buffer.m_130242_()));
    }

    public VehicleMenu(int id, Inventory inventory, VehicleEntity vehicle) {
        super(VehicleRegistry.MENU.get(), id);
        this.vehicle = Objects.requireNonNull(vehicle, "Vehicle is not tracked");
        this.cargoSlots = vehicle.kind().slots;
        // Integer division, so a slot count that is not a multiple of 9 leaves the remainder
        // without slots. All current kinds use multiples of 9, for example 54 slots giving 6 rows.
        this.rows = cargoSlots / 9;
        for (int row = 0; row < rows; row++)
            for (int col = 0; col < 9; col++)
                m_38897_(new SlotItemHandler(vehicle.cargo, row * 9 + col, 8 + col * 18, 38 + row * 18));
        // Menu slot order is cargo first, then inventory indices 9 to 35, then the hotbar indices
        // 0 to 8 placed 58 pixels below. The shift-click ranges depend on this order.
        int y = 51 + rows * 18;
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                m_38897_(new Slot(inventory, 9 + row * 9 + col, 8 + col * 18, y + row * 18));
        for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, col, 8 + col * 18, y + 58));
    }

    @Override public boolean m_6875_(Player player) {
        return !vehicle.m_213877_() && vehicle.m_9236_() == player.m_9236_()
                && vehicle.ownedBy(player) && player.m_20280_(vehicle) <= 64;
    }

    /**
     * Button 0 toggles docking. Button 1 tries to pack the vehicle and, on success, closes the
     * player's container. On failure it shows the pack-requirements message and returns false.
     * Unknown ids do nothing.
     */
    @Override public boolean m_6366_(Player player, int id) {
        if (!m_6875_(player)) return false;
        if (id == 0) { vehicle.setDockEnabled(!vehicle.dockEnabled()); return true; }
        if (id == 1) {
            if (vehicle.pack(player)) {
                player.m_6915_(); return true;
            }
            player.m_5661_(Component.m_237115_("message.axiom.vehicle.pack_requirements"), true);
        }
        return false;
    }

    /**
     * Cargo slots move into the player range with the reverse flag set. Player slots move into
     * cargo from its first slot. The method returns EMPTY when nothing could move, which ends the
     * caller's repeat loop. Otherwise it returns the pre-move copy.
     */
    @Override public ItemStack m_7648_(Player player, int index) {
        if (!m_6875_(player) || index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack item = slot.m_7993_(); ItemStack copy = item.m_41777_();
        if (index < cargoSlots) {
            if (!m_38903_(item, cargoSlots, f_38839_.size(), true)) return ItemStack.f_41583_;
        } else if (!m_38903_(item, 0, cargoSlots, false)) return ItemStack.f_41583_;
        if (item.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
        else slot.m_6654_();
        slot.m_142406_(player, item);
        return copy;
    }
}
