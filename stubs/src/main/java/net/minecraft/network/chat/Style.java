// Stand-in for Minecraft net.minecraft.network.chat.Style: members this mod calls, plain behaviour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(TextColor color, boolean bold, boolean italic, boolean underlined, boolean strikethrough, boolean obfuscated) {
    public static final Style f_131099_ = new Style(null, false, false, false, false, false);

    public Style m_131148_(TextColor c) {
        return new Style(c, bold, italic, underlined, strikethrough, obfuscated);
    }

    /**
     * A null argument gives false here, as it also does in m_131155_, while Minecraft keeps null
     * as unset, so the style takes bold from its parent.
     */
    public Style m_131136_(Boolean b) {
        return new Style(color, Boolean.TRUE.equals(b), italic, underlined, strikethrough, obfuscated);
    }

    public Style m_131155_(Boolean i) {
        return new Style(color, bold, Boolean.TRUE.equals(i), underlined, strikethrough, obfuscated);
    }

    public Style m_131157_(ChatFormatting f) {
        return switch (f) {
            case BOLD -> m_131136_(true);
            case ITALIC -> m_131155_(true);
            case UNDERLINE -> new Style(color, bold, italic, true, strikethrough, obfuscated);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true);
            case RESET -> f_131099_;
            default -> m_131148_(TextColor.m_131266_(f.m_126665_()));
        };
    }
}
