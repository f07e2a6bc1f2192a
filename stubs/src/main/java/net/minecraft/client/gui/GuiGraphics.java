// Stand-in for Minecraft GuiGraphics: members this mod calls, plain behaviour.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Draws nothing: it records the text, fills, items, textures and tooltips a screen draws. */
public class GuiGraphics {
    public record Text(String text, int x, int y, int color) {}

    public record Fill(int x1, int y1, int x2, int y2, int color) {}

    public record Item(ItemStack stack, int x, int y) {}

    public record Blit(ResourceLocation texture, int x, int y, int width, int height) {}

    public final List<Text> texts = new ArrayList<>();
    public final List<Fill> fills = new ArrayList<>();
    public final List<Item> items = new ArrayList<>();
    public final List<Blit> blits = new ArrayList<>();
    public final List<String> tooltips = new ArrayList<>();
    private final PoseStack pose = new PoseStack();
    public PoseStack m_280168_() {
        return pose;
    }

    public void m_280262_() {
    }

    /**
     * Scissor calls do nothing here, so nothing is clipped, whereas Minecraft limits drawing to
     * the given rectangle.
     */
    public void m_280588_(int x1, int y1, int x2, int y2) {
    }

    public void m_280618_() {
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        fills.add(new Fill(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color));
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        texts.add(new Text(text, x, y, color));
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, Font.plain(text), x, y, color, shadow);
    }

    public void m_280137_(Font font, String text, int x, int y, int color) {
        m_280056_(font, text, x - font.m_92895_(text) / 2, y, color, true);
    }

    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280137_(font, text.getString(), x, y, color);
    }

    public void m_280554_(Font font, FormattedText text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.m_92923_(text, width)) {
            m_280649_(font, line, x, y, color, false);
            y += font.f_92710_;
        }
    }

    public void m_280480_(ItemStack stack, int x, int y) {
        items.add(new Item(stack, x, y));
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int textureWidth, int textureHeight) {
        // The UV region and texture size are ignored here, while Minecraft draws that region of
        // the texture.
        blits.add(new Blit(texture, x, y, width, height));
    }

    /**
     * Font and position are ignored and the lines are only listed, whereas Minecraft draws a
     * tooltip box near the given point.
     */
    public void m_280666_(Font font, List<Component> lines, int x, int y) {
        for (Component line : lines) tooltips.add(line.getString());
    }

    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        for (FormattedCharSequence line : lines) tooltips.add(Font.plain(line));
    }
}
