/*
 * Shows a trade terminal to one player and forwards that player's button presses. On the server
 * each synced value is read live from the terminal and cut to 16 bits for the container's data
 * sync. On the client the value is stored as received, and value, longValue and energy join the
 * pieces back together. A market adds 27 goods slots and 9 take-only delivery slots before the
 * player's inventory; a meter has only the player's inventory, which changes the indices used by
 * shift-click.
 */
package dev.axiom.industrial.commerce;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

/**
 * Menu of a trade computer or export meter. Synced values are 16-bit, so each long spans four
 * slots and the energy two: 0 balance, 4 energy, 6 exported FE, 10 rate index, 11 flags (1
 * auto-sell, 2 export), 12 CR paid by this meter, 16 state, 17 sale preview, 21 CR earned.
 */
public final class TradeMenu extends AbstractContainerMenu {
    /**
     * Slot count of the synced values, laid out as the overview at the top of this class
     * describes.
     */
    private static final int VALUES = 25;
    public final TradeBlockEntity terminal;
    public final boolean meter;
    private final ContainerData data;

    public TradeMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // The client reads the terminal's position from the buffer and looks it up in its own
        // level; requireNonNull fails if no block entity is there.
        this(id, inv, (TradeBlockEntity) inv.f_35978_.m_9236_().m_7702_(buf.m_130135_()));
    }

    public TradeMenu(int id, Inventory inv, TradeBlockEntity terminal) {
        super(CommerceRegistry.MENU.get(), id);
        this.terminal = Objects.requireNonNull(terminal);
        this.meter = terminal.meter;
        this.data = new ContainerData() {
            private final int[] client = new int[VALUES];
            @Override public int m_6413_(int i) {
                // On the client the terminal is only a mirror, so the numbers come from what the
                // server sent.
                if (terminal.m_58904_().f_46443_) return client[i];
                long value = switch (i) {
                    // Piece k holds bits 16k and up; a balance of 70,000 sends 4,464 in piece 0
                    // and 1 in piece 1.
                    case 0, 1, 2, 3 -> terminal.balance() >>> 16 * i;
                    case 4, 5 -> terminal.energy >>> 16 * (i - 4);
                    case 6, 7, 8, 9 -> account().exported >>> 16 * (i - 6);
                    case 10 -> terminal.rateIndex;
                    case 11 -> (terminal.autoSell ? 1 : 0) | (terminal.exportEnabled ? 2 : 0);
                    case 12, 13, 14, 15 -> terminal.paid() >>> 16 * (i - 12);
                    case 16 -> terminal.state();
                    case 17, 18, 19, 20 -> terminal.previewSale() >>> 16 * (i - 17);
                    case 21, 22, 23, 24 -> account().earned >>> 16 * (i - 21);
                    default -> 0;
                };
                return (int) (value & 0xFFFF);
            }
            @Override public void m_8050_(int i, int value) { client[i] = value; }
            @Override public int m_6499_() { return VALUES; }
        };
        if (!meter) {
            for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) m_38897_(new SlotItemHandler(terminal.inventory, c + r * 9, 14 + c * 18, 65 + r * 18));
            for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) m_38897_(new SlotItemHandler(terminal.inventory, TradeBlockEntity.GOODS + c + r * 3, 204 + c * 18, 65 + r * 18) {
                // Purchases can only be taken out here, never put in.
                @Override public boolean m_5857_(ItemStack s) { return false; }
            });
        }
        // Player rows hold inventory indices 9-35, and the hotbar below holds 0-8.
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) m_38897_(new Slot(inv, c + r * 9 + 9, 14 + c * 18, 238 + r * 18));
        for (int c = 0; c < 9; c++) m_38897_(new Slot(inv, c, 14 + c * 18, 296));
        m_38884_(data);
    }

    private EconomyLedger.Account account() {
        // With no owner an empty account stands in, so the exported and earned fields read zero.
        return terminal.owner() == null ? new EconomyLedger.Account() : terminal.ledger().account(terminal.owner());
    }

    public int value(int i) { return data.m_6413_(i) & 0xFFFF; }
    /**
     * Reads the four pieces from the highest down: pieces 1 and 4,464 give (1 << 16) | 4,464 =
     * 70,000.
     */
    public long longValue(int i) { long v = 0; for (int k = 3; k >= 0; k--) v = v << 16 | value(i + k); return v; }
    public int energy() { return value(4) | value(5) << 16; }

    /** Shift-click moves terminal stacks to the player and the player's stacks into the goods. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_(), copy = stack.m_41777_();
        int own = meter ? 0 : TradeBlockEntity.SLOTS;
        // Terminal slots 0-35 go to the player's slots, filled from the end; player stacks go only
        // into goods slots 0-26. On a meter, own is 0 and every slot belongs to the player, so
        // shift-click moves nothing.
        if (index < own ? !m_38903_(stack, own, f_38839_.size(), true) : meter || !m_38903_(stack, 0, TradeBlockEntity.GOODS, false)) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_); else slot.m_6654_();
        return copy;
    }

    /** Only the owner, in the same level and within 8 blocks of the terminal. */
    @Override
    public boolean m_6875_(Player player) {
        // 64 is the squared distance to the block centre, that is 8 blocks.
        return !terminal.m_58901_() && terminal.permits(player) && terminal.m_58904_() == player.m_9236_() && player.m_20275_(
                terminal.m_58899_().m_123341_() + 0.5, terminal.m_58899_().m_123342_() + 0.5, terminal.m_58899_().m_123343_() + 0.5) <= 64;
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // The client also returns true for ids 1-4, but only the server changes the terminal.
        if (!m_6875_(player) || id < 1 || id > 4) return false;
        if (!player.m_9236_().f_46443_) terminal.button(player, id);
        return true;
    }
}
