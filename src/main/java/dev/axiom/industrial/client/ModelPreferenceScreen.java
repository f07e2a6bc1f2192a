/*
 * Asks the player to pick between plain block visuals and assembled models, showing two
 * side-by-side cards with a picture and a button under each. m_7856_ computes the layout once in a
 * virtual space of at least 760×410 and stores it in fields that m_88315_ and card reuse. Drawing
 * and both pointer handlers use the same scale factor, so the buttons line up with what is drawn.
 * Either button calls choose, which writes the config value, saves it, notifies WelcomeClient and
 * then passes null to m_91152_.
 */
package dev.axiom.industrial.client;

import dev.axiom.industrial.Texts;
import dev.axiom.industrial.client.effects.AssemblyInspectionKey;
import dev.axiom.industrial.effects.EffectsClientConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public final class ModelPreferenceScreen extends Screen {
    private static final ResourceLocation BLOCKS = new ResourceLocation("axiom", "textures/gui/model_choice/blocks.png");
    private static final ResourceLocation MODELS = new ResourceLocation("axiom", "textures/gui/model_choice/models.png");
    private int x, y, w, h, cardWidth, cardY, imageHeight;
    private float scale = 1.0F;
    public float displayScale() { return scale; }

    public ModelPreferenceScreen() {
        super(Texts.c("ui.axiom.models.title"));
    }

    @Override
    protected void m_7856_() {
        // Never above 1, so large windows draw at natural size; a 380×205 window gives min(0.5,
        // 0.5) = 0.5.
        scale = Math.min(1.0F, Math.min(this.f_96543_ / 760.0F, this.f_96544_ / 410.0F));
        // Virtual size is the window divided by scale; in the example vw = 760, so the 740-wide
        // panel gets x = 10.
        int vw = (int)(this.f_96543_ / scale), vh = (int)(this.f_96544_ / scale);
        w = 740;
        h = 390;
        x = (vw - w) / 2;
        y = (vh - h) / 2;
        // Leaves 12 px left, right and between the cards: (740 - 36) / 2 = 352.
        cardWidth = (w - 36) / 2;
        cardY = y + 68;
        // Height fits a 16:9 image in the card, but is capped by the space left under the header
        // and kept at least 36; here min(344*9/16 = 193, max(36, 204)) = 193.
        imageHeight = Math.min((cardWidth - 8) * 9 / 16, Math.max(36, h - 186));
        // Buttons sit 12 px below the card's 22 px header plus image area.
        int buttonY = cardY + 22 + imageHeight + 12;
        m_142416_(Button.m_253074_(Texts.c("ui.axiom.models.keep_blocks"), button -> choose(false))
                .m_252987_(x + 12, buttonY, cardWidth, 24).m_253136_());
        m_142416_(Button.m_253074_(Texts.c("ui.axiom.models.enable"), button -> choose(true))
                .m_252987_(x + 24 + cardWidth, buttonY, cardWidth, 24).m_253136_());
    }

    public void choose(boolean enabled) {
        EffectsClientConfig.ASSEMBLED_MODELS.set(enabled);
        // Saved before WelcomeClient is told and the screen is replaced, so the choice persists
        // even if those steps open something else.
        EffectsClientConfig.SPEC.save();
        WelcomeClient.modelsChosen();
        this.f_96541_.m_91152_(null);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float dt) {
        this.m_280273_(g);
        // Push/pop confines the scale to this frame; widgets get mouse coordinates divided by
        // scale because they were placed in virtual space.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF3C5967);
        g.m_280509_(x, y, x + w, y + h, 0xFF0B1721);
        g.m_280509_(x, y, x + w, y + 3, 0xFF67E5C6);
        g.m_280653_(this.f_96547_, this.f_96539_, x + w / 2, y + 15, 0xFFE6F0F2);
        g.m_280653_(this.f_96547_, Texts.c("ui.axiom.models.experimental"), x + w / 2, y + 33, 0xFFEFC88D);
        card(g, x + 12, BLOCKS, "ui.axiom.models.blocks");
        card(g, x + 24 + cardWidth, MODELS, "ui.axiom.models.detailed");
        // Starts 9 px below the buttons' bottom edge (12 + 24 = 36, text at +45).
        int textY = cardY + 22 + imageHeight + 45;
        for (FormattedCharSequence line : this.f_96547_.m_92923_(Texts.c("ui.axiom.models.description"), w - 32)) {
            g.m_280649_(this.f_96547_, line, x + 16, textY, 0xFFAAC0CE, false);
            textY += 11;
        }
        g.m_280653_(this.f_96547_, Texts.c("ui.axiom.models.shortcut", AssemblyInspectionKey.INSPECT.m_90863_()), x + w / 2, y + h - 20, 0xFF67E5C6);
        super.m_88315_(g, (int)(mx / scale), (int)(my / scale), dt);
        g.m_280168_().m_85849_();
    }

    private void card(GuiGraphics g, int left, ResourceLocation texture, String label) {
        g.m_280509_(left, cardY, left + cardWidth, cardY + 22 + imageHeight + 4, 0xFF213847);
        g.m_280653_(this.f_96547_, Texts.c(label), left + cardWidth / 2, cardY + 5, 0xFFE6F0F2);
        // Fits 16:9 into both the card width minus 8 and imageHeight; with 352 and 193 this gives
        // iw = min(344, 343) = 343, ih = 192, centred horizontally.
        int iw = Math.min(cardWidth - 8, imageHeight * 16 / 9), ih = iw * 9 / 16;
        g.m_280411_(texture, left + (cardWidth - iw) / 2, cardY + 22, iw, ih, 0.0F, 0.0F, 1440, 810, 1440, 810);
    }

    /**
     * Pointer input is divided by scale to match the scaled drawing.
     */
    @Override public boolean m_6375_(double x, double y, int b) { return super.m_6375_(x / scale, y / scale, b); }
    @Override public boolean m_6348_(double x, double y, int b) { return super.m_6348_(x / scale, y / scale, b); }
    @Override public boolean m_6913_() { return false; }
    @Override public boolean m_7043_() { return true; }
}
