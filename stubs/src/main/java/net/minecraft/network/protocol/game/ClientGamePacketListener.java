// Stand-in for Minecraft net.minecraft.network.protocol.game.ClientGamePacketListener: members this mod calls, plain behaviour.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    void m_5547_(ClientboundBlockEntityDataPacket packet);

    void m_141955_(ClientboundSetEntityDataPacket packet);
}
