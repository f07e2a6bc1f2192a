// Stand-in for Minecraft net.minecraft.network.chat.Component: members this mod calls, plain behaviour.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    /** Text of this component alone: the literal, or the resolved translation. */
    String contentString();

    Style m_7383_();

    List<Component> m_7360_();

    @Override
    default String getString() {
        StringBuilder b = new StringBuilder(contentString());
        for (Component sibling : m_7360_()) b.append(sibling.getString());
        return b.toString();
    }

    default MutableComponent m_6881_() {
        return MutableComponent.copyOf(this);
    }

    static MutableComponent m_237113_(String text) {
        return MutableComponent.literal(text);
    }

    static MutableComponent m_237119_() {
        return MutableComponent.literal("");
    }

    static MutableComponent m_237115_(String key) {
        return MutableComponent.translatable(key, new Object[0]);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.translatable(key, args);
    }
}
