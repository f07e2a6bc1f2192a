/*
 * A container screen for BatteryMenu that draws a fixed 352×270 panel showing stored energy, a
 * fill bar, a reserve marker and a blocked-or-running line. Below these are two full-width
 * buttons. Button 0 (mode) or 1 (reserve) is passed with the menu's container id through f_91072_.
 * The button labels are rebuilt every tick from the menu's mode and reserve values, so they only
 * change when those values change. All text comes from Texts.t keys.
 */
package dev.axiom.industrial.client;

import dev.axiom.industrial.Texts;
import dev.axiom.industrial.energy.BatteryEntity;
import dev.axiom.industrial.energy.BatteryMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class BatteryScreen extends AbstractContainerScreen<BatteryMenu>
{
    /**
     * Four labels indexed by the menu's mode.
     */
    private final String[] MODES = {Texts.t("ui.axiom.legacy.eca7c7216380"), Texts.t("ui.axiom.legacy.7595dabfe86a"), Texts.t("ui.axiom.legacy.2d545ef2b243"), Texts.t("ui.axiom.legacy.f9c6952dc130")};
    private Button mode;
    private Button reserve;

    public BatteryScreen(BatteryMenu menu, Inventory inventory, Component title)
    {
        super(menu, inventory, title);
        f_97726_ = 352;
        f_97727_ = 270;
    }

    @Override
    protected void m_7856_()
    {
        super.m_7856_();
        // Both buttons start with empty labels, which are filled on the first m_181908_ call.
        mode = m_142416_(Button.m_253074_(Component.m_237119_(), b -> send(0)).m_252987_(f_97735_ + 16, f_97736_ + 148, 320, 20).m_253136_());
        reserve = m_142416_(Button.m_253074_(Component.m_237119_(), b -> send(1)).m_252987_(f_97735_ + 16, f_97736_ + 174, 320, 20).m_253136_());
    }

    private void send(int id)
    {
        // When f_91072_ is null the press is dropped.
        if (f_96541_.f_91072_ != null) {
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, id);
        }
    }

    @Override
    protected void m_181908_()
    {
        super.m_181908_();
        // The index is clamped to 0–3, so mode 7 shows the last label and -1 the first.
        mode.m_93666_(Component.m_237113_(Texts.t("ui.axiom.legacy.8a991acb3a46") + MODES[Math.max(0, Math.min(3, f_97732_.mode()))]));
        reserve.m_93666_(Component.m_237113_(Texts.t("ui.axiom.legacy.af22365b8d72") + f_97732_.reserve() + "%"));
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mouseX, int mouseY)
    {
        int x = f_97735_;
        int y = f_97736_;
        g.m_280509_(x, y, x + f_97726_, y + f_97727_, 0xFF101B25);
        g.m_280509_(x, y, x + 4, y + f_97727_, 0xFF43D4BB);
        g.m_280056_(f_96547_, Texts.t("ui.axiom.legacy.b579394fb78f"), x + 16, y + 16, 0xFF43D4BB, false);
        g.m_280614_(f_96547_, f_96539_, x + 16, y + 34, 0xFFE5F0F5, false);
        // The 2 000 000 in this label is written out; the bar below divides by BatteryEntity.CAPACITY.
        g.m_280056_(f_96547_, String.format(Locale.ROOT, "%,d / 2 000 000 FE", f_97732_.energy()), x + 16, y + 58, 0xFFFFFFFF, false);
        g.m_280509_(x + 16, y + 78, x + 336, y + 100, 0xFF203341);
        // The inner bar is 318 px wide, and half of CAPACITY fills 159 px. The long product keeps
        // 318 × energy from overflowing, and min stops the bar at full width.
        g.m_280509_(x + 17, y + 79, x + 17 + Math.min(318, (int) (318L * f_97732_.energy() / BatteryEntity.CAPACITY)), y + 99, 0xFF2DA88E);
        // The reserve is not clamped here: 25% puts the marker 79 px into the bar.
        int marker = x + 17 + 318 * f_97732_.reserve() / 100;
        g.m_280509_(marker, y + 76, marker + 1, y + 102, 0xFFFFB54E);
        g.m_280056_(f_96547_, Texts.t("ui.axiom.legacy.2824c3ced5b8"), x + 16, y + 112, 0xFFB5C9D5, false);
        g.m_280056_(f_96547_, f_97732_.blocked() ? Texts.t("ui.axiom.legacy.5f51e6607c16") : Texts.t("ui.axiom.legacy.76d5d43233f8"), x + 16, y + 128, f_97732_.blocked() ? 0xFFFFB54E : 0xFF43D4BB, false);
        g.m_280554_(f_96547_, Component.m_237113_(Texts.t("ui.axiom.legacy.b3952bd51142")), x + 16, y + 208, 320, 0xFFB5C9D5);
        g.m_280056_(f_96547_, Texts.t("ui.axiom.legacy.152d49b9a4e3"), x + 16, y + 252, 0xFF43D4BB, false);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY)
    {
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial)
    {
        // Drawn in this order, so whatever m_280072_ draws ends up on top of the screen.
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partial);
        m_280072_(g, mouseX, mouseY);
    }
}
