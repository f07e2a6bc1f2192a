// Stand-in for Minecraft net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket: members this mod calls, plain behaviour.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

public record ClientboundSetEntityDataPacket(int f_133136_, List<SynchedEntityData.DataValue<?>> f_133144_) implements Packet<ClientGamePacketListener> {
    public ClientboundSetEntityDataPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), unpack(buf));
    }

    private static List<SynchedEntityData.DataValue<?>> unpack(FriendlyByteBuf buf) {
        List<SynchedEntityData.DataValue<?>> out = new ArrayList<>();
        for (int id = buf.readByte() & 255; id != 255; id = buf.readByte() & 255) out.add(SynchedEntityData.DataValue.m_252860_(buf, id));
        return out;
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(f_133136_);
        for (SynchedEntityData.DataValue<?> value : f_133144_) value.m_252897_(buf);
        buf.writeByte(255);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.m_141955_(this);
    }
}
