/*
 * Picker for plant layouts: a paged list on the left, filtered by search text and branch, and a
 * preview, size line and action buttons for the selected layout on the right. rebuild recreates
 * every widget from the fields after each state change. filter must run before rebuild or
 * focusSelection, because both read filtered. Drawing uses a fixed 760×448 layout space scaled by
 * scale, and mouse input is divided by the same factor. Build and Undo send through
 * ConstructionNetwork and then close, and closing saves the query and branch for the next
 * instance.
 */
package dev.axiom.industrial.client;

import static dev.axiom.industrial.Texts.t;

import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.construction.ConstructionNetwork;
import dev.axiom.industrial.construction.CreativeStructureGunItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

public final class ConstructionScreen extends Screen {
    /**
     * Layout size in unscaled units. ROWS is the page size for both the plant list and the branch
     * chooser.
     */
    private static final int W = 760, H = 448, ROWS = 7;
    private static final int TEXT = 0xFFE3EDF3, MUTED = 0xFF92AABC, TEAL = 0xFF5BDEBD, GOLD = 0xFFFFBB73;
    /**
     * Labels indexed by rotation, which stays within 0 to 3.
     */
    private final String[] FACINGS = {t("ui.axiom.legacy.b7668bca2afa"), t("ui.axiom.legacy.a5d3f0751d5c"), t("ui.axiom.legacy.ffa7f232e3b7"), t("ui.axiom.legacy.e0904db8ba54")};
    /**
     * These fields are static, so the last search and branch outlive the screen and seed the next
     * one opened.
     */
    private static String lastQuery = "", lastBranch = "all";
    private final InteractionHand hand;
    /**
     * A mutable copy, sorted by name in the constructor.
     */
    private final List<PlantLayouts.Plant> all = new ArrayList<>(PlantLayouts.ALL.values());
    private final List<String> branches = new ArrayList<>();
    private List<PlantLayouts.Plant> filtered = List.of();
    private String query = lastQuery, branch = lastBranch, selectedId;
    private int rotation, page, branchPage, left, top;
    /**
     * updatingSearch suppresses the search responder while rebuild writes query into the box.
     */
    private boolean replace, chooseBranch, updatingSearch;
    private float scale = 1f;
    private EditBox search;
    private ConstructionPreview preview;

    /**
     * Reads the selection, rotation and replace flag from the stack in this hand, and falls back
     * to reactor_controller when the stored id is unknown. filter runs before focusSelection,
     * which looks for the selection's page in filtered.
     */
    public ConstructionScreen(InteractionHand hand) {
        super(Component.m_237113_(t("ui.axiom.legacy.d536a23f10f3")));
        this.hand = hand;
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        ItemStack s = p == null ? ItemStack.f_41583_ : p.m_21120_(hand);
        selectedId = CreativeStructureGunItem.selection(s);
        rotation = CreativeStructureGunItem.rotation(s);
        replace = CreativeStructureGunItem.replace(s);
        if (PlantLayouts.get(selectedId) == null) selectedId = "reactor_controller";
        all.sort(Comparator.comparing(PlantLayouts.Plant::name));
        branches.add("all");
        // The branch list starts with all, followed by each distinct branch sorted by display
        // name. A saved branch that is no longer present resets to all.
        all.stream().map(PlantLayouts.Plant::branch).distinct()
            .sorted(Comparator.comparing(id -> Encyclopedia.branch(id).name()))
            .forEach(branches::add);
        if (!branches.contains(branch)) branch = "all";
        filter();
        focusSelection();
        updatePreview();
    }

    @Override protected void m_7856_() {
        // Scale fits 772×460 (the layout plus a 12-unit margin) into the window and never exceeds
        // 1. left and top centre the layout in scaled space: a 640×360 window gives a scale of
        // about 0.78 and left = (817 − 760) / 2 = 28.
        scale = Math.min(1f, Math.min(f_96543_ / 772f, f_96544_ / 460f));
        left = ((int) (f_96543_ / scale) - W) / 2; top = ((int) (f_96544_ / scale) - H) / 2;
        rebuild(false);
    }

    public String selectedId() { return selectedId; }
    public int selectionRotation() { return rotation; }
    public boolean replacementEnabled() { return replace; }
    public int resultCount() { return filtered.size(); }

    /**
     * Follows the same path as typing: reset to the first page, refilter, and rebuild with focus
     * on the search box.
     */
    public void searchFor(String value) {
        query = value; page = 0; filter(); rebuild(true);
    }

    public void selectStructure(String id) {
        if (PlantLayouts.get(id) == null) return;
        selectedId = id; updatePreview(); rebuild(false);
    }

    /**
     * Unknown ids are ignored. Choosing a branch also closes the chooser.
     */
    public void filterBranch(String id) {
        if (!branches.contains(id)) return;
        branch = id; page = 0; chooseBranch = false; filter(); rebuild(false);
    }

    private PlantLayouts.Plant selected() { return PlantLayouts.get(selectedId); }
    /**
     * Lowercases with the root locale, folds ё into е and trims. This is applied to both the query
     * and the searched text.
     */
    private static String normalized(String value) { return value.toLowerCase(Locale.ROOT).replace('ё', 'е').strip(); }

    /**
     * Every whitespace-separated query token must occur as a substring of the plant's combined id,
     * names, branch and aliases. An empty query splits into one empty token, which every string
     * contains, so all plants in the branch pass.
     */
    private void filter() {
        String q = normalized(query);
        filtered = all.stream()
            .filter(p -> branch.equals("all") || p.branch().equals(branch))
            .filter(p -> {
                // Extra search words, given for only four plants.
                String aliases = switch (p.id()) {
                    case "reactor_controller" -> t("ui.axiom.legacy.3867d183b183");
                    case "hydroelectric_station" -> t("ui.axiom.legacy.8042117a7fc4");
                    case "geothermal_station" -> t("ui.axiom.legacy.93cb81db124f");
                    case "grand_hadron_collider" -> t("ui.axiom.legacy.1b8c2b2cc273");
                    default -> "";
                };
                String words = p.id() + " " + p.name() + " " + GuideScreen.itemName(p.id()).getString()
                    + " " + Encyclopedia.english(p.id())
                    + " " + Encyclopedia.branch(p.branch()).name() + " " + p.branch() + " " + aliases;
                return Arrays.stream(q.split("\\s+")).allMatch(normalized(words)::contains);
            })
            .toList();
        // Keeps page in range after the list shrinks. On page 2 of 20 results, narrowing to 5
        // results leaves one page, so page becomes 0.
        page = Math.max(0, Math.min(page, pages() - 1));
    }

    /**
     * Ceiling division with a floor of 1, so 15 results give 3 pages and an empty list still shows
     * 1 / 1.
     */
    private int pages() { return Math.max(1, (filtered.size() + ROWS - 1) / ROWS); }
    /**
     * No floor is needed here because branches always holds all.
     */
    private int branchPages() { return (branches.size() + ROWS - 1) / ROWS; }

    /**
     * Leaves page unchanged when the selection has been filtered out.
     */
    private void focusSelection() {
        for (int i = 0; i < filtered.size(); i++) {
            if (filtered.get(i).id().equals(selectedId)) { page = i / ROWS; return; }
        }
    }

    private void updatePreview() { preview = new ConstructionPreview(selected(), rotation); }

    private GuideButton button(int x, int y, int w, int h, String label, int accent, boolean active, Runnable action) {
        GuideButton button = new GuideButton(left + x, top + y, w, h, label, accent, active, action);
        m_142416_(button); return button;
    }

    /**
     * Does nothing while f_96547_ is null, before init. m_169413_ runs before every widget is
     * re-added from the current fields. The search box is created once and reused, so its text
     * survives and only its position follows the new left and top.
     */
    private void rebuild(boolean focusSearch) {
        if (f_96547_ == null) return;
        m_169413_();
        if (search == null) {
            search = new EditBox(f_96547_, left + 20, top + 60, 270, 20, Component.m_237113_(t("ui.axiom.legacy.59c43753b50b")));
            search.m_94199_(100);
            search.m_257771_(Component.m_237113_(t("ui.axiom.legacy.601a34c903e2")));
            search.m_94151_(value -> {
                // Typing refilters from page 0, and rebuild(true) keeps focus in the box. The
                // equality check below stops this from looping.
                if (!updatingSearch) { query = value; page = 0; filter(); rebuild(true); }
            });
        }
        search.m_252865_(left + 20); search.m_253211_(top + 60);
        // updatingSearch is raised around m_94144_ so the responder ignores any change it reports,
        // instead of refiltering and rebuilding in the middle of a rebuild.
        if (!search.m_94155_().equals(query)) { updatingSearch = true; search.m_94144_(query); updatingSearch = false; }
        m_142416_(search);
        if (focusSearch) { m_7522_(search); search.m_93692_(true); }
        button(18, 89, 248, 22, chooseBranch ? t("ui.axiom.legacy.57d4ad57dee7") : branch.equals("all") ? t("ui.axiom.legacy.ee5e0d330fa3") : Encyclopedia.branch(branch).name() + " ▾", TEAL, chooseBranch, () -> { chooseBranch = !chooseBranch; rebuild(false); });
        button(272, 89, 24, 22, "×", MUTED, false, () -> { query = ""; branch = "all"; chooseBranch = false; page = 0; filter(); rebuild(false); })
            .m_257544_(Tooltip.m_257550_(Component.m_237113_(t("ui.axiom.legacy.ad098df2c265"))));
        for (int i = 0; i < ROWS; i++) {
            // Chooser rows read branchPage and plant rows read page. On page 1, row 3 shows entry
            // 10.
            int dataIndex = (chooseBranch ? branchPage : page) * ROWS + i;
            if (chooseBranch) {
                if (dataIndex >= branches.size()) break;
                String id = branches.get(dataIndex);
                String label = id.equals("all") ? t("ui.axiom.legacy.e24b69706dcf") : Encyclopedia.branch(id).name();
                // Counts over all plants rather than the filtered list, so the number ignores the
                // search.
                long count = all.stream().filter(p -> id.equals("all") || p.branch().equals(id)).count();
                GuideButton b = button(18, 120 + i * 38, 278, 34, label, Encyclopedia.branch(id).color(), id.equals(branch), () -> filterBranch(id));
                b.m_257544_(Tooltip.m_257550_(Component.m_237113_(label + " · " + count + t("ui.axiom.legacy.05c8936d4b6a"))));
            } else {
                if (dataIndex >= filtered.size()) break;
                PlantLayouts.Plant p = filtered.get(dataIndex);
                GuideButton b = button(18, 120 + i * 38, 278, 34, GuideScreen.itemName(p.id()).getString(), Encyclopedia.branch(p.branch()).color(), p.id().equals(selectedId), () -> selectStructure(p.id()));
                b.m_257544_(Tooltip.m_257550_(Component.m_237113_(GuideScreen.itemName(p.id()).getString() + "\n" + p.id() + "\n" + p.count() + t("ui.axiom.legacy.4477845d63ce") + Encyclopedia.branch(p.branch()).name())));
            }
        }
        int currentPage = chooseBranch ? branchPage : page;
        int pageCount = chooseBranch ? branchPages() : pages();
        // f_93623_ on the two page buttons follows whether a previous or a next page exists.
        button(18, 398, 36, 22, "‹", TEAL, false, () -> turnPage(-1)).f_93623_ = currentPage > 0;
        button(260, 398, 36, 22, "›", TEAL, false, () -> turnPage(1)).f_93623_ = currentPage < pageCount - 1;
        button(712, 12, 30, 24, "×", MUTED, false, this::m_7379_);
        // Rotation cycles 0→1→2→3→0, and the preview is rebuilt for the new facing.
        button(324, 352, 174, 22, t("ui.axiom.legacy.1ee21989134a") + FACINGS[rotation], TEAL, false, () -> { rotation = (rotation + 1) % 4; updatePreview(); rebuild(false); });
        button(506, 352, 230, 22, replace ? t("ui.axiom.legacy.528987e810e0") : t("ui.axiom.legacy.66ba99450347"), replace ? GOLD : TEAL, replace, () -> { replace = !replace; rebuild(false); }).m_257544_(Tooltip.m_257550_(Component.m_237113_(t("ui.axiom.legacy.f3f11ea495ea"))));
        button(324, 383, 200, 22, t("ui.axiom.legacy.a0e8291f508e"), MUTED, false, () -> f_96541_.m_91152_(new PlantScreen(this, selectedId)));
        // Undo and Build both send this hand through ConstructionNetwork and then close the
        // screen.
        button(532, 383, 204, 22, t("ui.axiom.legacy.74bdfc709de9"), GOLD, false, () -> { ConstructionNetwork.undo(hand); m_7379_(); }).m_257544_(Tooltip.m_257550_(Component.m_237113_(t("ui.axiom.legacy.ab71e2b7035f"))));
        // Build's f_93623_ is true only when a local player exists and passes m_7500_.
        button(324, 414, 412, 23, t("ui.axiom.legacy.3d05f99f3516"), TEAL, true, () -> { ConstructionNetwork.select(hand, selectedId, rotation, replace); m_7379_(); }).f_93623_ = f_96541_.f_91074_ != null && f_96541_.f_91074_.m_7500_();
    }

    private void turnPage(int direction) {
        // The page is clamped, so paging past either end keeps the current page.
        if (chooseBranch) branchPage = Math.max(0, Math.min(branchPages() - 1, branchPage + direction));
        else page = Math.max(0, Math.min(pages() - 1, page + direction));
        rebuild(false);
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float delta) {
        m_280273_(g);
        // The pose is scaled by scale here and the last call undoes it. Everything in between,
        // widgets included, draws in layout space, and the widgets receive mouse coordinates
        // divided by scale.
        g.m_280168_().m_85836_(); g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280509_(left, top, left + W, top + H, 0xFF0B151F); g.m_280509_(left, top, left + W, top + 3, TEAL);
        g.m_280509_(left + 8, top + 48, left + 306, top + H - 8, 0xFF101F2B);
        g.m_280509_(left + 314, top + 48, left + W - 8, top + H - 8, 0xFF101F2B);
        text(g, t("ui.axiom.legacy.efe055459465"), 18, 13, TEAL); text(g, t("ui.axiom.legacy.79a75c5cfdf2") + all.size() + t("ui.axiom.legacy.bba1557801ca"), 18, 30, MUTED);
        text(g, chooseBranch ? t("ui.axiom.legacy.971590d15cda") : filtered.size() + t("ui.axiom.legacy.1d6c8da8f6bf") + all.size(), 18, 426, MUTED);
        String pager = (chooseBranch ? branchPage + 1 : page + 1) + " / " + (chooseBranch ? branchPages() : pages());
        text(g, pager, 130, 405, TEXT);
        if (!chooseBranch && filtered.isEmpty()) {
            text(g, t("ui.axiom.legacy.480fae1c4bc9"), 40, 151, TEXT); text(g, t("ui.axiom.legacy.93831386f2c3"), 30, 171, MUTED);
        }
        var p = selected(); int line = 0;
        // The name wraps at 406 units and shows at most two lines.
        for (var s : f_96547_.m_92923_(Component.m_237113_(GuideScreen.itemName(p.id()).getString()), 406)) {
            if (line == 2) break;
            g.m_280649_(f_96547_, s, left + 326, top + 60 + line++ * 11, TEXT, false);
        }
        text(g, f_96547_.m_92834_(Encyclopedia.branch(p.branch()).name(), 406), 326, 87, Encyclopedia.branch(p.branch()).color());
        g.m_280509_(left + 324, top + 104, left + 736, top + 305, 0xFF091923);
        // Grid lines every 24 units across the 412×201 preview backdrop.
        for (int x = 0; x < 412; x += 24) g.m_280509_(left + 324 + x, top + 104, left + 325 + x, top + 305, 0xFF122735);
        for (int y = 0; y < 201; y += 24) g.m_280509_(left + 324, top + 104 + y, left + 736, top + 105 + y, 0xFF122735);
        preview.render(g, left + 336, top + 119, 388, 164);
        text(g, t("ui.axiom.legacy.6a11be86924e") + FACINGS[rotation], 334, 111, MUTED); text(g, t("ui.axiom.legacy.4005ddc2f3ed"), 634, 290, GOLD);
        // bounds holds minimum x, y and z, then maximum x, y and z. Odd rotations swap the
        // footprint: bounds 0,0,0,4,2,2 read 5 × 3 × 3 at rotation 0 and 3 × 3 × 5 at rotation 1.
        int[] b = p.bounds(); boolean turned = (rotation & 1) == 1;
        int dx = b[3] - b[0] + 1, dz = b[5] - b[2] + 1;
        text(g, (turned ? dz : dx) + " × " + (b[4] - b[1] + 1) + " × " + (turned ? dx : dz) + t("ui.axiom.legacy.f60685526baf") + p.count(), 326, 315, TEAL);
        text(g, t("ui.axiom.legacy.a73eea4e3aea"), 326, 330, MUTED);
        super.m_88315_(g, (int) (mx / scale), (int) (my / scale), delta);
        g.m_280168_().m_85849_();
    }

    private void text(GuiGraphics g, String s, int x, int y, int color) { g.m_280056_(f_96547_, s, left + x, top + y, color, false); }

    /**
     * The screen closes itself once the player is gone, fails m_7500_, or no longer holds a
     * CreativeStructureGunItem in this hand.
     */
    @Override public void m_86600_() {
        if (search != null) search.m_94120_();
        if (f_96541_.f_91074_ == null || !f_96541_.f_91074_.m_7500_() || !(f_96541_.f_91074_.m_21120_(hand).m_41720_() instanceof CreativeStructureGunItem)) m_7379_();
    }

    // Mouse input is mapped into the scaled layout space.
    @Override public boolean m_6375_(double x, double y, int button) {
        return super.m_6375_(x / scale, y / scale, button);
    }
    @Override public boolean m_6348_(double x, double y, int button) {
        return super.m_6348_(x / scale, y / scale, button);
    }
    @Override public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        // Drag deltas are divided as well, so movement matches the scaled layout.
        return super.m_7979_(x / scale, y / scale, button, dx / scale, dy / scale);
    }
    @Override public boolean m_6050_(double x, double y, double delta) {
        // Scrolling over the left panel turns pages, with scrolling up going to the previous page.
        // Elsewhere the default handling applies.
        if (x / scale < left + 306) { turnPage(delta > 0 ? -1 : 1); return true; }
        return super.m_6050_(x / scale, y / scale, delta);
    }
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        // Escape closes the branch chooser first, instead of the screen. F while m_96637_ holds
        // moves focus to the search box.
        if (key == GLFW.GLFW_KEY_ESCAPE && chooseBranch) { chooseBranch = false; rebuild(false); return true; }
        if (key == GLFW.GLFW_KEY_F && m_96637_()) {
            m_7522_(search); search.m_93692_(true); return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }
    /**
     * Saves query and branch into the statics before clearing the screen.
     */
    @Override public void m_7379_() { lastQuery = query; lastBranch = branch; f_96541_.m_91152_(null); }
    @Override public boolean m_7043_() { return false; }
}
