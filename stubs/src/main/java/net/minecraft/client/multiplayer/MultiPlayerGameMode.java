// Stand-in for Minecraft MultiPlayerGameMode: members this mod calls, plain behaviour.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public GameType m_105295_() {
        return localPlayerMode;
    }

    /** Sets the local player's game mode and the abilities it gives (creative flight and building). */
    public void m_105279_(GameType type) {
        localPlayerMode = type;
        if (minecraft.f_91074_ != null) type.m_46398_(minecraft.f_91074_.m_150110_());
    }

    /**
     * Right click in the air with the held item: the local player's hand is synced from the server's copy, the
     * item is used on the client, then the same use is sent to the server.
     */
    public InteractionResult m_233721_(Player player, InteractionHand hand) {
        if (localPlayerMode == GameType.SPECTATOR || minecraft.f_91074_ == null || minecraft.f_91074_.f_108617_ == null) return InteractionResult.PASS;
        ServerPlayer server = minecraft.f_91074_.f_108617_.serverPlayer(player.m_20148_());
        if (server == null) return InteractionResult.PASS;
        player.m_21008_(hand, server.m_21120_(hand).m_41777_());
        InteractionResultHolder<ItemStack> used = player.m_21120_(hand).m_41682_(player.m_9236_(), player, hand);
        server.f_8941_.m_6261_(server, server.m_9236_(), server.m_21120_(hand), hand);
        return used.m_19089_();
    }

    /** Sends a menu button click to the server's copy of the open menu, as the client's packet would. */
    public void m_105208_(int containerId, int buttonId) {
        if (minecraft.f_91074_ == null || minecraft.f_91074_.f_108617_ == null) return;
        ServerPlayer player = minecraft.f_91074_.f_108617_.serverPlayer(minecraft.f_91074_.m_20148_());
        if (player == null) return;
        AbstractContainerMenu menu = player.f_36096_;
        if (menu.f_38840_ == containerId && !player.m_5833_() && menu.m_6875_(player) && menu.m_6366_(player, buttonId)) {
            menu.m_38946_();
        }
    }
}
