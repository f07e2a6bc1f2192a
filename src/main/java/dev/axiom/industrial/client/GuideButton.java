/*
 * Draws a custom-styled button that runs a Runnable when pressed, with one of two layouts chosen
 * by the icon stack. With an icon it draws a card: an accent strip, the item at double size, up to
 * two wrapped title lines and a trimmed subtitle in the accent colour. Otherwise it draws a single
 * trimmed, vertically centred label, with a side bar when selected. Selection or focus switches
 * the border to the accent and the fill to a lighter shade.
 */
package dev.axiom.industrial.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class GuideButton extends Button {
    private final int accent;
    private final boolean selected;
    private final ItemStack icon;
    private final String subtitle;

    GuideButton(int x, int y, int width, int height, String title, int accent, boolean selected, Runnable action) {
        // Uses an empty subtitle and f_41583_ as the icon stack.
        this(x, y, width, height, title, "", ItemStack.f_41583_, accent, selected, action);
    }

    GuideButton(
            int x,
            int y,
            int width,
            int height,
            String title,
            String subtitle,
            ItemStack icon,
            int accent,
            boolean selected,
            Runnable action) {
        super(x, y, width, height, Component.m_237113_(title), button -> action.run(), f_252438_);
        this.accent = accent;
        this.selected = selected;
        this.icon = icon;
        this.subtitle = subtitle;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float delta) {
        var x = m_252754_();
        var y = m_252907_();
        var w = m_5711_();
        var h = m_93694_();
        // f_93623_ gates focus, so a button with it false never shows the focus highlight; it also
        // picks the dim label colour below.
        var focused = f_93623_ && m_198029_();
        var border = selected || focused ? accent : 0xFF263A4A;
        g.m_280509_(x, y, x + w, y + h, border);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, selected ? 0xFF203849 : focused ? 0xFF203141 : 0xFF122331);
        var font = Minecraft.m_91087_().f_91062_;
        if (!icon.m_41619_()) {
            g.m_280509_(x + 1, y + 1, x + w - 1, y + 3, accent);
            // The push and pop keep the 2× item scale from leaking into the text drawn after it.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + 10, y + 12, 0);
            g.m_280168_().m_85841_(2F, 2F, 1F);
            g.m_280480_(icon, 0, 0);
            g.m_280168_().m_85849_();
            // The wrap width is never below 30: with w = 80, w - 62 = 18 is raised to 30. Only the
            // first two lines are drawn, 11 apart.
            var lines = font.m_92923_(m_6035_(), Math.max(30, w - 62));
            for (var i = 0; i < Math.min(2, lines.size()); i++) {
                g.m_280649_(font, lines.get(i), x + 54, y + 12 + (i * 11), 0xFFE1EDF4, false);
            }
            g.m_280056_(font, font.m_92834_(subtitle, w - 62), x + 54, y + h - 16, accent, false);
        } else {
            if (selected) {
                g.m_280509_(x + 1, y + 3, x + 3, y + h - 3, accent);
            }
            var label = font.m_92834_(m_6035_().getString(), w - 16);
            g.m_280056_(
                    font,
                    label,
                    x + 8,
                    y + ((h - 8) / 2),
                    !f_93623_ ? 0xFF617A8D : selected || focused ? accent : 0xFFC4D7E3,
                    false);
        }
    }
}
