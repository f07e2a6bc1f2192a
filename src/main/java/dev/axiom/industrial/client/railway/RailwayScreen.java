/*
 * Shows the train menu as a 176 by 284 pixel panel, shrunk uniformly when the window cannot fit
 * it. m_7856_ lays out widgets against an enlarged virtual screen size. The render override
 * applies the same factor to the pose stack, and the mouse overrides divide incoming coordinates
 * by it, so drawing and hit-testing agree. Each button forwards an action number to the server as
 * a menu button click. The train kind picks which buttons exist and which labels and gauges the
 * background and label passes draw.
 */
package dev.axiom.industrial.client.railway;

import dev.axiom.industrial.Texts;
import dev.axiom.industrial.railway.RailwayKind;
import dev.axiom.industrial.railway.RailwayMenu;
import dev.axiom.industrial.railway.TrainEntity;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class RailwayScreen extends AbstractContainerScreen<RailwayMenu> {
    /**
     * Never above 1; recomputed on every m_7856_ call and read by rendering and every mouse
     * handler.
     */
    private float scale = 1F;

    public RailwayScreen(RailwayMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 284;
        // Puts the inventory title 11 pixels above the row given by the menu's inventoryY.
        this.f_97731_ = menu.inventoryY - 11;
    }

    @Override
    protected void m_7856_() {
        // Lay out against a virtual screen size so the panel shrinks on small windows.
        int actualWidth = this.f_96543_;
        int actualHeight = this.f_96544_;
        // 188 and 296 are the panel size plus 12 pixels of margin. Example: a 150 by 400 window
        // gives min(1, 0.798, 1.35) = 0.798, so the virtual size becomes 188 by 501, and the
        // superclass centres the panel at left offset (188 - 176) / 2 = 6.
        scale = Math.min(1F, Math.min(f_96543_ / 188F, f_96544_ / 296F));
        this.f_96543_ = (int) (f_96543_ / scale);
        this.f_96544_ = (int) (f_96544_ / scale);
        super.m_7856_();
        // The real size is restored once the superclass has placed the panel, so anything reading
        // width and height afterwards sees the actual window.
        this.f_96543_ = actualWidth;
        this.f_96544_ = actualHeight;
        // Locomotive controls: actions 1 and 2 flank the throttle readout drawn at (51, 84), and
        // actions 0 and 3 sit in the row below.
        if (this.f_97732_.train.kind() == RailwayKind.LOCOMOTIVE) {
            button(8, 79, 28, "\u2212", 1);
            button(140, 79, 28, "+", 2);
            button(8, 102, 76, Texts.t("ui.axiom.legacy.fd24c691fcd9"), 0);
            button(92, 102, 76, Texts.t("ui.axiom.legacy.c069aac4ec86"), 3);
        }
        Button routeButton = button(8, 220, 76,
                Texts.t("ui.axiom.legacy.922e3abbfb00"), 4);
        // The route button exists for every kind, so the layout stays fixed, but it accepts clicks
        // only for non-passenger trains.
        routeButton.f_93623_ = this.f_97732_.train.kind() != RailwayKind.PASSENGER;
        button(92, 220, 76, Texts.t("ui.axiom.legacy.c99dc680356c"), 7);
        // Freight reuses the label and action 0 of the locomotive's first lower button; other
        // kinds send action 5 with their own label.
        button(8, 254, 76, this.f_97732_.train.kind() == RailwayKind.FREIGHT
                ? Texts.t("ui.axiom.legacy.fd24c691fcd9")
                : Texts.t("ui.axiom.legacy.af05ad490a13"),
                this.f_97732_.train.kind() == RailwayKind.FREIGHT ? 0 : 5);
        button(92, 254, 76, Texts.t("ui.axiom.legacy.3dfe37be17e1"), 6);
    }

    /**
     * Offsets are relative to the panel's top-left corner, and every button is 18 pixels tall; a
     * click sends action together with the menu's container id.
     */
    private Button button(int x, int y, int width, String label, int action) {
        return this.m_142416_(Button.m_253074_(Component.m_237113_(label), b ->
                this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, action))
                .m_252987_(this.f_97735_ + x, this.f_97736_ + y, width, 18).m_253136_());
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mouseX, int mouseY) {
        TrainEntity train = this.f_97732_.train;
        // A one-pixel border drawn first, then the 176 by 284 body over it, then a 3-pixel strip
        // in the kind's colour.
        g.m_280509_(this.f_97735_ - 1, this.f_97736_ - 1,
                this.f_97735_ + 177, this.f_97736_ + 285, 0xFF3B5967);
        g.m_280509_(this.f_97735_, this.f_97736_,
                this.f_97735_ + 176, this.f_97736_ + 284, 0xFF0B1B25);
        g.m_280509_(this.f_97735_, this.f_97736_,
                this.f_97735_ + 176, this.f_97736_ + 3, train.kind().color);
        for (Slot slot : this.f_97732_.f_38839_) {
            // Each slot gets an 18 by 18 well starting one pixel up and left of the slot position,
            // with a 16 by 16 inner fill.
            int x = this.f_97735_ + slot.f_40220_ - 1;
            int y = this.f_97736_ + slot.f_40221_ - 1;
            g.m_280509_(x, y, x + 18, y + 18, 0xFF426272);
            g.m_280509_(x + 1, y + 1, x + 17, y + 17, 0xFF102935);
        }
        if (train.kind() == RailwayKind.LOCOMOTIVE) {
            g.m_280509_(this.f_97735_ + 38, this.f_97736_ + 62,
                    this.f_97735_ + 168, this.f_97736_ + 70, 0xFF233E4A);
            // A full tank fills all 130 pixels; at half of FUEL_CAPACITY the bar is 65 pixels. The
            // float multiply keeps fractions until the final cast.
            g.m_280509_(this.f_97735_ + 38, this.f_97736_ + 62,
                    this.f_97735_ + 38 + (int) (130F * train.fuel() / TrainEntity.FUEL_CAPACITY),
                    this.f_97736_ + 70, 0xFFB28643);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        TrainEntity train = this.f_97732_.train;
        // The train name is cut to 160 pixels so it stays inside the panel.
        g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(
                train.m_5446_().getString(), 160), 8, 8, 0xFFE2EEF5, false);
        g.m_280056_(this.f_96547_, String.format(Locale.ROOT,
                Texts.t("ui.axiom.legacy.3a6f9e9242eb"), train.speed() * 72F,
                train.trainSize()), 8, 23, 0xFF65DCC0, false);
        // Waiting for a link takes priority over the brake state and switches the line to the
        // orange colour.
        g.m_280056_(this.f_96547_, train.waitingForLink()
                        ? Texts.t("ui.axiom.legacy.fbdf9413e7e8")
                        : train.brake()
                        ? Texts.t("ui.axiom.legacy.8447349f3b57")
                        : Texts.t("ui.axiom.legacy.c3c0e9093481"),
                8, 36, train.waitingForLink() ? 0xFFEF9974 : 0xFFA7BFD0, false);
        if (train.kind() == RailwayKind.LOCOMOTIVE) {
            g.m_280056_(this.f_96547_, Texts.t("ui.axiom.legacy.2099709e6351")
                            + train.fuel(), 38, 49, 0xFFEFC17B, false);
            g.m_280056_(this.f_96547_, Texts.t("ui.axiom.legacy.4ae4e712ab47")
                            + train.throttle() + "%", 51, 84, 0xFFDCE8EF,
                    false);
        } else if (train.kind() == RailwayKind.FREIGHT) {
            g.m_280056_(this.f_96547_, Texts.t("ui.axiom.legacy.acf4584cd237"),
                    8, 51, 0xFFBDD0DB, false);
        } else {
            g.m_280056_(this.f_96547_, Texts.t("ui.axiom.legacy.812ff44cc1db"),
                    8, 63, 0xFFBDD0DB, false);
            g.m_280056_(this.f_96547_, Texts.t("ui.axiom.legacy.e268bf496ebc"),
                    8, 78, 0xFFBDD0DB, false);
            g.m_280056_(this.f_96547_, Texts.t("ui.axiom.legacy.038e234dfc86"),
                    8, 94, 0xFFBDD0DB, false);
        }
        g.m_280614_(this.f_96547_, this.f_169604_, 8, this.f_97731_,
                0xFFA7BFD0, false);
        // Sits at y 241, between the button rows at 220 and 254.
        g.m_280056_(this.f_96547_, train.automation()
                        ? Texts.t("ui.axiom.legacy.880c51ee03f7")
                        : Texts.t("ui.axiom.legacy.4f5a712855df"), 8, 241,
                train.automation() ? 0xFF65DCC0 : 0xFFD3AD76, false);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The background is drawn before scaling so it still covers the whole real window.
        this.m_280273_(g);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1F);
        // Mouse positions are divided by scale so hover and tooltip checks match the scaled
        // widgets.
        super.m_88315_(g, (int) (mouseX / scale), (int) (mouseY / scale), partial);
        this.m_280072_(g, (int) (mouseX / scale), (int) (mouseY / scale));
        g.m_280168_().m_85849_();
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        return super.m_6375_(x / scale, y / scale, button);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        return super.m_6348_(x / scale, y / scale, button);
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        // Drag deltas are divided too, so a drag moves content by the same distance as the pointer
        // on screen.
        return super.m_7979_(x / scale, y / scale, button, dx / scale, dy / scale);
    }
}
