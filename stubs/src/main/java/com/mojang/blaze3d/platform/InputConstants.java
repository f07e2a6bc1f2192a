// Stand-in for Mojang InputConstants: members this mod calls, plain behaviour.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public static final int KEY_G = GLFW.GLFW_KEY_G;
    public static final int KEY_R = GLFW.GLFW_KEY_R;
    public static final int KEY_LCONTROL = GLFW.GLFW_KEY_LEFT_CONTROL;
    /** Keyboard keys held down right now; the host's input updates it. */
    public static final Set<Integer> HELD_KEYS = new HashSet<>();

    /**
     * Ignores the window and reads HELD_KEYS, where the real method asks GLFW for the key's state.
     */
    public static boolean m_84830_(long window, int key) {
        return HELD_KEYS.contains(key);
    }

    public enum Type {
        KEYSYM,
        MOUSE;

        public Key m_84895_(int value) {
            return new Key(this, value);
        }
    }

    public record Key(Type type, int value) {
        public Type m_84868_() {
            return type;
        }

        public int m_84873_() {
            return value;
        }

        /** The name a player sees (vanilla's English key names; there is no vanilla language file here). */
        public Component m_84875_() {
            String name = null;
            if (type == Type.MOUSE) {
                name = value == 0 ? "Left Button" : value == 1 ? "Right Button" : value == 2 ? "Middle Button" : "Button " + (value + 1);
            } else if (value >= GLFW.GLFW_KEY_A && value <= GLFW.GLFW_KEY_Z || value >= GLFW.GLFW_KEY_0 && value <= GLFW.GLFW_KEY_9) {
                name = String.valueOf((char) value);
            } else if (value >= GLFW.GLFW_KEY_F1 && value <= GLFW.GLFW_KEY_F25) {
                name = "F" + (value - GLFW.GLFW_KEY_F1 + 1);
            } else if (value == GLFW.GLFW_KEY_LEFT_CONTROL) {
                name = "Left Control";
            } else if (value == GLFW.GLFW_KEY_LEFT_SHIFT) {
                name = "Left Shift";
            } else if (value == GLFW.GLFW_KEY_SPACE) {
                name = "Space";
            }
            // Names are literal English text, where vanilla returns translatable or GLFW-supplied
            // names.
            return name != null ? Component.m_237113_(name) : Component.m_237115_("key.keyboard.unknown");
        }
    }
}
