// Stand-in for Minecraft Font: members this mod calls, plain behaviour.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** A font whose every glyph is {@link #GLYPH_WIDTH} pixels wide. */
public class Font {
    /**
     * Every code point counts as six pixels here, while Minecraft measures each glyph's own
     * advance, so widths, cuts and wraps differ from the game.
     */
    public static final int GLYPH_WIDTH = 6;
    public final int f_92710_ = 9;

    public int m_92895_(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * GLYPH_WIDTH;
    }

    public int m_92852_(FormattedText text) {
        return m_92895_(text.getString());
    }

    public String m_92834_(String text, int maxWidth) {
        int glyphs = Math.max(0, maxWidth / GLYPH_WIDTH);
        if (text.codePointCount(0, text.length()) <= glyphs) return text;
        return text.substring(0, text.offsetByCodePoints(0, glyphs));
    }

    /** Word-wraps to lines no wider than {@code maxWidth}; explicit newlines break lines too. */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        int glyphs = Math.max(1, maxWidth / GLYPH_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                while (word.length() > glyphs) {
                    if (line.length() > 0) {
                        lines.add(sequence(line.toString()));
                        line.setLength(0);
                    }
                    lines.add(sequence(word.substring(0, glyphs)));
                    word = word.substring(glyphs);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > glyphs) {
                    lines.add(sequence(line.toString()));
                    line.setLength(0);
                } else if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(sequence(line.toString()));
        }
        return lines;
    }

    /**
     * Wrapped lines here carry an empty style, unlike Minecraft's split, which keeps each span's
     * style.
     */
    private static FormattedCharSequence sequence(String text) {
        return FormattedCharSequence.m_13714_(text, Style.f_131099_);
    }

    /** The characters of a sequence, without styles. */
    public static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.m_13731_((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}
