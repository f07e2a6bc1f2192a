// Stand-in for Minecraft LocalPlayer: members this mod calls, plain behaviour.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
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

    @Override
    public boolean m_7500_() {
        return f_108619_.f_91072_ != null && f_108619_.f_91072_.m_105295_() == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return f_108619_.f_91072_ != null && f_108619_.f_91072_.m_105295_() == GameType.SPECTATOR;
    }

    /** Closes the open menu here and, as the close packet would, on the server's copy of this player. */
    @Override
    public void m_6915_() {
        ServerPlayer player = f_108617_ == null ? null : f_108617_.serverPlayer(m_20148_());
        if (player != null && player.f_36096_.f_38840_ == f_36096_.f_38840_) player.m_9230_();
        super.m_6915_();
    }
}
