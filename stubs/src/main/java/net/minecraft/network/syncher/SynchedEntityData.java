// Stand-in for Minecraft net.minecraft.network.syncher.SynchedEntityData: members this mod calls, plain behaviour.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, DataItem<?>> items = new TreeMap<>();
    private boolean dirty;

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (LAST_ID.containsKey(owner)) {
            id = LAST_ID.get(owner) + 1;
        } else {
            int parent = -1;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (LAST_ID.containsKey(c)) {
                    parent = LAST_ID.get(c);
                    break;
                }
            }
            id = parent + 1;
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        LAST_ID.put(owner, id);
        return serializer.m_135021_(id);
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        // Ids above 254, and serializers that EntityDataSerializers does not know, are accepted
        // here, while Minecraft's define rejects both with IllegalArgumentException.
        if (items.containsKey(key.m_135015_())) throw new IllegalArgumentException("Duplicate id value for " + key.m_135015_() + "!");
        items.put(key.m_135015_(), new DataItem<>(key, value));
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> key) {
        DataItem<?> item = items.get(key.m_135015_());
        if (item == null) throw new IllegalArgumentException("Unknown data item " + key);
        return (DataItem<T>) item;
    }

    public <T> T m_135370_(EntityDataAccessor<T> key) {
        return item(key).value;
    }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        m_276349_(key, value, false);
    }

    public <T> void m_276349_(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = item(key);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            dirty = true;
            entity.m_7350_(key);
        }
    }

    /** Values that differ from their defined defaults, or null when there are none. */
    public List<DataValue<?>> m_252804_() {
        List<DataValue<?>> out = null;
        for (DataItem<?> item : items.values()) {
            if (!Objects.equals(item.value, item.initial)) {
                if (out == null) out = new ArrayList<>();
                out.add(item.pack());
            }
        }
        return out;
    }

    public void m_135356_(List<DataValue<?>> values) {
        // Each value is reported to the entity one at a time, and Minecraft then also passes the
        // whole list to the entity, which this stub never does.
        for (DataValue<?> value : values) assign(value);
    }

    /** Host (the loopback's entity data packet): takes the other side's values that differ from this side's. */
    public void mirror(SynchedEntityData from) {
        List<DataValue<?>> changed = new ArrayList<>();
        for (DataItem<?> item : from.items.values()) {
            DataItem<?> mine = items.get(item.accessor.m_135015_());
            if (mine != null && !Objects.equals(mine.value, item.value)) changed.add(item.pack());
        }
        if (!changed.isEmpty()) m_135356_(changed);
    }

    private <T> void assign(DataValue<T> value) {
        DataItem<?> item = items.get(value.f_252469_());
        // An id that this side never defined throws here, while Minecraft's assignValues skips
        // such a value and throws only when the serializers differ.
        if (item == null || item.accessor.m_135016_() != value.f_252511_()) {
            throw new IllegalStateException("Invalid entity data item type for field " + value.f_252469_() + " on entity " + entity);
        }
        @SuppressWarnings("unchecked")
        DataItem<T> typed = (DataItem<T>) item;
        typed.value = value.f_252525_();
        entity.m_7350_(typed.accessor);
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initial;
        T value;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initial = value;
            this.value = value;
        }

        DataValue<T> pack() {
            return new DataValue<>(accessor.m_135015_(), accessor.m_135016_(), accessor.m_135016_().m_7020_(value));
        }
    }

    public record DataValue<T>(int f_252469_, EntityDataSerializer<T> f_252511_, T f_252525_) {
        public void m_252897_(FriendlyByteBuf buf) {
            int type = EntityDataSerializers.m_135058_(f_252511_);
            // Minecraft throws Netty's EncoderException here, and DecoderException in m_252860_,
            // rather than IllegalStateException.
            if (type < 0) throw new IllegalStateException("Unknown serializer type " + f_252511_);
            buf.writeByte(f_252469_);
            buf.m_130130_(type);
            f_252511_.m_135025_(buf, f_252525_);
        }

        public static DataValue<?> m_252860_(FriendlyByteBuf buf, int id) {
            int type = buf.m_130242_();
            EntityDataSerializer<?> serializer = EntityDataSerializers.m_135052_(type);
            if (serializer == null) throw new IllegalStateException("Unknown serializer type " + type);
            return read(buf, id, serializer);
        }

        private static <T> DataValue<T> read(FriendlyByteBuf buf, int id, EntityDataSerializer<T> serializer) {
            return new DataValue<>(id, serializer, serializer.m_135024_(buf));
        }
    }
}
