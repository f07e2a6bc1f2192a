// Stand-in for Minecraft MultiPlayerGameMode: members this mod calls, plain behaviour.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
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

    public void m_105279_(GameType type) {
        localPlayerMode = type;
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
