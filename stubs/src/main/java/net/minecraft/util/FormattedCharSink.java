// Stand-in for Minecraft net.minecraft.util.FormattedCharSink: members this mod calls, plain behaviour.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean m_6411_(int index, Style style, int codePoint);
}
