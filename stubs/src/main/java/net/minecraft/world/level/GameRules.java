// Stand-in for Minecraft net.minecraft.world.level.GameRules: members this mod calls, plain behaviour.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> f_46136_ = new Key<>("doTileDrops", true);
    public static final Key<BooleanValue> f_46137_ = new Key<>("doEntityDrops", true);
    public static final Key<BooleanValue> f_254725_ = new Key<>("waterSourceConversion", true);

    private final Map<String, BooleanValue> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) {
        // Rules are made lazily as booleans here, unlike Minecraft's fixed registered set.
        return (T) values.computeIfAbsent(key.id, n -> new BooleanValue(key.defaultValue));
    }

    public boolean m_46207_(Key<BooleanValue> key) {
        return m_46170_(key).m_46223_();
    }

    public static final class Key<T extends Value<T>> {
        final String id;
        final boolean defaultValue;

        Key(String id, boolean defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) { this.value = value; }

        public boolean m_46223_() { return value; }

        /**
         * The server is ignored, so no change callback runs, unlike Minecraft.
         */
        public void m_46246_(boolean value, net.minecraft.server.MinecraftServer server) { this.value = value; }
    }
}
