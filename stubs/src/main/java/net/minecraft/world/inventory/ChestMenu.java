// Stand-in for Minecraft ChestMenu: members this mod calls, plain behaviour.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A chest's menu: its rows of nine slots, then the player's main inventory and hotbar. */
public class ChestMenu extends AbstractContainerMenu {
    private static final MenuType<ChestMenu> THREE_ROWS = new MenuType<>((id, inventory) -> new ChestMenu(id, inventory, new SimpleContainer(27)));
    private static final MenuType<ChestMenu> SIX_ROWS = new MenuType<>((id, inventory) -> new ChestMenu(id, inventory, new SimpleContainer(54)));
    private final Container container;
    private final int rows;

    public ChestMenu(int id, Inventory inventory, Container container) {
        // Over 27 slots means the six-row type here; Minecraft takes the type and row count from
        // its caller and checks the container's size.
        super(container.m_6643_() > 27 ? SIX_ROWS : THREE_ROWS, id);
        // Nothing here calls the container's start-open hook, which Minecraft's constructor does.
        this.container = container;
        this.rows = container.m_6643_() / 9;
        for (int row = 0; row < rows; row++)
            for (int col = 0; col < 9; col++) m_38897_(new Slot(container, row * 9 + col, 8 + col * 18, 18 + row * 18));
        int shift = (rows - 4) * 18;
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, 9 + row * 9 + col, 8 + col * 18, 103 + row * 18 + shift));
        for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, col, 8 + col * 18, 161 + shift));
    }

    @Override public boolean m_6875_(Player player) { return container.m_6542_(player); }

    @Override public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_(), copy = stack.m_41777_();
        // The chest's slots go to the player's inventory (from the hotbar end), the player's into the chest.
        boolean moved = index < rows * 9 ? m_38903_(stack, rows * 9, f_38839_.size(), true) : m_38903_(stack, 0, rows * 9, false);
        if (!moved) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
        return copy;
    }
}
