// Stand-in for Forge PlayMessages: members this mod calls, plain behaviour.
package net.minecraftforge.network;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class PlayMessages {
    /** Tells the client to create an entity of this type with this id. */
    public static class SpawnEntity implements Packet<ClientGamePacketListener> {
        private final ResourceLocation typeId;
        private final int entityId;

        public SpawnEntity(Entity entity) {
            this.typeId = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
            this.entityId = entity.m_19879_();
        }

        @Override
        public void m_5779_(FriendlyByteBuf buf) {
            buf.m_130085_(typeId);
            buf.m_130130_(entityId);
        }

        @Override
        public void m_5797_(ClientGamePacketListener listener) {
        }
    }
}
