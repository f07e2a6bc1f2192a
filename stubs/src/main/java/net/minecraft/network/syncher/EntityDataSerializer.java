// Stand-in for Minecraft net.minecraft.network.syncher.EntityDataSerializer: members this mod calls, plain behaviour.
package net.minecraft.network.syncher;

import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.network.FriendlyByteBuf;

public interface EntityDataSerializer<T> {
    void m_135025_(FriendlyByteBuf buf, T value);

    T m_135024_(FriendlyByteBuf buf);

    default T m_7020_(T value) {
        return value;
    }

    default EntityDataAccessor<T> m_135021_(int id) {
        return new EntityDataAccessor<>(id, this);
    }

    static <T> EntityDataSerializer<T> m_238095_(BiConsumer<FriendlyByteBuf, T> writer, Function<FriendlyByteBuf, T> reader) {
        return new EntityDataSerializer<>() {
            @Override
            public void m_135025_(FriendlyByteBuf buf, T value) {
                writer.accept(buf, value);
            }

            @Override
            public T m_135024_(FriendlyByteBuf buf) {
                return reader.apply(buf);
            }
        };
    }
}
