/*
 * Drives a three-kind timing or puzzle exercise whose whole state comes from numbered menu values.
 * Value 128 picks the kind, 129 the state, 137 a cooldown, and the rest carry per-kind data. Setup
 * fits a fixed 460×290 canvas to the window and builds that kind's buttons, each of which sends an
 * id back through the menu. Each frame shows or enables those buttons from the state, plays
 * feedback when the state changes, and draws the matching view. A per-tick check closes the screen
 * when the menu is no longer the player's open one, and rebuilds the buttons when the kind
 * changes.
 */
package dev.axiom.industrial.client;

import dev.axiom.industrial.MachineMenu;
import dev.axiom.industrial.Texts;
import dev.axiom.industrial.engineering.StationExercises;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class StationExerciseScreen extends Screen {
    private final Screen parent;
    private final MachineMenu menu;
    private final List<Button> controls = new ArrayList<>();
    private Button start;
    private int left;
    private int top;
    /**
     * lastState starts at -1, so the first frame always records the state, and feedback plays only
     * when the state changes.
     */
    private int lastState = -1;
    private int builtKind = -1;
    private float scale = 1f;

    public StationExerciseScreen(Screen parent, MachineMenu menu) {
        super(Texts.c("ui.axiom.activity.open"));
        this.parent = parent;
        this.menu = menu;
    }

    private String family() {
        return switch (menu.value(128)) {
            case 1 -> "biology";
            case 2 -> "electrical";
            default -> "mechanical";
        };
    }

    /**
     * Positions are given in canvas units relative to the panel. A click is sent only while this
     * menu is still the player's open container, so presses on a stale screen are dropped.
     */
    private Button button(int x, int y, int width, String label, int id) {
        return m_142416_(UiFeedback.button(left + x, top + y, width, 22, Component.m_237113_(label), button -> {
            if (f_96541_.f_91072_ != null && f_96541_.f_91074_ != null
                && f_96541_.f_91074_.f_36096_ == menu) {
                f_96541_.f_91072_.m_105208_(menu.f_38840_, id);
            }
        }));
    }

    @Override
    protected void m_7856_() {
        // Shrink the fixed 460x290 panel (plus margin) to fit small windows.
        scale = Math.min(1f, Math.min(f_96543_ / 472f, f_96544_ / 302f));
        // The window is converted to canvas units before centring. For example, 400×300 gives a
        // scale of about 0.847 and a canvas of 472×354, so left = 6 and top = 32.
        left = ((int) (f_96543_ / scale) - 460) / 2;
        top = ((int) (f_96544_ / scale) - 290) / 2;
        // Setup runs again when the kind changes, so the list is reset. The start and back buttons
        // are not kept in it and stay visible in every state.
        controls.clear();
        start = button(18, 221, 282, Texts.t("ui.axiom.activity.start"), StationExercises.START);
        m_142416_(UiFeedback.button(left + 310, top + 221, 132, 22, Texts.c("ui.axiom.back"), button -> m_7379_()));
        int kind = menu.value(128);
        builtKind = kind;
        if (kind == 0) controls.add(button(126, 169, 208, Texts.t("ui.axiom.activity.mechanical.stop"), StationExercises.STOP));
        else if (kind == 1) {
            for (int i = 0; i < 4; i++) controls.add(button(42 + i * 98, 169, 82, Integer.toString(i + 1), StationExercises.REAGENT + i));
        } else {
            for (int i = 0; i < 3; i++) {
                // Each of the three dials gets a pair of ids: DIAL + 2i lowers it and DIAL + 2i +
                // 1 raises it.
                controls.add(button(65 + i * 116, 136, 25, "−", StationExercises.DIAL + i * 2));
                controls.add(button(125 + i * 116, 136, 25, "+", StationExercises.DIAL + i * 2 + 1));
            }
            controls.add(button(126, 172, 208, Texts.t("ui.axiom.activity.submit"), StationExercises.CHECK));
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int x, int y, float partial) {
        m_280273_(g);
        // The panel and its widgets are all drawn at the fitted scale.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1f);
        int state = menu.value(129);
        int kind = menu.value(128);
        // Exercise controls appear only while the state is 1. Start is enabled only when no
        // exercise is running and the cooldown is 0.
        for (Button control : controls) control.f_93624_ = state == 1;
        start.f_93623_ = state != 1 && menu.value(137) == 0;
        if (lastState != state) {
            if (state == 2) UiFeedback.confirm();
            else if (state == 3) UiFeedback.retry();
            lastState = state;
        }

        g.m_280509_(left, top, left + 460, top + 290, -15721177);
        g.m_280509_(left, top, left + 460, top + 3, state == 2 ? -6822238 : -9841199);
        text(g, Texts.t("ui.axiom.activity." + family() + ".title"), 18, 18, -4591383);
        g.m_280554_(f_96547_, Texts.c("ui.axiom.activity." + family() + ".help"), left + 18, top + 40, 424, -3943203);

        if (state == 1) {
            if (kind == 0) {
                g.m_280509_(left + 40, top + 105, left + 420, top + 126, -14403773);
                int target = menu.value(131);
                // The bar spans 380 px for values 0 to 100, and the target band covers ±15 around
                // value 131. For example, a target of 50 fills offsets 133 to 247.
                g.m_280509_(left + 40 + (target - 15) * 380 / 100, top + 105, left + 40 + (target + 15) * 380 / 100,
                    top + 126, -13009834);
                int cursor = left + 40 + menu.value(132) * 380 / 100;
                g.m_280509_(cursor - 2, top + 98, cursor + 2, top + 133, -1116184);
                text(g, Texts.t("ui.axiom.activity.progress", menu.value(130) + 1, 3), 40, 143, -5257004);
            } else if (kind == 1) {
                int[] colors = {-9646361, -1132439, -4727674, -4090392};
                for (int i = 0; i < 4; i++) {
                    // Each pad's colour index is packed as two bits per pad.
                    int n = menu.value(133) >> 2 * i & 3;
                    int px = left + 42 + i * 98;
                    g.m_280509_(px, top + 104, px + 82, top + 143, colors[n]);
                    g.m_280137_(f_96547_, Integer.toString(n + 1), px + 41, top + 118, -15261398);
                    // A progress bar appears under each pad whose index is below value 130.
                    if (i < menu.value(130)) g.m_280509_(px, top + 146, px + 82, top + 149, -6099024);
                }
            } else {
                // The target is shown next to the current sum of the three dial values.
                text(g, Texts.t("ui.axiom.activity.target", menu.value(131),
                    menu.value(134) + menu.value(135) + menu.value(136)), 65, 105, -5578801);
                for (int i = 0; i < 3; i++)
                    text(g, Integer.toString(menu.value(134 + i)), 102 + i * 116, 143, -925515);
            }
        } else {
            String key = switch (state) {
                case 2 -> "done"; case 3 -> "error"; case 4 -> "cooldown";
                case 5 -> "need_structure"; default -> "optional";
            };
            g.m_280554_(f_96547_, Texts.c("ui.axiom.activity." + key, menu.value(137)), left + 35, top + 105, 390,
                state == 3 ? -18027 : -4727090);
            if (menu.value(137) > 0)
                text(g, Texts.t("ui.axiom.activity.cooldown", menu.value(137)), 35, 158, -6178619);
        }
        g.m_280554_(f_96547_, Texts.c("ui.axiom.activity.optional"), left + 18, top + 257, 424, -7231050);
        // Widgets receive the mouse position divided by the scale, so their hover states line up
        // with the scaled drawing.
        super.m_88315_(g, (int) (x / scale), (int) (y / scale), partial);
        g.m_280168_().m_85849_();
    }

    private void text(GuiGraphics g, String value, int x, int y, int color) {
        g.m_280056_(f_96547_, value, left + x, top + y, color, false);
    }

    @Override
    public void m_86600_() {
        // The screen closes outright if there is no player, a different menu is open, or the
        // menu's validity check fails for the player.
        if (f_96541_.f_91074_ == null || f_96541_.f_91074_.f_36096_ != menu || !menu.m_6875_(f_96541_.f_91074_)) {
            f_96541_.m_91152_(null);
            return;
        }
        // If the kind no longer matches the one the buttons were built for, the widgets are
        // rebuilt.
        if (builtKind != menu.value(128)) { m_169413_(); m_7856_(); }
    }

    // Mouse input is mapped back into the scaled canvas coordinates.
    @Override
    public boolean m_6375_(double x, double y, int button) {
        return super.m_6375_(x / scale, y / scale, button);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        return super.m_6348_(x / scale, y / scale, button);
    }

    @Override
    public void m_7379_() {
        // Closing returns to the parent only if this menu is still open; otherwise the screen is
        // dismissed.
        f_96541_.m_91152_(f_96541_.f_91074_ != null && f_96541_.f_91074_.f_36096_ == menu ? parent : null);
    }

    @Override
    public boolean m_7043_() { return false; }
}
