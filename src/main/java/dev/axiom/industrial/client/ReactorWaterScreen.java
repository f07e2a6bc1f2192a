/*
 * Shows a scrollable, read-only guide to the reactor's water supply. Each frame it draws a status
 * line and a four-step chain of icons from source to intake, then wraps explanatory paragraphs
 * built from the machine's position and facing into a clipped area. The frame also measures the
 * text height, and that measurement bounds the scroll offset that the wheel handler changes. One
 * button opens the guide article, and another returns to the screen this one was opened from.
 */
package dev.axiom.industrial.client;

import dev.axiom.industrial.CoolingNetwork;
import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.MachineMenu;
import dev.axiom.industrial.ReactorWater;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The scroll offset is kept between 0 and maximumScroll, which is recomputed on every frame from
 * the measured paragraph height.
 */
public final class ReactorWaterScreen extends Screen {
    private final Screen parent;
    private final MachineMenu menu;
    private int scroll;
    private int maximumScroll;

    public ReactorWaterScreen(Screen parent, MachineMenu menu) {
        super(Component.m_237115_("reactor.axiom.water.title"));
        this.parent = parent; this.menu = menu;
    }

    @Override protected void m_7856_() {
        // Two equal buttons sit either side of the centre with an 8 px gap between them. For
        // example, a width of 400 gives min(230, 184) = 184.
        int buttonWidth = Math.min(230, (f_96543_ - 32) / 2);
        m_142416_(Button.m_253074_(Component.m_237115_("reactor.axiom.water.pump_guide"), button -> {
            // The guide gets this screen as its parent, and the article is shown before its tab is
            // selected.
            GuideScreen guide = new GuideScreen(this);
            guide.showArticle("fluid_pump");
            guide.selectArticleTab(1);
            f_96541_.m_91152_(guide);
        }).m_252987_(f_96543_ / 2 - buttonWidth - 4, f_96544_ - 28, buttonWidth, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), button -> m_7379_())
            .m_252987_(f_96543_ / 2 + 4, f_96544_ - 28, buttonWidth, 20).m_253136_());
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // The panel is at most 560 px wide and is centred, keeping at least 12 px of margin on
        // each side.
        int panelWidth = Math.min(560, f_96543_ - 24); int left = (f_96543_ - panelWidth) / 2;
        graphics.m_280509_(left - 8, 6, left + panelWidth + 8, f_96544_ - 6, -16051686);
        graphics.m_280509_(left - 8, 6, left + panelWidth + 8, 8, -11761250);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 13, -8137232);
        graphics.m_280653_(f_96547_, Component.m_237110_("reactor.axiom.water.status", menu.value(11) * 10, ReactorWater.START_RESERVE), f_96543_ / 2, 28, -2364945);
        // The route is derived from the block position and its FACING, so it follows the machine
        // as placed.
        ReactorWater.Route route = ReactorWater.route(menu.machine.m_58899_(), menu.machine.m_58900_().m_61143_(MachineBlock.FACING));
        String[] keys = {"source", "pump", "pipe", "intake"};
        ItemStack[] icons = {new ItemStack(Items.f_42447_), MachineEntity.stack("fluid_pump", 1),
            MachineEntity.stack("fluid_pipe", 1), MachineEntity.stack("coolant_manifold", 1)};
        // The panel is split into four equal columns. With a 560 px panel, step is 140, and the
        // first icon is centred at left + 70.
        int step = panelWidth / 4;
        for (int i = 0; i < 4; i++) {
            int cx = left + step * i + step / 2;
            graphics.m_280509_(cx - step / 2 + 3, 48, cx + step / 2 - 3, 93, -15191233);
            graphics.m_280480_(icons[i], cx - 8, 52);
            graphics.m_280653_(f_96547_, Component.m_237115_("reactor.axiom.water.node." + keys[i]), cx, 77, -4989462);
            // An arrow is drawn only after the first three nodes, because the intake ends the
            // chain.
            if (i < 3) graphics.m_280056_(f_96547_, "→", cx + step / 2 - 4, 58, -9379910, false);
        }
        graphics.m_280588_(left, 102, left + panelWidth, f_96544_ - 38);
        // Text starts at the top of the clipped region and is shifted up by the current scroll.
        int y = 104 - scroll;
        List<Component> paragraphs = List.of(Component.m_237115_("reactor.axiom.water.requirement"),
            Component.m_237110_("reactor.axiom.water.intake", CoolingNetwork.coordinates(route.intake())),
            Component.m_237110_("reactor.axiom.water.route", route.pipeRange(), CoolingNetwork.coordinates(route.pump()), CoolingNetwork.coordinates(route.source())),
            Component.m_237110_("reactor.axiom.water.pump", MachineEntity.stack("fluid_pump", 1).m_41786_(), MachineEntity.stack("engineering_wrench", 1).m_41786_()),
            Component.m_237115_("reactor.axiom.water.source"),
            Component.m_237110_("reactor.axiom.water.bucket", CoolingNetwork.coordinates(menu.machine.m_58899_())),
            Component.m_237115_("reactor.axiom.water.recipe"),
            Component.m_237115_("reactor.axiom.water.safety"));
        for (Component paragraph : paragraphs) {
            for (FormattedCharSequence line : f_96547_.m_92923_(paragraph, panelWidth - 16)) {
                graphics.m_280649_(f_96547_, line, left + 8, y, -2562323, false); y += 11;
            }
            // There is an extra 9 px gap between paragraphs on top of the 11 px line height.
            y += 9;
        }
        graphics.m_280618_();
        // y + scroll is the unscrolled bottom of the text. The amount by which it passes the
        // visible bottom becomes the scroll limit, and the current scroll is pulled back if the
        // window grew. For example, a text bottom of 400 with a height of 300 gives a limit of 400
        // − 262 = 138.
        maximumScroll = Math.max(0, y + scroll - (f_96544_ - 38)); scroll = Math.min(scroll, maximumScroll);
        if (maximumScroll > 0) graphics.m_280056_(f_96547_, "↕", left + panelWidth - 8, 104, -8137232, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
        // Each wheel notch moves 24 px, and positive deltas scroll toward the top. The result is
        // clamped to 0..maximumScroll, and the event is always reported as handled.
        scroll = Math.max(0, Math.min(maximumScroll, scroll - (int) (scrollDelta * 24)));
        return true;
    }

    /**
     * Closing returns to the parent screen rather than leaving the GUI.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
    @Override public boolean m_7043_() { return false; }
}
