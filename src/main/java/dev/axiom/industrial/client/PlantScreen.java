/*
 * Shows one multiblock plant from PlantLayouts beside a ten-row-per-page bill of materials, drawn
 * either as an isometric view or as a top-down plan of one layer. The selected plant, layer,
 * rotation, page, all-layers flag and plan flag live in fields; buttons change them, and those
 * whose labels depend on them call rebuild, which calls m_169413_ and re-adds every button.
 * Bookmark captures that state for ManualNavigation, and restore clamps it against the plant's
 * bounds. Everything is drawn in a virtual space scaled to fit the window, and pointer input is
 * divided by the same scale. Clicking a bill row that a process recipe outputs opens GuideScreen
 * on that recipe.
 */
package dev.axiom.industrial.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.Content;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.PlantMaterials;
import dev.axiom.industrial.ProcessRecipe;
import dev.axiom.industrial.Texts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/** Isometric/plan multiblock blueprint with bill of materials. */
public final class PlantScreen extends Screen {
    /**
     * W×H is the panel size; LEFT and TOP place the bill list, whose rows are ROW pixels apart.
     */
    private static final int W = 600, H = 380, LEFT = 388, TOP = 86, ROW = 22;

    private final Screen parent;
    /**
     * Copied from the map's values, so plant order follows that map's iteration order; selected
     * indexes this list.
     */
    private final List<PlantLayouts.Plant> plants = new ArrayList<>(PlantLayouts.ALL.values());
    private int selected, layer, rotation, page;
    /**
     * all starts true so every layer is shown; plan switches from the isometric view to a
     * single-layer top-down grid.
     */
    private boolean all = true, plan;

    private record Bookmark(String id, int layer, int rotation, int page,
                            boolean all, boolean plan) implements ManualNavigation.PageState {
        @Override
        public Screen restore(Screen parent) {
            PlantScreen screen = new PlantScreen(parent, id);
            int[] bounds = screen.p().bounds();
            // bounds holds minimum x, y, z then maximum x, y, z; a saved layer of 9 with a y range
            // of 0..6 becomes 6.
            screen.layer = Math.max(bounds[1], Math.min(bounds[4], layer));
            // floorMod keeps the index in 0..3 even for negative input, e.g. -1 becomes 3.
            screen.rotation = Math.floorMod(rotation, 4);
            // The last page is (size - 1) / 10, e.g. 23 entries give 2; an empty bill gives (-1) /
            // 10 = 0 in Java.
            screen.page = Math.max(0, Math.min((screen.p().bill().size() - 1) / 10, page));
            screen.all = all;
            screen.plan = plan;
            return screen;
        }
    }
    Screen manualParent() { return parent; }
    ManualNavigation.PageState bookmark() { return new Bookmark(p().id(), layer, rotation, page, all, plan); }

    public PlantScreen(Screen parent, String id) {
        super(Component.m_237113_(Texts.t("ui.axiom.legacy.b15a90ca98cf")));
        this.parent = parent;
        // Ids may carry an "axiom:" prefix, which is stripped before comparing; with no match
        // selected stays 0, and with duplicates the last match wins.
        for (int i = 0; i < plants.size(); i++) if (plants.get(i).id().equals(id.replace("axiom:", ""))) selected = i;
        // The view starts at the top layer.
        layer = p().bounds()[4];
    }

    private PlantLayouts.Plant p() { return plants.get(selected); }
    private float scale = 1f;
    private int left, top;

    @Override
    protected void m_7856_() {
        // Fits a 612×392 box, the panel plus a 6 px margin on each side.
        scale = Math.min(1f, Math.min(f_96543_ / (float) 612, f_96544_ / (float) 392));
        left = ((int)(f_96543_ / scale) - W) / 2;
        top = ((int)(f_96544_ / scale) - H) / 2;
        rebuild();
        ManualNavigation.remember(this);
    }

    private void button(int x, int y, int w, String label, Runnable run) {
        m_142416_(Button.m_253074_(Component.m_237113_(label), button -> run.run())
                .m_252987_(left + x, top + y, w, 18).m_253136_());
    }

    /**
     * Wraps in both directions; resets layer to the new plant's top and the page to 0, but keeps
     * rotation, all and plan.
     */
    private void change(int d) {
        selected = Math.floorMod(selected + d, plants.size());
        layer = p().bounds()[4];
        page = 0;
        rebuild();
    }

    private void rebuild() {
        m_169413_();
        button(10, 30, 28, "‹", () -> change(-1));
        button(342, 30, 28, "›", () -> change(1));
        button(378, 30, 100, plan ? Texts.t("ui.axiom.legacy.9ef46d953a08")
                : Texts.t("ui.axiom.legacy.9ecc664cbea7"), () -> { plan = !plan; rebuild(); });
        button(486, 30, 104, Texts.t("ui.axiom.legacy.d82fb50af133"), () -> ManualNavigation.back(this, parent));
        // No rebuild here or on the page arrows, since their labels stay the same and m_88315_
        // reads rotation and page every frame.
        button(10, 346, 85, Texts.t("ui.axiom.legacy.2d4cea926054"), () -> rotation = (rotation + 1) % 4);
        // Stepping a layer leaves all-layers mode and clamps to the plant's y range.
        button(101, 346, 40, "Y −", () -> { all = false; layer = Math.max(p().bounds()[1], layer - 1); rebuild(); });
        button(147, 346, 40, "Y +", () -> { all = false; layer = Math.min(p().bounds()[4], layer + 1); rebuild(); });
        button(193, 346, 95, all ? Texts.t("ui.axiom.legacy.3e759bcefa8b") : Texts.t("ui.axiom.legacy.e3e6e19cbde1") + layer, () -> { all = !all; rebuild(); });
        // Pin or clear this blueprint for survival building; pinning closes the screen.
        button(18, 314, 342, Texts.t(SurvivalBlueprint.selectedId().equals(p().id())
                ? "ui.axiom.blueprint.clear" : "ui.axiom.blueprint.pin"), () -> {
            if (SurvivalBlueprint.selectedId().equals(p().id())) SurvivalBlueprint.clear();
            else if (SurvivalBlueprint.pin(p().id(), layer, all)) {
                ManualNavigation.remember(this);
                f_96541_.f_91074_.m_6915_();
                f_96541_.m_91152_(null);
                return;
            }
            rebuild();
        });
        if (p().id().equals("reactor_controller"))
            button(294, 346, 76, Texts.t("ui.axiom.legacy.099ae62f9944"), () -> {
                // The chapter is found by its translated title; if none matches, the guide opens
                // without selectChapter being called.
                GuideScreen guide = new GuideScreen(this, null, Axiom.difficulty().ordinal());
                for (int i = 0; i < GuideChapters.ALL.size(); i++)
                    if (GuideChapters.ALL.get(i).title().equals(Texts.t("ui.axiom.legacy.ee0dd89a1ace"))) {
                        guide.selectChapter(i);
                        break;
                    }
                f_96541_.m_91152_(guide);
            });
        button(381, 346, 40, "‹", () -> page = Math.max(0, page - 1));
        // Same last-page formula as Bookmark.restore.
        button(550, 346, 40, "›", () -> page = Math.min((p().bill().size() - 1) / 10, page + 1));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float delta) {
        m_280273_(g);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280509_(left, top, left + W, top + H, 0xFF0B121A);
        g.m_280509_(left, top, left + W, top + 3, 0xFF52E2C3);
        text(g, Texts.t("ui.axiom.legacy.a04407681661"), 10, 10, 0xFF52E2C3);
        text(g, f_96547_.m_92834_(GuideScreen.itemName(p().id()).getString(), 292), 44, 35, 0xFFE0EBF0);

        g.m_280509_(left + 8, top + 57, left + 372, top + 337, 0xFF101F2A);
        g.m_280509_(left + 378, top + 57, left + 592, top + 337, 0xFF13232E);
        int[] b = p().bounds();
        text(g, (b[3] - b[0] + 1) + " × " + (b[4] - b[1] + 1) + " × " + (b[5] - b[2] + 1)
                + " / " + p().count() + Texts.t("ui.axiom.legacy.db3056bc96a3"), 18, 65, 0xFF77BFF6);
        text(g, plan ? Texts.t("ui.axiom.legacy.2a54eb4abb21")
                : Texts.t("ui.axiom.legacy.a6e4e602a3a2"), 18, 81, 0xFF90A5B5);

        List<Component> hover = null;
        // Air survives only in plan view of a single layer; plan shows exactly the chosen layer,
        // the isometric view shows it and everything below. Sorting by rx + rz + y orders cells
        // back to front for drawIso.
        var cells = p().cells().stream()
                .filter(cell -> (!cell.id().equals("air") || plan && !all)
                        && (all || (plan ? cell.y() == layer : cell.y() <= layer)))
                .sorted(Comparator.comparingInt(cell -> rx(cell) + rz(cell) + cell.y())).toList();
        if (plan) {
            // Cell size fits a 320×215 area, capped at 15; a plant 25 wide and 10 deep gives
            // min(15, 12, 21) = 12.
            int unit = Math.min(15, Math.min(320 / (b[3] - b[0] + 1), 215 / (b[5] - b[2] + 1)));
            for (var c : cells) {
                int x = left + 26 + (c.x() - b[0]) * unit, z = top + 105 + (c.z() - b[2]) * unit;
                // Air is drawn as a 1 px dot in the cell centre.
                if (c.id().equals("air")) g.m_280509_(x + unit / 2, z + unit / 2, x + unit / 2 + 1, z + unit / 2 + 1, 0xFF6A8090);
                else g.m_280509_(x, z, x + unit - 1, z + unit - 1, color(c.id()));
                // Compared in virtual coordinates, since the grid was placed in the scaled space.
                if (mouseX / scale >= x && mouseX / scale < x + unit && mouseY / scale >= z && mouseY / scale < z + unit)
                    hover = c.id().equals("air") && PlantLayouts.allowsServiceBlocks(p().id())
                            ? List.of(Component.m_237113_(Texts.t("ui.axiom.legacy.5d8e2ae538c1")),
                            Component.m_237113_(Texts.t("ui.axiom.legacy.9313c6f1c146")),
                            Component.m_237113_(Texts.t("ui.axiom.legacy.b3630fc22cbd")),
                            Component.m_237113_("X " + c.x() + " / Y " + c.y() + " / Z " + c.z()))
                            : List.of(c.id().equals("air")
                            ? Component.m_237113_(Texts.t("ui.axiom.legacy.cfd8a5fc043b")) : GuideScreen.itemName(c.id()),
                            Component.m_237113_("X " + c.x() + " / Y " + c.y() + " / Z " + c.z()));
            }
        } else drawIso(g, cells, b);
        text(g, Texts.t("ui.axiom.legacy.1d3bacd59abe") + (page + 1) + " / " + ((p().bill().size() + 9) / 10), 388, 66, 0xFF52E2C3);
        // m_6375_ builds the same list to map a clicked row, so both depend on the bill map
        // iterating in the same order.
        var bill = new ArrayList<>(p().bill().entrySet());
        for (int i = page * 10; i < Math.min(bill.size(), page * 10 + 10); i++) {
            var e = bill.get(i); int y = TOP + (i - page * 10) * ROW;
            g.m_280509_(left + LEFT, top + y, left + 395, top + y + 7, color(e.getKey()));
            text(g, f_96547_.m_92834_(GuideScreen.itemName(e.getKey()).getString(), 148), 400, y, 0xFFE0EBF0);
            text(g, "×" + e.getValue(), 554, y, 0xFFFFBC68);
            // The hover band is 18 px of each 22 px row.
            if (mouseX / scale >= left + LEFT && mouseX / scale < left + 590 && mouseY / scale >= top + y && mouseY / scale < top + y + 18) {
                int have = 0;
                // Adds the counts of every inventory slot that PlantMaterials.matchesItem accepts;
                // with no player, have stays 0.
                if (f_96541_.f_91074_ != null) for (int slot = 0; slot < f_96541_.f_91074_.m_150109_().m_6643_(); slot++) {
                    ItemStack s = f_96541_.f_91074_.m_150109_().m_8020_(slot);
                    if (PlantMaterials.matchesItem(e.getKey(), s)) have += s.m_41613_();
                }
                hover = new ArrayList<>(List.of(GuideScreen.itemName(e.getKey()),
                        Component.m_237113_(Texts.t("ui.axiom.legacy.250c4f978591") + e.getValue()
                                + Texts.t("ui.axiom.legacy.6897cf58ba5c") + have),
                        Component.m_237113_(Texts.t("ui.axiom.legacy.d1dde3928abb") + Math.max(0, e.getValue() - have)),
                        Component.m_237113_(Texts.t("ui.axiom.legacy.ea29418a3ae4"))));
                if (PlantMaterials.acceptsCopperVariants(e.getKey()))
                    hover.add(Component.m_237115_("ui.axiom.blueprint.copper_variants"));
            }
        }
        text(g, Texts.t("ui.axiom.legacy.7cb2a70358a1"), 388, 312, 0xFF90A5B5);
        text(g, PlantLayouts.allowsServiceBlocks(p().id())
                ? Texts.t("ui.axiom.legacy.779451fbfbf3")
                : Texts.t("ui.axiom.legacy.8d22333cd057"), 388, 325, 0xFF90A5B5);
        text(g, Texts.t("ui.axiom.legacy.8657125545eb"), 10, 368, 0xFF90A5B5);
        // Widgets are drawn first so the tooltip lands on top of them.
        super.m_88315_(g, (int)(mouseX / scale), (int)(mouseY / scale), delta);
        if (hover != null) g.m_280666_(f_96547_, hover, (int)(mouseX / scale), (int)(mouseY / scale));
        g.m_280168_().m_85849_();
    }

    /**
     * Rotates the isometric view in 90 degree steps about the Y axis; rx and rz must use the same
     * rotation so sorting and drawing agree.
     */
    private int rx(PlantLayouts.Cell c) { return switch (rotation) { case 1 -> -c.z(); case 2 -> -c.x(); case 3 -> c.z(); default -> c.x(); }; }
    /**
     * At rotation 1 a cell at x 2, z 5 maps to rx -5, rz 2.
     */
    private int rz(PlantLayouts.Cell c) { return switch (rotation) { case 1 -> c.x(); case 2 -> -c.z(); case 3 -> -c.x(); default -> c.z(); }; }

    // Cells arrive sorted back to front, so later quads paint over earlier ones.
    private void drawIso(GuiGraphics g, List<PlantLayouts.Cell> cells, int[] bounds) {
        // Returning here keeps the extents below from staying at ±MAX_VALUE and breaking the
        // scale.
        if (cells.isEmpty()) return;
        double minX = Double.MAX_VALUE, maxX = -minX, minY = minX, maxY = -minX;
        for (var c : cells) {
            // Screen x is rx - rz and screen y is (rx + rz) / 2 - y in cell units; the ±1 padding
            // covers each cube's own extent.
            double x = rx(c) - rz(c), y = (rx(c) + rz(c)) * 0.5 - c.y();
            minX = Math.min(minX, x - 1); maxX = Math.max(maxX, x + 1);
            minY = Math.min(minY, y - 1); maxY = Math.max(maxY, y + 1);
        }
        // One unit fits the projected extent into 330×200; a span of 22 by 16 gives min(15, 12.5)
        // = 12.5.
        float unit = (float)Math.min(330 / (maxX - minX), 200 / (maxY - minY));
        // Centres the projected extent on left + 190, top + 199.
        float ox = (float)(left + 190 - (minX + maxX) * unit / 2);
        float oy = (float)(top + 199 - (minY + maxY) * unit / 2);
        // Depth testing and culling are off so paint order alone decides overlap; both are turned
        // back on after upload.
        g.m_280262_(); RenderSystem.setShader(GameRenderer::m_172811_); RenderSystem.disableDepthTest(); RenderSystem.disableCull();
        BufferBuilder b = Tesselator.m_85913_().m_85915_(); b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        for (var c : cells) {
            float x = ox + (rx(c) - rz(c)) * unit, y = oy + ((rx(c) + rz(c)) * 0.5F - c.y()) * unit;
            int col = color(c.id());
            // Three quads per cell: top brightened by 1.15, left darkened to 0.8, right to 0.55.
            face(b,m,col,1.15F,x,y-unit,x+unit,y-unit/2,x,y,x-unit,y-unit/2);
            face(b,m,col,.8F,x-unit,y-unit/2,x,y,x,y+unit,x-unit,y+unit/2);
            face(b,m,col,.55F,x,y,x+unit,y-unit/2,x+unit,y+unit/2,x,y+unit);
        }
        BufferUploader.m_231202_(b.m_231175_()); RenderSystem.enableCull(); RenderSystem.enableDepthTest();
    }
    private static void face(BufferBuilder b, Matrix4f m, int col, float shade, float... xy) {
        // Each channel is scaled and clamped to 255; red 144 × 1.15 = 165.6 becomes 165.
        int r = Math.min(255, (int)(((col >> 16) & 255) * shade)), g = Math.min(255, (int)(((col >> 8) & 255) * shade)), blue = Math.min(255, (int)((col & 255) * shade));
        for (int i = 0; i < xy.length; i += 2) b.m_252986_(m, xy[i], xy[i+1], 0).m_6122_(r,g,blue,255).m_5752_();
    }

    /**
     * The first matching substring wins, so an id containing both "glass" and "frame" gets the
     * glass colour.
     */
    private static int color(String id) {
        if (id.contains("glass")) return 0xFF4AABBB;
        if (id.contains("bio") || id.contains("culture")) return 0xFF69BE72;
        if (id.contains("magnet") || id.contains("detector")) return 0xFF9E88DB;
        if (id.contains("fuel")) return 0xFFEAB95D;
        if (id.contains("duct") || id.contains("heat")) return 0xFFDF8E56;
        if (id.contains("frame") || id.contains("grating")) return 0xFF566B80;
        return 0xFF90A5AD;
    }

    /**
     * Positions are relative to the panel's top-left corner in virtual space.
     */
    private void text(GuiGraphics g, String s, int x, int y, int col) { g.m_280056_(f_96547_, s, left + x, top + y, col, false); }

    @Override public boolean m_6375_(double x, double y, int b) {
        // Converts to panel-relative virtual coordinates so the constants match the layout.
        double mx = x / scale - left, my = y / scale - top;
        if (b == 0 && mx >= LEFT && mx < 590 && my >= TOP && my < TOP + 10 * ROW) {
            // Uses the full 22 px row pitch; a point 50 px below TOP on page 1 is row 2, entry 12.
            int i = page * 10 + (int)((my - TOP) / ROW);
            var bill = new ArrayList<>(p().bill().entrySet());
            if (i < bill.size()) {
                // The bill key is normalised through PlantLayouts.key before comparing with recipe
                // outputs, and the first matching recipe is used.
                String id = PlantLayouts.key(bill.get(i).getKey()).toString();
                Optional<ProcessRecipe> recipe = Content.PROCESSES.stream().filter(r -> r.output().equals(id)).findFirst();
                if (recipe.isPresent()) {
                    GuideScreen guide = new GuideScreen(this, null, Axiom.difficulty().ordinal());
                    guide.selectRecipe(recipe.get().id());
                    f_96541_.m_91152_(guide);
                    return true;
                }
            }
        }
        // Clicks that do not open a recipe go to the widgets, scaled like the drawing.
        return super.m_6375_(x / scale, y / scale, b);
    }

    @Override
    public boolean m_6348_(double x, double y, int b) { return super.m_6348_(x / scale, y / scale, b); }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_7861_() { ManualNavigation.remember(this); }

    @Override
    public void m_7379_() { ManualNavigation.close(this); }
}
