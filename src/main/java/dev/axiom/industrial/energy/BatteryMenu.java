/*
 * Slotless container menu for a battery. It syncs energy, mode, reserve and redstone state through
 * five data slots and forwards buttons 0 and 1 to BatteryEntity.button on the server.
 */
package dev.axiom.industrial.energy;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public final class BatteryMenu extends AbstractContainerMenu {
    public final BatteryEntity battery;
    private final ContainerData data;

    public BatteryMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // Client-side constructor used by the registered menu type. It reads the position that
        // BatteryBlock sent and looks up the entity there; a null result fails in requireNonNull.
        this(id, inv, (BatteryEntity) inv.f_35978_.m_9236_().m_7702_(buf.m_130135_()));
    }

    public BatteryMenu(int id, Inventory inv, BatteryEntity battery) {
        super(BatteryRegistry.MENU.get(), id);
        this.battery = Objects.requireNonNull(battery);
        this.data = new ContainerData() {
            private final int[] client = new int[5];
            @Override public int m_6413_(int i) {
                // On the client, values come from the array filled by m_8050_. On the server, they
                // are read live from the entity.
                if (battery.m_58904_().f_46443_) return client[i];
                return switch (i) {
                    // Energy is split into 16-bit halves so each slot stays within 0..65535:
                    // 2,000,000 sends 33,920 low and 30 high.
                    case 0 -> battery.energy() & 0xFFFF;
                    case 1 -> battery.energy() >>> 16;
                    case 2 -> battery.mode();
                    case 3 -> battery.reserve();
                    case 4 -> battery.redstoneBlocked() ? 1 : 0;
                    default -> 0;
                };
            }
            @Override public void m_8050_(int i, int value) { client[i] = value; }
            @Override public int m_6499_() { return 5; }
        };
        m_38884_(data);
    }

    /**
     * Masking both halves rebuilds the energy value: 30 << 16 | 33,920 = 2,000,000.
     */
    public int energy() { return data.m_6413_(0) & 0xFFFF | (data.m_6413_(1) & 0xFFFF) << 16; }
    public int mode() { return data.m_6413_(2); }
    public int reserve() { return data.m_6413_(3); }
    public boolean blocked() { return data.m_6413_(4) != 0; }

    /**
     * With no slots, there is nothing to move, so the empty stack is always returned.
     */
    @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays open only while the entity exists in the player's level and
        // player.m_20275_ to the block centre is at most 64.
        return !battery.m_58901_() && battery.m_58904_() == player.m_9236_() && player.m_20275_(
                battery.m_58899_().m_123341_() + 0.5,
                battery.m_58899_().m_123342_() + 0.5,
                battery.m_58899_().m_123343_() + 0.5) <= 64;
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        if (!m_6875_(player) || id < 0 || id > 1) return false;
        // Validation runs on both sides, but only the server changes the battery; the client still
        // returns true for accepted ids.
        if (!player.m_9236_().f_46443_) battery.button(id);
        return true;
    }
}
