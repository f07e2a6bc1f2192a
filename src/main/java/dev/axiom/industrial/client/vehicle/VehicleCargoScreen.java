/*
 * Draws a vehicle's cargo menu as a flat coloured panel with two buttons that send menu actions,
 * and shrinks the whole screen when the window is too small. m_7856_ works out one scale factor
 * and lays out the panel in scaled coordinates. m_88315_ applies that factor to the pose stack,
 * and every mouse handler divides incoming coordinates by it, so clicks and hovers line up with
 * what was drawn.
 */
package dev.axiom.industrial.client.vehicle;

import dev.axiom.industrial.vehicle.VehicleKind;
import dev.axiom.industrial.vehicle.VehicleMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** Vehicle cargo screen, scaled down when the window is too small for the panel. */
public final class VehicleCargoScreen extends AbstractContainerScreen<VehicleMenu> {
    private float scale = 1.0F;

    public VehicleCargoScreen(VehicleMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 176;
        // The panel grows 18 units per cargo row: with 3 rows, f_97727_ is 221 and f_97731_ is 94.
        f_97727_ = menu.rows * 18 + 167;
        f_97731_ = menu.rows * 18 + 40;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The scale is capped at 1, so the panel never enlarges. For example, a 400 by 200 window
        // with 3 rows gives min(388/176, 188/221), which is about 0.85.
        scale = Math.min(1.0F, Math.min((f_96543_ - 12.0F) / f_97726_, (f_96544_ - 12.0F) / f_97727_));
        // Center within the scaled canvas.
        f_97735_ = ((int) (f_96543_ / scale) - f_97726_) / 2;
        // Continuing the example, 400/0.85 truncates to 470, so f_97735_ is (470-176)/2 = 147 and
        // f_97736_ is (235-221)/2 = 7.
        f_97736_ = ((int) (f_96544_ / scale) - f_97727_) / 2;
        // The buttons are added after the origin is set, so they sit 24 units above the panel's
        // bottom edge; action 0 is dock and action 1 is pack.
        m_142416_(Button.m_253074_(Component.m_237115_("button.axiom.vehicle.dock"), b -> send(0))
                .m_252987_(f_97735_ + 8, f_97736_ + f_97727_ - 24, 76, 18).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("button.axiom.vehicle.pack"), b -> send(1))
                .m_252987_(f_97735_ + 92, f_97736_ + f_97727_ - 24, 76, 18).m_253136_());
    }

    private void send(int action) {
        // Nothing is sent if f_96541_ or its f_91072_ is null; otherwise the action index goes out
        // with the menu's f_38840_.
        if (f_96541_ != null && f_96541_.f_91072_ != null) {
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, action);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics g, float delta, int mouseX, int mouseY) {
        int border = -12425867;
        int panel = -15719890;
        int accent = f_97732_.vehicle.kind().color;
        // The fills are layered: a one-unit border, then the panel, then a 3-unit stripe in the
        // kind's colour. Below, each slot gets an 18-unit frame with a 16-unit well inside it.
        g.m_280509_(f_97735_ - 1, f_97736_ - 1, f_97735_ + f_97726_ + 1, f_97736_ + f_97727_ + 1, border);
        g.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, panel);
        g.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + 3, accent);
        for (Slot slot : f_97732_.f_38839_) {
            g.m_280509_(f_97735_ + slot.f_40220_ - 1, f_97736_ + slot.f_40221_ - 1,
                    f_97735_ + slot.f_40220_ + 17, f_97736_ + slot.f_40221_ + 17, -12953496);
            g.m_280509_(f_97735_ + slot.f_40220_, f_97736_ + slot.f_40221_, f_97735_ + slot.f_40220_ + 16, f_97736_ + slot.f_40221_ + 16, -16313315);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        g.m_280056_(f_96547_, f_96547_.m_92834_(f_97732_.vehicle.m_7755_().getString(), 160), 8, 9, -2233102, false);
        g.m_280614_(f_96547_, f_97732_.vehicle.kind() == VehicleKind.TANKER_TRUCK
                        ? Component.m_237110_("hud.axiom.vehicle.liquid", f_97732_.vehicle.liquidAmount())
                        : Component.m_237110_("hud.axiom.vehicle.fuel_health",
                        f_97732_.vehicle.fuel(), (int) f_97732_.vehicle.health()),
                8, 23, -6568235, false);
        g.m_280614_(f_96547_, f_169604_, 8, f_97731_, -6768696, false);
        g.m_280614_(f_96547_, Component.m_237115_(f_97732_.vehicle.dockEnabled()
                        ? "hud.axiom.vehicle.dock_open" : "hud.axiom.vehicle.dock_closed"), 8, f_97727_ - 36,
                f_97732_.vehicle.dockEnabled() ? -17808 : -8790602, false);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float delta) {
        // The background is drawn before the pose is scaled, so it still covers the full window.
        m_280273_(g);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        // Mouse positions are divided by scale to match the unscaled layout that slots and buttons
        // use.
        int virtualMouseX = (int) (mouseX / scale);
        int virtualMouseY = (int) (mouseY / scale);
        super.m_88315_(g, virtualMouseX, virtualMouseY, delta);
        m_280072_(g, virtualMouseX, virtualMouseY);
        g.m_280168_().m_85849_();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return super.m_6375_(mouseX / scale, mouseY / scale, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return super.m_6348_(mouseX / scale, mouseY / scale, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) {
        // Drag deltas are divided as well, so dragged distances match the scaled drawing.
        return super.m_7979_(mouseX / scale, mouseY / scale, button, dx / scale, dy / scale);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return super.m_6050_(mouseX / scale, mouseY / scale, delta);
    }
}
