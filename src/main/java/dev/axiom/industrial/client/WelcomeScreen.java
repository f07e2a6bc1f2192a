/*
 * Builds and draws a full-screen welcome panel: a fixed header, a scrollable column of text
 * sections and a continue button. The layout fields computed in m_7856_ are shared by the drawing
 * code and the input handlers, so that method has to run before either is used. Scroll position is
 * a single pixel offset into the section column. The mouse wheel, dragging the scrollbar and the
 * Page Up, Page Down, Home and End keys all change it and clamp it to the range 0 to maxScroll.
 * Closing always clears the current screen and then calls WelcomeClient.continueWelcome().
 */
package dev.axiom.industrial.client;

import dev.axiom.industrial.Texts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/** Welcome screen with an introduction and credits. */
public final class WelcomeScreen extends Screen {
    private static final int BG = 0xFF0B1721;
    private static final int PANEL = 0xFF142837;
    private static final int EDGE = 0xFF2A4858;
    private static final int TEXT = 0xFFE6F0F2;
    private static final int MUTED = 0xFFAAC0CE;
    private static final int TEAL = 0xFF67E5C6;
    private static final int GOLD = 0xFFEFC88D;

    /**
     * Set in m_7856_; the body is the scrollable area between bodyTop and bodyBottom, and text
     * wraps to textWidth.
     */
    private int panelX, panelY, panelWidth, panelHeight, bodyTop, bodyBottom, textX, textWidth;
    private int contentHeight, maxScroll;
    /**
     * Pixel offset of the section column, kept within 0..maxScroll; stored as a double so wheel
     * deltas scaled by 30 need not be rounded.
     */
    private double scroll;
    private boolean dragging;
    private Layout layout;

    public String playerName() {
        // Falls back to a second name source when the client or its player field is null.
        return f_96541_ != null && f_96541_.f_91074_ != null
                ? f_96541_.f_91074_.m_36316_().getName()
                : Minecraft.m_91087_().m_91094_().m_92546_();
    }

    public String greeting() {
        return Texts.t("ui.axiom.welcome.greeting", playerName());
    }

    private record Section(String heading, String text) {}

    /**
     * A new list is built on every call, and the order is fixed: index 0 is always the greeting
     * section, which the drawing code picks out by index to give it highlight colours.
     */
    private List<Section> sections() {
        var out = new ArrayList<Section>();
        out.add(new Section(Texts.t("ui.axiom.welcome.author"), greeting()));
        for (String id : new String[] {"manual", "modes", "atlas", "activities", "reactor"}) {
            out.add(new Section(
                    Texts.t("ui.axiom.welcome." + id + ".title"),
                    Texts.t("ui.axiom.welcome." + id + ".body")));
        }
        out.add(new Section("CREDITS", "pixel_forge/Lena/Quillbrook"));
        out.add(new Section("TESTER", "Brightmoor"));
        return out;
    }

    public record Rect(int x, int y, int width, int height) {
        public int centerX() { return x + width / 2; }
        public int centerY() { return y + height / 2; }
    }

    public record Layout(Rect panel, Rect content, Rect continueButton) {}
    public Layout layout() { return layout; }

    public WelcomeScreen() {
        super(Texts.c("ui.axiom.welcome.title"));
    }

    @Override
    protected void m_7856_() {
        // The panel is clamped to 220..680 by 170..470 and centred, e.g. on a 300-wide screen the
        // width is min(680, max(220, 276)) = 276 and panelX = 12.
        panelWidth = Math.min(680, Math.max(220, f_96543_ - 24));
        panelHeight = Math.min(470, Math.max(170, f_96544_ - 20));
        panelX = (f_96543_ - panelWidth) / 2;
        panelY = (f_96544_ - panelHeight) / 2;
        textX = panelX + 24;
        textWidth = panelWidth - 58;
        bodyTop = panelY + 73;
        bodyBottom = panelY + panelHeight - 66;
        contentHeight = 0;
        // The total height of all sections is the basis for both the scroll limit and the
        // scrollbar thumb size.
        for (Section section : sections()) contentHeight += sectionHeight(section);
        // Zero when everything fits, which turns off scrolling and the scrollbar; e.g. 500 of
        // content in a 200-high body gives 300.
        maxScroll = Math.max(0, contentHeight - (bodyBottom - bodyTop));
        // Clamps any scroll value left over from an earlier layout, since a larger window can
        // lower maxScroll.
        scroll = Mth.m_14008_(scroll, 0, maxScroll);

        int buttonWidth = Math.min(240, panelWidth - 40);
        int buttonY = panelY + panelHeight - 35;
        int buttonX = panelX + (panelWidth - buttonWidth) / 2;
        layout = new Layout(
                new Rect(panelX, panelY, panelWidth, panelHeight),
                new Rect(textX, bodyTop, textWidth, bodyBottom - bodyTop),
                new Rect(buttonX, buttonY, buttonWidth, 22));
        m_142416_(Button.m_253074_(
                        Texts.c("ui.axiom.welcome.continue"), button -> m_7379_())
                .m_252987_(buttonX, buttonY, buttonWidth, 22)
                .m_253136_());
    }

    private int sectionHeight(Section section) {
        // 16 pixels for the heading, 12 per wrapped line and 19 of trailing gap; three lines give
        // 16 + 36 + 19 = 71.
        return 16 + f_96547_.m_92923_(Component.m_237113_(section.text()), textWidth).size() * 12 + 19;
    }

    public int scrollPosition() { return (int) scroll; }
    public int scrollLimit() { return maxScroll; }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280509_(panelX - 1, panelY - 1, panelX + panelWidth + 1,
                panelY + panelHeight + 1, EDGE);
        graphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, BG);
        graphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + 3, TEAL);
        graphics.m_280509_(panelX + 1, panelY + 4, panelX + panelWidth - 1, panelY + 61, PANEL);
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(
                        Texts.t("ui.axiom.welcome.header"), panelWidth - 40),
                panelX + 20, panelY + 16, TEAL, false);
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(
                        Texts.t("ui.axiom.welcome.hello", playerName()), panelWidth - 40),
                panelX + 20, panelY + 36, TEXT, false);

        graphics.m_280588_(panelX + 12, bodyTop, panelX + panelWidth - 12, bodyBottom);
        // Sections are laid out from the body top shifted up by the scroll offset.
        int y = bodyTop - (int) scroll;
        for (int i = 0; i < sections().size(); i++) {
            Section section = sections().get(i);
            int h = sectionHeight(section);
            // Only sections that overlap the body are drawn, but y still advances past the others
            // so later sections keep their places.
            if (y + h >= bodyTop && y < bodyBottom) {
                // The accent bar stops 17 pixels short of the section's height, ending just below
                // the last text line rather than in the gap.
                graphics.m_280509_(textX - 9, y, textX - 7, y + h - 17,
                        i == 0 ? TEAL : EDGE);
                graphics.m_280056_(f_96547_, section.heading(), textX, y,
                        i == 0 ? TEAL : GOLD, false);
                int lineY = y + 16;
                for (FormattedCharSequence line : f_96547_.m_92923_(
                        Component.m_237113_(section.text()), textWidth)) {
                    graphics.m_280649_(f_96547_, line, textX, lineY,
                            i == 0 ? TEXT : MUTED, false);
                    lineY += 12;
                }
            }
            y += h;
        }
        graphics.m_280618_();
        if (maxScroll > 0) {
            int track = bodyBottom - bodyTop;
            // The thumb's share of the track matches the visible share of the content, with 18 as
            // the minimum; a 200 track over 500 of content gives 80.
            int thumb = Math.max(18, track * track / contentHeight);
            // Maps scroll linearly onto the free track, so at scroll = maxScroll = 300 the thumb
            // sits at bodyTop + 120.
            int thumbY = bodyTop + (int) ((track - thumb) * scroll / maxScroll);
            graphics.m_280509_(panelX + panelWidth - 17, bodyTop,
                    panelX + panelWidth - 14, bodyBottom, EDGE);
            graphics.m_280509_(panelX + panelWidth - 17, thumbY,
                    panelX + panelWidth - 14, thumbY + thumb, TEAL);
        }
        graphics.m_280509_(panelX + 20, bodyBottom + 9, panelX + panelWidth - 20,
                bodyBottom + 10, EDGE);
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(
                        Texts.t("ui.axiom.welcome.scroll"), panelWidth - 40),
                panelX + 20, bodyBottom + 17, MUTED, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (mouseX >= panelX && mouseX <= panelX + panelWidth
                && mouseY >= bodyTop && mouseY <= bodyBottom) {
            // Each wheel step moves 30 pixels, and a positive delta scrolls toward the top.
            scroll = Mth.m_14008_(scroll - delta * 30, 0, maxScroll);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The hit area is 15 pixels wide, wider than the 3-pixel bar drawn at panelWidth - 17 to -
        // 14, so the bar is easy to grab; nothing happens when there is nothing to scroll.
        if (button == 0 && maxScroll > 0
                && mouseX >= panelX + panelWidth - 23 && mouseX <= panelX + panelWidth - 8
                && mouseY >= bodyTop && mouseY <= bodyBottom) {
            dragging = true;
            dragTo(mouseY);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private void dragTo(double mouseY) {
        int track = bodyBottom - bodyTop;
        int thumb = Math.max(18, track * track / contentHeight);
        // Places the thumb's centre under the cursor and turns that into a 0..1 fraction of the
        // free track; Math.max(1, …) prevents division by zero when the thumb fills the track.
        scroll = Mth.m_14008_(
                (mouseY - bodyTop - thumb / 2.0) / Math.max(1, track - thumb), 0, 1
        ) * maxScroll;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button,
                           double dx, double dy) {
        if (button == 0 && dragging) {
            dragTo(mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (key == GLFW.GLFW_KEY_PAGE_DOWN || key == GLFW.GLFW_KEY_PAGE_UP) {
            // One page is the body height less 24 pixels of overlap, never under 24; a 200-high
            // body steps by 176.
            scroll = Mth.m_14008_(scroll + (key == GLFW.GLFW_KEY_PAGE_DOWN ? 1 : -1) * Math.max(24, bodyBottom - bodyTop - 24),
                    0, maxScroll);
            return true;
        }
        if (key == GLFW.GLFW_KEY_HOME) {
            scroll = 0;
            return true;
        }
        if (key == GLFW.GLFW_KEY_END) {
            scroll = maxScroll;
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public void m_86600_() {
        // Closes the screen when any of these client fields is null or m_6084_ returns false, so
        // it never stays open without them.
        if (f_96541_.f_91074_ == null || f_96541_.f_91073_ == null
                || f_96541_.f_91072_ == null || !f_96541_.f_91074_.m_6084_()) {
            m_7379_();
        }
    }

    @Override
    public void m_7379_() {
        // Both the continue button and the check above close through here, so continueWelcome runs
        // after the screen is cleared.
        f_96541_.m_91152_(null);
        WelcomeClient.continueWelcome();
    }

    @Override
    public boolean m_7043_() { return true; }

    @Override
    public boolean m_6913_() { return true; }
}
