// Stand-in for Minecraft net.minecraft.network.chat.Component: members this mod calls, plain behaviour.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Component.empty() builds a literal with no text here, while Minecraft gives it its own empty
 * contents, so it does not equal such a literal there.
 */
public interface Component extends FormattedText {
    ComponentContents m_214077_();

    Style m_7383_();

    List<Component> m_7360_();

    @Override
    default String getString() {
        StringBuilder b = new StringBuilder(m_214077_().resolve());
        for (Component sibling : m_7360_()) b.append(sibling.getString());
        return b.toString();
    }

    default MutableComponent m_6881_() {
        return MutableComponent.copyOf(this);
    }

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(new LiteralContents(text));
    }

    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    static MutableComponent m_237115_(String key) {
        return m_237110_(key);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }
}
