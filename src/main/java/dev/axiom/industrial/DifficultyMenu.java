/*
 * Slotless menu through which an eligible server player picks the world difficulty, using the
 * button id as the difficulty id. A successful pick is stored in WorldDifficulty, pushed to every
 * online player, closes any open copy of this menu and is announced server-wide.
 */
package dev.axiom.industrial;

import dev.axiom.industrial.core.Difficulty;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class DifficultyMenu extends AbstractContainerMenu {
    public DifficultyMenu(int id, Inventory inventory) {
        super(Axiom.DIFFICULTY_MENU.get(), id);
    }

    @Override
    public boolean m_6875_(Player player) {
        // Never reports itself as invalid, so it stays open until closed explicitly.
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int slot) {
        // Has no slots, so a quick-move returns an empty stack.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6366_(Player player, int button) {
        // Rejects a button when the sender is not a server player, may not choose, or sent an id
        // that is not a valid difficulty.
        if (!(player instanceof ServerPlayer owner) || !WorldDifficulty.canChoose(owner) || !Difficulty.validId(button)) {
            return false;
        }
        WorldDifficulty state = WorldDifficulty.get(owner.m_20194_());
        // When choose returns false, no player is synced or messaged.
        if (!state.choose(button)) {
            return false;
        }
        // Every online player, including the chooser, receives the new id and has any open
        // difficulty menu closed.
        for (ServerPlayer online : owner.m_20194_().m_6846_().m_11314_()) {
            WorldDifficulty.sync(online, button);
            if (online.f_36096_ instanceof DifficultyMenu) {
                online.m_6915_();
            }
        }
        owner.m_20194_().m_6846_().m_240416_(
                Component.m_237110_("ui.axiom.difficulty.locked", new Object[]{Component.m_237115_(state.difficulty().translationKey())}), false);
        return true;
    }
}
