// Stand-in for Minecraft net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket: members this mod calls, plain behaviour.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockEntityType<?> type;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
        this.pos = pos;
        this.type = type;
        this.tag = tag.m_128456_() ? null : tag;
    }

    public ClientboundBlockEntityDataPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.type = BuiltInRegistries.f_257049_.m_7745_(buf.m_130281_());
        this.tag = buf.m_130260_();
    }

    public static ClientboundBlockEntityDataPacket m_195640_(BlockEntity blockEntity) {
        return new ClientboundBlockEntityDataPacket(blockEntity.m_58899_(), blockEntity.m_58903_(), blockEntity.m_5995_());
    }

    /** The block entity's update tag, or null when it was empty. */
    public CompoundTag m_131708_() {
        return tag;
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        // The type goes on the wire as its registry name here, and the stream constructor reads it
        // back that way, while Minecraft writes the numeric registry id, so these bytes do not
        // match Minecraft's.
        buf.m_130085_(BuiltInRegistries.f_257049_.m_7981_(type));
        buf.m_130079_(tag);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.m_5547_(this);
    }
}
