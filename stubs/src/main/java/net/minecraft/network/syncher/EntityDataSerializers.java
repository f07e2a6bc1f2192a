// Stand-in for Minecraft net.minecraft.network.syncher.EntityDataSerializers: members this mod calls, plain behaviour.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;

public final class EntityDataSerializers {
    private static final List<EntityDataSerializer<?>> SERIALIZERS = new ArrayList<>();
    /**
     * Only five serializers are registered, so their ids follow this order (int 0, long 1, float
     * 2, boolean 3, optional UUID 4), while in Minecraft byte is 0 and int is 1.
     */
    public static final EntityDataSerializer<Integer> f_135028_ = register(EntityDataSerializer.m_238095_(FriendlyByteBuf::m_130130_, FriendlyByteBuf::m_130242_));
    public static final EntityDataSerializer<Long> f_244073_ = register(EntityDataSerializer.m_238095_(FriendlyByteBuf::writeLong, FriendlyByteBuf::readLong));
    public static final EntityDataSerializer<Float> f_135029_ = register(EntityDataSerializer.m_238095_(FriendlyByteBuf::writeFloat, FriendlyByteBuf::readFloat));
    public static final EntityDataSerializer<Boolean> f_135035_ = register(EntityDataSerializer.m_238095_(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean));
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = register(EntityDataSerializer.m_238095_(
            (buf, id) -> {
                buf.writeBoolean(id.isPresent());
                id.ifPresent(buf::m_130077_);
            },
            buf -> buf.readBoolean() ? Optional.of(buf.m_130259_()) : Optional.empty()));

    private EntityDataSerializers() {
    }

    private static <T> EntityDataSerializer<T> register(EntityDataSerializer<T> serializer) {
        SERIALIZERS.add(serializer);
        return serializer;
    }

    public static EntityDataSerializer<?> m_135052_(int id) {
        return id >= 0 && id < SERIALIZERS.size() ? SERIALIZERS.get(id) : null;
    }

    public static int m_135058_(EntityDataSerializer<?> serializer) {
        return SERIALIZERS.indexOf(serializer);
    }
}
