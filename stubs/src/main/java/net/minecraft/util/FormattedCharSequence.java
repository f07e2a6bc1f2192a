// Stand-in for Minecraft net.minecraft.util.FormattedCharSequence: members this mod calls, plain behaviour.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    boolean m_13731_(FormattedCharSink sink);

    static FormattedCharSequence m_13714_(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); i++) {
                // Each UTF-16 char goes to the sink as its own code point; Minecraft joins a
                // surrogate pair into one code point.
                if (!sink.m_6411_(i, style, text.charAt(i))) return false;
            }
            return true;
        };
    }
}
