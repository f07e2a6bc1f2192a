// Stand-in for Minecraft LocalPlayer: members this mod calls, plain behaviour.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_;
    protected final Minecraft f_108619_;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.f_108619_ = minecraft;
        this.f_108617_ = connection;
        ServerPlayer serverPlayer = connection == null ? null : connection.serverPlayer(m_20148_());
        if (serverPlayer != null) serverPlayer.clientPlayer = this;
    }

    /** Messages shown to this player (chat and above the hotbar), in order; the host prints them too. */
    public final List<Component> shown = new ArrayList<>();

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        shown.add(message);
        System.out.println(message.getString());
    }

    @Override
    public boolean m_7500_() {
        return f_108619_.f_91072_ != null && f_108619_.f_91072_.m_105295_() == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return f_108619_.f_91072_ != null && f_108619_.f_91072_.m_105295_() == GameType.SPECTATOR;
    }

    /** The server closed menu {@code containerId}: the menu and the screen close here, as its close packet does. */
    public void closedByServer(int containerId) {
        if (f_36096_ == f_36095_ || f_36096_.f_38840_ != containerId) return;
        super.m_6915_();
        if (f_108619_.f_91074_ == this) f_108619_.m_91152_(null);
    }

    /** The server changed this player's game mode. */
    public void gameModeChanged(GameType type) {
        if (f_108619_.f_91074_ == this && f_108619_.f_91072_ != null) f_108619_.f_91072_.m_105279_(type);
    }

    /** The server let this player go: the client leaves the world. */
    public void disconnected() {
        if (f_108619_.f_91074_ == this) f_108619_.disconnect();
    }

    /** Closes the open menu and screen here and, as the close packet would, on the server's copy of this player. */
    @Override
    public void m_6915_() {
        ServerPlayer player = f_108617_ == null ? null : f_108617_.serverPlayer(m_20148_());
        if (player != null && player.f_36096_.f_38840_ == f_36096_.f_38840_) player.m_9230_();
        super.m_6915_();
        if (f_108619_.f_91074_ == this) f_108619_.m_91152_(null);
    }
}
