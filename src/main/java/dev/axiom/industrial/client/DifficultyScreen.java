/*
 * Shows a grid of four difficulty cards on a fixed 660×368 panel, each with an accent colour, a
 * translated description, tolerance and wear figures, and a select button. When the screen is
 * smaller than the panel plus a 20-unit margin, the whole layout is scaled down evenly. m_7856_
 * works out the scale and places the buttons in unscaled coordinates, m_88315_ applies the same
 * scale to the pose, and the mouse handlers divide incoming coordinates by it so clicks land where
 * the buttons are drawn. A click sends the chosen difficulty's ordinal through f_91072_, and
 * Escape plus one key mapping are swallowed.
 */
package dev.axiom.industrial.client;

import dev.axiom.industrial.DifficultyMenu;
import dev.axiom.industrial.Texts;
import dev.axiom.industrial.core.Difficulty;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.lwjgl.glfw.GLFW;

public final class DifficultyScreen extends AbstractContainerScreen<DifficultyMenu> {
    /**
     * Set by m_7856_ and never above 1; the render and mouse overrides rely on it matching the
     * scale used when the buttons were placed.
     */
    private float scale = 1F;
    /**
     * ORDER and ACCENTS are parallel arrays: card i uses ACCENTS[i], so both must keep the same
     * length or m_7286_ indexes past the end of ACCENTS.
     */
    private static final Difficulty[] ORDER = {
        Difficulty.CASUAL,
        Difficulty.ENGINEER,
        Difficulty.EXPERT,
        Difficulty.BRUTAL
    };
    private static final int[] ACCENTS = {
        0xFF9CDA89,
        0xFF5CE2C3,
        0xFFFFBF72,
        0xFFFF718B
    };

    public DifficultyScreen(DifficultyMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // This panel size is the base that m_7856_ pads by 20 in each direction, to 680×388, when
        // fitting the screen.
        f_97726_ = 660;
        f_97727_ = 368;
    }

    @Override
    protected void m_7856_() {
        var physicalWidth = f_96543_;
        var physicalHeight = f_96544_;
        // Example: a 510×388 screen gives min(1, min(0.75, 1.0)) = 0.75; any screen of at least
        // 680×388 keeps the scale at 1, so the panel is never enlarged.
        scale = Math.min(1F, Math.min(physicalWidth / 680F, physicalHeight / 388F));
        // The dimensions are inflated to the unscaled size only for the super call (510×388 at
        // 0.75 becomes 680×517), so whatever it works out from them matches the scaled pose; the
        // real values are restored right after.
        f_96543_ = (int) (physicalWidth / scale);
        f_96544_ = (int) (physicalHeight / scale);
        super.m_7856_();
        f_96543_ = physicalWidth;
        f_96544_ = physicalHeight;
        for (var i = 0; i < ORDER.length; i++) {
            var choice = ORDER[i];
            // Two columns 318 apart and rows 124 apart, so i = 3 gives x = 336, y = 212; m_7286_
            // repeats this formula, and the two must stay in step.
            var x = 18 + (i % 2) * 318;
            var y = 88 + (i / 2) * 124;
            m_142416_(Button.m_253074_(
                            Texts.c("ui.axiom.difficulty.select", Texts.c(choice.translationKey())),
                            button -> {
                                if (f_96541_.f_91072_ != null) {
                                    // Sends choice.ordinal(), the enum position rather than the
                                    // grid index i, so reordering ORDER does not change the value
                                    // sent for a given difficulty.
                                    f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, choice.ordinal());
                                }
                            })
                    .m_252987_(f_97735_ + x + 12, f_97736_ + y + 88, 282, 23)
                    .m_253136_());
        }
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mx, int my) {
        g.m_280509_(f_97735_, f_97736_, f_97735_ + 660, f_97736_ + 368, 0xFF0B141E);
        g.m_280509_(f_97735_, f_97736_, f_97735_ + 660, f_97736_ + 3, 0xFF59DCC4);
        text(g, "AXIOM / INDUSTRIAL ASCENSION", 24, 18, 0xFF59DCC4);
        text(g, Texts.t("ui.axiom.difficulty.title"), 24, 40, 0xFFE6F2F5);
        text(g, Texts.t("ui.axiom.difficulty.warning"), 24, 61, 0xFFA4B6C6);
        for (var i = 0; i < ORDER.length; i++) {
            var x = 18 + (i % 2) * 318;
            var y = 88 + (i / 2) * 124;
            var d = ORDER[i];
            // Each card is 306×116 with a 2-pixel accent strip on top; the button placed in
            // m_7856_ sits 88 down and spans 282, which is the card width less a 12 margin on each
            // side.
            g.m_280509_(f_97735_ + x, f_97736_ + y, f_97735_ + x + 306, f_97736_ + y + 116, 0xFF172632);
            g.m_280509_(f_97735_ + x, f_97736_ + y, f_97735_ + x + 306, f_97736_ + y + 2, ACCENTS[i]);
            text(g, Texts.t(d.translationKey()), x + 12, y + 12, ACCENTS[i]);
            g.m_280554_(
                    f_96547_,
                    Texts.c("ui.axiom.difficulty." + d.name().toLowerCase(Locale.ROOT) + ".detail"),
                    f_97735_ + x + 12,
                    f_97736_ + y + 30,
                    282,
                    0xFFC5D5DF);
            text(g, Texts.t("ui.axiom.difficulty.rates", d.engineeringTolerance, d.wearMultiplier), x + 12, y + 72, 0xFFA4B6C6);
        }
        text(g, Texts.t("ui.axiom.difficulty.footer"), 24, 344, 0xFFA4B6C6);
    }

    /**
     * Coordinates are relative to the panel origin f_97735_, f_97736_, and the text is drawn
     * without shadow.
     */
    private void text(GuiGraphics g, String s, int x, int y, int c) {
        g.m_280056_(f_96547_, s, f_97735_ + x, f_97736_ + y, c, false);
    }

    /**
     * The empty body means the superclass version does not run for this layer.
     */
    @Override
    protected void m_280003_(GuiGraphics g, int x, int y) {
    }

    @Override
    public void m_88315_(GuiGraphics g, int x, int y, float partialTick) {
        m_280273_(g);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1F);
        // The pose is already scaled, so mouse coordinates are divided by scale to match the
        // unscaled layout.
        super.m_88315_(g, (int) (x / scale), (int) (y / scale), partialTick);
        g.m_280168_().m_85849_();
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // Uses the same conversion as m_88315_, so presses and releases hit the buttons where they
        // are drawn.
        return super.m_6375_(x / scale, y / scale, button);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        return super.m_6348_(x / scale, y / scale, button);
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape, and any key the f_92092_ mapping matches, are reported as handled before the
        // superclass sees them.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}
