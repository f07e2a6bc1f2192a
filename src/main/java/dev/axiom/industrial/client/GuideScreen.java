/*
 * Implements a paged in-game encyclopaedia with five pages: a home dashboard, an article
 * catalogue, single articles, a recipe browser and step-by-step chapters. All drawing and
 * hit-testing use one fixed 748×456 panel whose coordinates are offset by left/top and shrunk by
 * scale. Public navigation methods and button callbacks change the view fields. They then call
 * update() to refilter the article and recipe lists and rebuild() or rebuildContent() to recreate
 * the buttons. Before each change, remember() pushes a Snapshot of those fields onto a back stack,
 * and Bookmark saves the same snapshot so a later screen can restore it.
 */
package dev.axiom.industrial.client;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.Content;
import dev.axiom.industrial.MachineTuning;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.Texts;
import dev.axiom.industrial.core.Difficulty;

import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

/** A fixed 748×456 Axiom encyclopaedia, scaled proportionally to fit small windows. */
public final class GuideScreen extends Screen {
    /**
     * Logical panel size in unscaled units. The init method shrinks scale so the panel plus a
     * 12-unit margin fits the window, and never enlarges it above 1.
     */
    public static final int PANEL_WIDTH = 748;
    public static final int PANEL_HEIGHT = 456;

    /**
     * Indexed by mode, which the constructor clamps to 0..3 and the mode button cycles modulo its
     * length. renderRecipes also uses mode to index Difficulty.values(), so both arrays must keep
     * the same order.
     */
    private final String[] MODES = {Texts.t("ui.axiom.legacy.88d71676fa80"), Texts.t("ui.axiom.legacy.f3d9fec5e602"), Texts.t("ui.axiom.legacy.2a3860a7a8cf"), Texts.t("ui.axiom.legacy.3e1c91bf285e")};

    /**
     * Indexed by type and by recipe.type(). In update(), type 0 disables the type filter, and the
     * type button cycles through every entry.
     */
    private final String[] TYPES = {
            Texts.t("ui.axiom.legacy.66f00ac9e277"), Texts.t("ui.axiom.legacy.7ffbf9c613de"), Texts.t("ui.axiom.legacy.61932a638844"), Texts.t("ui.axiom.legacy.9a2d86be9724"),
            Texts.t("ui.axiom.legacy.f9b3c7f9ed22"), Texts.t("ui.axiom.legacy.46da9e7490bf")
    };
    /**
     * Same values as PANEL_WIDTH/PANEL_HEIGHT, used for the background fills in the render method.
     */
    private static final int W = 748;
    private static final int H = 456;
    /**
     * Page sizes: recipe rows per list page, process rows per part page, article cards per
     * catalogue page, and sidebar entries per navigation page.
     */
    private static final int RECIPE_ROWS = 12;
    private static final int PARTS = 12;
    private static final int CARDS = 8;
    private static final int NAV_ROWS = 9;
    /**
     * ARGB colours with full alpha, shared by buttons and text.
     */
    private static final int TEXT = 0xFFE3EDF3;
    private static final int MUTED = 0xFF90A7B9;
    private static final int TEAL = 0xFF5BDEBD;
    private static final int GOLD = 0xFFFFBB73;
    private final Screen parent;
    private float scale = 1.0F;
    private int left;
    private int top;
    /**
     * View state. Snapshot captures the fields from here to groupNavigation, and restoreSnapshot
     * writes them back.
     */
    private Page page;
    private String query = "";
    /**
     * "all" means no branch or group filter in update(). Any other value must equal an article's
     * branch or group id to match.
     */
    private String branch = "all";
    private String group = "all";
    private String articleId = "axiom:field_manual";
    /**
     * When set, only recipes whose normalized machine id equals the normalized filter pass
     * update().
     */
    private String machineFilter;
    private String focusItem;
    /**
     * Recipe id held until allRecipes is loaded, because openExact can only find recipes after the
     * load in the init method.
     */
    private String pendingRecipe;
    private int type;
    /**
     * Chooses whether focusItem filters recipes that use the item (true) or recipes that produce
     * it (false).
     */
    private boolean uses;
    private boolean axiomOnly = true;
    private int mode;
    private int cataloguePage;
    private int recipePage;
    private int selectedIndex;
    private int partPage;
    private int articleTab;
    private int linkPage;
    private int chapter;
    private int navPage;
    /**
     * bodyScroll is clamped against maxBodyScroll, which renderArticle and renderChapter recompute
     * from the measured text height on every frame.
     */
    private int bodyScroll;
    private int maxBodyScroll;
    private boolean groupNavigation;
    private EditBox search;
    /**
     * Empty until the init method loads it. Every recipe filter and the producer and use lookups
     * read from this list.
     */
    private List<GuideRecipes.Entry> allRecipes = List.of();
    private final List<GuideRecipes.Entry> recipes = new ArrayList<>();
    private final List<Encyclopedia.Article> articles = new ArrayList<>();
    /**
     * Hover and click targets in panel-relative coordinates. The render method clears this list
     * and refills it through drawItem and the direct adds, so it always matches the last frame
     * drawn.
     */
    private final List<ItemHit> itemHits = new ArrayList<>();
    /**
     * The shorter constructor leaves detail empty, so the tooltip adds no extra lines for that
     * hit.
     */
    private record ItemHit(int x, int y, int width, int height, ItemStack stack, int amount, int alternatives, String detail) {
        ItemHit(int x, int y, int width, int height, ItemStack stack, int amount, int alternatives) {
            this(x, y, width, height, stack, amount, alternatives, "");
        }
    }
    /**
     * Back stack with the newest state at the head. restored holds a bookmarked state that the
     * first snapshot() returns instead of the live fields.
     */
    private final Deque<Snapshot> history = new ArrayDeque<>();
    private Snapshot restored;

    private record Snapshot(Page page, int chapter, String article, int articleTab, String query,
                            String branch, String group, String recipe, String machine, String focus,
                            boolean uses, int type, boolean axiomOnly, int mode, int cataloguePage,
                            int recipePage, int partPage, int linkPage, int navPage, int bodyScroll,
                            boolean groupNavigation) { }

    /**
     * Restoring creates a new screen whose only initial state is the mode. Setting restored makes
     * the init method's snapshot() return the saved state, which restoreSnapshot then applies once
     * recipes are loaded.
     */
    private record Bookmark(Snapshot state, List<Snapshot> history) implements ManualNavigation.PageState {
        @Override
        public Screen restore(Screen parent) {
            GuideScreen screen = new GuideScreen(parent, null, state.mode());
            screen.restored = state;
            screen.history.addAll(history);
            return screen;
        }
    }

    /**
     * The delegated constructor sets page to RECIPES, so this overload switches it back to HOME
     * afterwards.
     */
    public GuideScreen(Screen parent) { this(parent, null, Axiom.difficulty().ordinal()); this.page = Page.HOME; }
    public GuideScreen(Screen parent, String machine, int difficulty) {
        super(Component.m_237113_(Texts.t("ui.axiom.legacy.6e70dba8f101")));
        this.parent = parent; this.machineFilter = machine;
        this.mode = Mth.m_14045_(difficulty, 0, 3);
        this.page = Page.RECIPES;
    }

    /**
     * Before the init method has loaded recipes, the id is only stored, and the init method opens
     * it later. Once loaded, it is opened at once without pushing history.
     */
    public void selectRecipe(String id) { pendingRecipe = id; page = Page.RECIPES; if (!allRecipes.isEmpty()) { openExact(id, false); pendingRecipe = null; } }
    /**
     * navPage follows the chapter so its sidebar entry is visible. For example, chapter 10 with 9
     * rows per page gives navigation page 1.
     */
    public void selectChapter(int index) { remember(); page = Page.CHAPTERS; chapter = Mth.m_14045_(index, 0, GuideChapters.ALL.size() - 1); bodyScroll = 0; navPage = chapter / NAV_ROWS; refresh(); }
    /**
     * Clears the machine and item filters and the type filter, and turns on axiomOnly, so a text
     * search starts from the Axiom-only recipe set.
     */
    public void searchFor(String text) {
        remember(); page = Page.RECIPES; query = text; machineFilter = null; focusItem = null; type = 0;
        axiomOnly = true; resetLists(); refresh();
    }
    /**
     * Turns axiomOnly off so recipes from any mod that produce or use the item are listed.
     */
    public void showItem(String id, boolean usages) {
        remember(); page = Page.RECIPES; focusItem = normalize(id); uses = usages; machineFilter = null; query = "";
        type = 0; axiomOnly = false; resetLists(); refresh();
    }

    public void showDashboard() { remember(); page = Page.HOME; query = ""; refresh(); }
    public void showCatalogue(String category) {
        remember(); page = Page.CATALOG; branch = category == null ? "all" : category; group = "all";
        query = ""; cataloguePage = 0; update(); refresh();
    }
    /**
     * Sets groupNavigation so the sidebar shows groups instead of branches.
     */
    public void showGroup(String category) {
        remember(); page = Page.CATALOG; group = category; branch = "all"; query = ""; cataloguePage = 0;
        groupNavigation = true; update(); refresh();
    }
    public void showArticle(String id) {
        remember(); page = Page.ARTICLE; articleId = normalize(id); bodyScroll = 0; linkPage = 0; articleTab = 0;
        query = ""; refresh();
    }
    /**
     * Index is clamped to the four article tabs. Scroll and link paging restart because each tab
     * has its own content length.
     */
    public void selectArticleTab(int index) { articleTab = Mth.m_14045_(index, 0, 3); bodyScroll = 0; linkPage = 0; refresh(); }
    public void focusSearch() {
        if (search != null) { m_7522_(search); search.m_93692_(true); }
    }

    /**
     * Example: a 640×480 window gives min(640/760, 480/468) ≈ 0.842, so left becomes about (760 −
     * 748) / 2 = 6 in scaled units.
     */
    @Override
    protected void m_7856_() {
        scale = Math.min(1.0F, Math.min(f_96543_ / (float) (PANEL_WIDTH + 12), f_96544_ / (float) (PANEL_HEIGHT + 12)));
        left = ((int) (f_96543_ / scale) - PANEL_WIDTH) / 2; top = ((int) (f_96544_ / scale) - PANEL_HEIGHT) / 2;
        // The state is captured before loading recipes and restored after, so a resize or a
        // bookmark keeps its selection. The selection is matched by recipe id against the freshly
        // filtered list. Clearing restored makes later snapshots read the live fields.
        Snapshot state = snapshot(); restored = null;
        allRecipes = GuideRecipes.load(f_96541_);
        restoreSnapshot(state);
        if (pendingRecipe != null) { openExact(pendingRecipe, false); pendingRecipe = null; }
        rebuild(false);
        ManualNavigation.remember(this);
    }

    /**
     * Does nothing until the field used as the font is set by initialisation. Before that point,
     * the init method builds the widgets itself.
     */
    private void refresh() { if (f_96547_ != null) rebuild(false); }

    Screen manualParent() { return parent; }
    ManualNavigation.PageState bookmark() { return new Bookmark(snapshot(), List.copyOf(history)); }

    /**
     * A pending recipe id wins over the current selection, because the selection is not meaningful
     * until recipes are loaded.
     */
    private Snapshot snapshot() {
        if (restored != null) return restored;
        String recipe = pendingRecipe != null ? pendingRecipe : selected() == null ? null : selected().id();
        return new Snapshot(page, chapter, articleId, articleTab, query, branch, group, recipe,
                machineFilter, focusItem, uses, type, axiomOnly, mode, cataloguePage, recipePage,
                partPage, linkPage, navPage, bodyScroll, groupNavigation);
    }

    /**
     * update() runs before the recipe lookup and the part-page clamp, because both depend on the
     * refiltered recipes list. When the saved recipe is not found, selectedIndex keeps its current
     * value, which selected() clamps into range.
     */
    private void restoreSnapshot(Snapshot state) {
        page = state.page(); chapter = Mth.m_14045_(state.chapter(), 0, GuideChapters.ALL.size() - 1);
        articleId = state.article(); articleTab = state.articleTab(); query = state.query(); branch = state.branch();
        group = state.group(); machineFilter = state.machine(); focusItem = state.focus(); uses = state.uses();
        type = state.type(); axiomOnly = state.axiomOnly(); mode = state.mode(); cataloguePage = state.cataloguePage();
        recipePage = state.recipePage(); navPage = state.navPage();
        linkPage = state.linkPage(); bodyScroll = state.bodyScroll(); groupNavigation = state.groupNavigation(); update();
        if (state.recipe() != null) {
            for (int i = 0; i < recipes.size(); i++) if (recipes.get(i).id().equals(state.recipe())) { selectedIndex = i; break; }
        }
        partPage = Mth.m_14045_(state.partPage(), 0, partPages() - 1);
        linkPage = Mth.m_14045_(linkPage, 0, linkPages() - 1);
    }

    /**
     * Skipped before initialisation. An identical top entry is not pushed twice, and the stack is
     * capped at 128 by dropping the oldest entries from the tail.
     */
    private void remember() {
        if (f_96547_ == null) return;
        Snapshot state = snapshot();
        if (history.isEmpty() || !history.peek().equals(state)) history.push(state);
        while (history.size() > 128) history.removeLast();
    }

    /**
     * With an empty stack, control passes to ManualNavigation with the parent screen. Otherwise
     * the newest snapshot is restored and all widgets are recreated.
     */
    private void back() {
        if (history.isEmpty()) {
            ManualNavigation.back(this, parent);
            return;
        }
        restoreSnapshot(history.pop()); rebuild(false);
    }

    /**
     * Recreates every widget from scratch: the fixed sidebar and top-bar buttons, the search box,
     * then the page-dependent navigation and content. keepSearchFocus restores keyboard focus
     * after a rebuild triggered by typing.
     */
    private void rebuild(boolean keepSearchFocus) {
        m_169413_(); itemHits.clear(); search = null;
        button(12, 58, 148, 24, Texts.t("ui.axiom.legacy.bd3a5be11e2a"), TEAL, page == Page.HOME, this::showDashboard);
        button(12, 88, 148, 24, Texts.t("ui.axiom.legacy.1f19a3e20ee2"), TEAL, page == Page.CATALOG || page == Page.ARTICLE, () -> showCatalogue(null));
        button(12, 118, 148, 24, Texts.t("ui.axiom.legacy.db3f2d80d3ce"), TEAL, page == Page.RECIPES, () -> searchFor(""));
        button(12, 148, 148, 24, Texts.t("ui.axiom.legacy.a134d62e838e"), TEAL, page == Page.CHAPTERS, () -> selectChapter(chapter));
        button(12, 178, 148, 24, Texts.t("ui.axiom.legacy.5edd475640ef"), TEAL, false, () -> openAtlas(atlasId()));
        // The back button is only active when there is history to pop or a parent screen to return
        // to.
        button(656, 15, 38, 22, "←", TEAL, false, this::back).f_93623_ = !history.isEmpty() || parent != null;
        button(700, 15, 32, 22, "×", GOLD, false, this::m_7379_);
        search = new EditBox(f_96547_, left + 187, top + 59, 498, 20, Component.m_237113_(Texts.t("ui.axiom.legacy.70f2a8958630")));
        search.m_94199_(128); search.m_257771_(Component.m_237113_(page == Page.RECIPES ? Texts.t("ui.axiom.legacy.4553aa7642da") : Texts.t("ui.axiom.legacy.6f5b4fea943e")));
        search.m_94144_(query);
        // On the catalogue and recipe pages, only the content is rebuilt, so the edit box keeps
        // its focus. On other pages, typing remembers the current view, switches to the catalogue
        // with filters cleared, and rebuilds everything with focus kept.
        search.m_94151_(value -> { query = value; partPage = 0; selectedIndex = 0; recipePage = 0; cataloguePage = 0;
            if (page == Page.CATALOG || page == Page.RECIPES) { update(); rebuildContent(); } else { remember(); page = Page.CATALOG; group = "all"; branch = "all"; update(); rebuild(true); } });
        m_142416_(search);
        // Clears the text, machine and item filters together. Branch, group and type filters are
        // left as they are.
        button(698, 58, 34, 22, "×", MUTED, false, () -> { query = ""; machineFilter = null; focusItem = null; selectedIndex = 0; recipePage = 0; cataloguePage = 0; update(); rebuild(true); });
        buildNavigation(); rebuildContent();
        if (keepSearchFocus) focusSearch();
    }

    /**
     * Only the catalogue and chapter pages have a sidebar list. Each entry sits 18 units below the
     * previous one, starting at y=247, so with 20 chapters there are (20 + 8) / 9 = 3 navigation
     * pages.
     */
    private void buildNavigation() {
        if (page != Page.CATALOG && page != Page.CHAPTERS) return;
        if (page == Page.CHAPTERS) {
            int max = Math.max(1, (GuideChapters.ALL.size() + NAV_ROWS - 1) / NAV_ROWS);
            navPage = Mth.m_14045_(navPage, 0, max - 1);
            for (int i = navPage * NAV_ROWS; i < Math.min(GuideChapters.ALL.size(), (navPage + 1) * NAV_ROWS); i++) {
                int index = i; button(12, 247 + i % NAV_ROWS * 18, 148, 17,
                        String.format(Locale.ROOT, "%02d ", i + 1) + GuideChapters.ALL.get(i).title(), TEAL, chapter == i, () -> selectChapter(index));
            }
            navigationArrows(max); return;
        }
        button(12, 224, 70, 18, Texts.t("ui.axiom.legacy.745e10aafee8"), TEAL, !groupNavigation, () -> { groupNavigation = false; navPage = 0; rebuild(false); });
        button(88, 224, 72, 18, Texts.t("ui.axiom.legacy.9fcbc23f890e"), GOLD, groupNavigation, () -> { groupNavigation = true; navPage = 0; rebuild(false); });
        // The branch list gets a leading "all" entry so the branch filter can be cleared from the
        // sidebar. The group list has no such entry.
        List<String> ids = groupNavigation ? new ArrayList<>(Encyclopedia.GROUPS.keySet()) : new ArrayList<>(Encyclopedia.BRANCHES.keySet());
        if (!groupNavigation) ids.add(0, "all");
        int max = Math.max(1, (ids.size() + NAV_ROWS - 1) / NAV_ROWS);
        navPage = Mth.m_14045_(navPage, 0, max - 1);
        for (int i = navPage * NAV_ROWS; i < Math.min(ids.size(), (navPage + 1) * NAV_ROWS); i++) {
            String id = ids.get(i);
            String label = groupNavigation ? Encyclopedia.group(id) : id.equals("all") ? Texts.t("ui.axiom.legacy.e24b69706dcf") : Encyclopedia.branch(id).name();
            int color = groupNavigation ? GOLD : Encyclopedia.branch(id).color();
            button(12, 247 + i % NAV_ROWS * 18, 148, 17, label, color, (groupNavigation ? group : branch).equals(id), () -> {
                remember(); page = Page.CATALOG; if (groupNavigation) group = id; else branch = id;
                cataloguePage = 0; update(); rebuild(false);
            });
        }
        navigationArrows(max);
    }

    /**
     * Both arrows wrap around. For example, with 3 pages, going back from page 0 gives
     * floorMod(-1, 3) = 2.
     */
    private void navigationArrows(int pages) {
        button(12, 416, 31, 17, "‹", MUTED, false, () -> { navPage = Math.floorMod(navPage - 1, pages); rebuild(false); });
        button(129, 416, 31, 17, "›", MUTED, false, () -> { navPage = (navPage + 1) % pages; rebuild(false); });
    }

    /**
     * Removes only buttons whose top-left corner lies in the content area (x ≥ 180, y ≥ 87 in the
     * panel). Sidebar buttons, the top bar, the search clear button at y=58 and the non-button
     * search box stay in place.
     */
    private void rebuildContent() {
        itemHits.clear(); List<Button> remove = new ArrayList<>();
        for (var child : m_6702_()) if (child instanceof Button button && button.m_252754_() >= left + 180 && button.m_252907_() >= top + 87) remove.add(button);
        remove.forEach(b -> m_169411_(b));
        switch (page) {
            case HOME -> buildHome(); case CATALOG -> buildCatalogue(); case ARTICLE -> buildArticle(); case RECIPES -> buildRecipes(); case CHAPTERS -> buildChapter();
        }
    }

    /**
     * Six themed cards in a 3-column grid. For example, i=4 lands at x = 184 + 1·186 = 370 and y =
     * 247 + 1·71 = 318.
     */
    private void buildHome() {
        String[][] themes = {{Texts.t("ui.axiom.legacy.eb8f95fd9197"), "primitive_kiln"}, {Texts.t("ui.axiom.legacy.3c69d8e954c9"), "coal_generator"}, {Texts.t("ui.axiom.legacy.55fe2f018811"), "plate_press"}, {Texts.t("ui.axiom.legacy.29225a43760b"), "biology_lab"}, {Texts.t("ui.axiom.legacy.2637411e2389"), "freight_truck_vehicle"}, {Texts.t("ui.axiom.legacy.cd6f60d5e8f9"), "reactor_controller"}};
        for (int i = 0; i < themes.length; i++) {
            String title = themes[i][0], id = themes[i][1];
            Encyclopedia.Article article = Encyclopedia.get(id);
            card(184 + i % 3 * 186, 247 + i / 3 * 71, 176, 63, title, Texts.t("ui.axiom.legacy.f27606f87ad6"), stack(id), Encyclopedia.branch(article.branch()).color(), () -> showArticle(id));
        }
        button(184, 402, 268, 24, Texts.t("ui.axiom.legacy.a67a2aabbb28"), TEAL, false, () -> selectChapter(0)); button(464, 402, 268, 24, Texts.t("ui.axiom.legacy.90f898372bc4"), GOLD, false, () -> showCatalogue(null));
    }

    private void buildCatalogue() {
        // The chip labels end in "×" while a filter is active. Clicking a chip clears that filter
        // and returns to the first catalogue page.
        button(184, 88, 180, 22, branch.equals("all") ? Texts.t("ui.axiom.legacy.e24b69706dcf") : Encyclopedia.branch(branch).name() + " ×", TEAL, !branch.equals("all"), () -> { branch = "all"; cataloguePage = 0; update(); rebuild(false); });
        button(374, 88, 220, 22, Encyclopedia.group(group) + (group.equals("all") ? "" : " ×"), GOLD, !group.equals("all"), () -> { group = "all"; cataloguePage = 0; update(); rebuild(false); });
        // Two columns of four rows. The local index picks the cell, so local 3 is at x=464, y=189.
        int start = cataloguePage * CARDS;
        for (int i = start; i < Math.min(articles.size(), start + CARDS); i++) {
            Encyclopedia.Article article = articles.get(i); int local = i - start;
            card(184 + local % 2 * 280, 120 + local / 2 * 69, 268, 62, article.name(), Encyclopedia.branch(article.branch()).name(), stack(article.id()), Encyclopedia.branch(article.branch()).color(), () -> showArticle(article.id()));
        }
        button(184, 410, 38, 22, "‹", TEAL, false, () -> { cataloguePage = Math.floorMod(cataloguePage - 1, cataloguePages()); rebuildContent(); });
        button(694, 410, 38, 22, "›", TEAL, false, () -> { cataloguePage = (cataloguePage + 1) % cataloguePages(); rebuildContent(); });
    }

    private void buildArticle() {
        Encyclopedia.Article article = Encyclopedia.get(articleId);
        // Tab labels carry the number of producing recipes, using recipes and plant layouts. These
        // lists are recomputed here from allRecipes on each rebuild.
        String[] labels = {Texts.t("ui.axiom.legacy.3e8806304603"), Texts.t("ui.axiom.legacy.2c3f95f89bb8") + producers(articleId).size(), Texts.t("ui.axiom.legacy.52402bff653a") + usesFor(articleId).size(), Texts.t("ui.axiom.legacy.5bf0f99094dc") + plantsFor(articleId).size()};
        for (int i = 0; i < labels.length; i++) { int index = i; button(184 + i * 140, 190, 128, 23, labels[i], Encyclopedia.branch(article.branch()).color(), articleTab == i, () -> selectArticleTab(index)); }
        if (articleTab > 0) {
            // Link tabs show four cards per page in a 2×2 grid.
            List<Link> links = articleLinks(); int start = linkPage * 4;
            for (int i = start; i < Math.min(links.size(), start + 4); i++) {
                Link link = links.get(i); int local = i - start;
                card(184 + local % 2 * 280, 264 + local / 2 * 65, 268, 58, link.title(), link.subtitle(), link.icon(), link.color(), link.action());
            }
            button(184, 410, 38, 22, "‹", TEAL, false, () -> { linkPage = Math.floorMod(linkPage - 1, linkPages()); rebuildContent(); }); button(694, 410, 38, 22, "›", TEAL, false, () -> { linkPage = (linkPage + 1) % linkPages(); rebuildContent(); });
        } else {
            button(184, 410, 268, 22, Texts.t("ui.axiom.legacy.35817522d4e6"), TEAL, false, () -> selectArticleTab(1));
            button(464, 410, 268, 22, Texts.t("ui.axiom.legacy.fd490a38343f"), GOLD, false, () -> selectArticleTab(2));
        }
    }

    private void buildRecipes() {
        // Changing the type or the Axiom-only toggle refilters and resets the selection. The mode
        // button below only changes the preview values in renderRecipes, so it rebuilds without
        // refiltering.
        button(184, 88, 172, 22, TYPES[type], TEAL, false, () -> { type = (type + 1) % TYPES.length; resetRecipeList(); rebuildContent(); });
        button(366, 88, 172, 22, axiomOnly ? Texts.t("ui.axiom.legacy.ab33e852fd1f") : Texts.t("ui.axiom.legacy.1bc54af0db34"), TEAL, axiomOnly, () -> { axiomOnly = !axiomOnly; resetRecipeList(); rebuildContent(); });
        button(548, 88, 184, 22, Texts.t("ui.axiom.legacy.d35c2e34ae60") + MODES[mode], GOLD, false, () -> { mode = (mode + 1) % MODES.length; rebuildContent(); });
        int start = recipePage * RECIPE_ROWS;
        // List rows are 22 units apart, starting at y=119. Choosing a row resets the part page
        // because each recipe has its own row count.
        for (int i = start; i < Math.min(recipes.size(), start + RECIPE_ROWS); i++) { int index = i; GuideRecipes.Entry recipe = recipes.get(i); button(184, 119 + (i - start) * 22, 172, 20, recipe.output().m_41786_().getString(), colorFor(recipe), selectedIndex == i, () -> { selectedIndex = index; partPage = 0; rebuildContent(); }); }
        button(184, 391, 34, 21, "‹", TEAL, false, () -> { recipePage = Math.floorMod(recipePage - 1, recipePages()); rebuildContent(); });
        button(322, 391, 34, 21, "›", TEAL, false, () -> { recipePage = (recipePage + 1) % recipePages(); rebuildContent(); });
        button(371, 394, 34, 21, "‹", TEAL, false, () -> { partPage = Math.floorMod(partPage - 1, partPages()); rebuildContent(); });
        button(698, 394, 34, 21, "›", TEAL, false, () -> { partPage = (partPage + 1) % partPages(); rebuildContent(); });
        button(371, 422, 173, 20, Texts.t("ui.axiom.legacy.c2d0c8dc7794"), TEAL, false, () -> { if (selected() != null) showArticle(GuideRecipes.key(selected().output())); });
        // The atlas button is only active when the selected recipe's machine has a plant layout.
        button(554, 422, 178, 20, Texts.t("ui.axiom.legacy.a007a6c09495"), TEAL, false, () -> openAtlas(atlasId())).f_93623_ = selected() != null && PlantLayouts.get(selected().machine()) != null;
        // The reset button only appears while an item or machine filter is active.
        if (focusItem != null || machineFilter != null) button(184, 422, 172, 20, Texts.t("ui.axiom.legacy.0e5f59845223"), GOLD, false, () -> { machineFilter = null; focusItem = null; resetRecipeList(); rebuildContent(); });
    }

    private void buildChapter() {
        GuideChapters.Chapter entry = GuideChapters.ALL.get(chapter);
        // Chapters with neither a query nor a plant get no action buttons.
        if (entry.query().isBlank() && entry.plant().isBlank()) return;
        button(184, 410, 268, 23, Texts.t("ui.axiom.legacy.b98f115d1b01"), TEAL, false, () -> searchFor(entry.query()));
        button(464, 410, 268, 23, Texts.t("ui.axiom.legacy.4c559e2264d6"), TEAL, false, () -> openAtlas(entry.plant()));
    }

    /**
     * Callers pass panel-relative coordinates. The left/top offset is added here so buttons line
     * up with the translated drawing.
     */
    private GuideButton button(int x, int y, int width, int height, String label, int color, boolean selected, Runnable action) {
        return m_142416_(new GuideButton(left + x, top + y, width, height, label, color, selected, action));
    }
    private void card(int x, int y, int width, int height, String title, String subtitle, ItemStack icon, int color, Runnable action) { m_142416_(new GuideButton(left + x, top + y, width, height, title, subtitle, icon, color, false, action)); }
    private void resetLists() { linkPage = 0; partPage = 0; selectedIndex = 0; recipePage = 0; cataloguePage = 0; update(); }
    private void resetRecipeList() { partPage = 0; selectedIndex = 0; recipePage = 0; update(); }
    /**
     * Rebuilds both filtered lists from the current filters. An empty query strips to "", which
     * splits into [""], and every text contains "", so everything matches. The query "iron plate"
     * keeps only texts containing both "iron" and "plate".
     */
    private void update() {
        String[] terms = query.toLowerCase(Locale.ROOT).strip().split("\\s+");
        articles.clear();
        for (Encyclopedia.Article article : Encyclopedia.ARTICLES.values()) {
            if ((branch.equals("all") || article.branch().equals(branch)) && (group.equals("all") || article.group().equals(group))
                    && matches(article.search(), terms)) articles.add(article);
        }
        // Articles are ordered by their ru() value. The catalogue page is clamped because
        // filtering can shrink the list.
        articles.sort(Comparator.comparing(Encyclopedia.Article::ru)); cataloguePage = Mth.m_14045_(cataloguePage, 0, cataloguePages() - 1);
        recipes.clear();
        for (GuideRecipes.Entry recipe : allRecipes) {
            if (axiomOnly && !recipe.isAxiom()) continue;
            // Filters run in a fixed order: the Axiom-only flag, the type, the machine, the focus
            // item, and then the search terms.
            if (type != 0 && recipe.type() != type) continue; if (machineFilter != null && !normalize(recipe.machine()).equals(normalize(machineFilter))) continue;
            if (focusItem != null && (uses ? !recipe.uses(focusItem) : !recipe.produces(focusItem))) continue;
            if (matches(recipe.search(), terms)) recipes.add(recipe);
        }
        // Math.max(0, …) keeps the clamp range valid when no recipe matches. selected() then
        // returns null.
        selectedIndex = Mth.m_14045_(selectedIndex, 0, Math.max(0, recipes.size() - 1));
        recipePage = Mth.m_14045_(recipePage, 0, recipePages() - 1); partPage = Mth.m_14045_(partPage, 0, partPages() - 1);
    }
    /**
     * Every term must appear as a substring. Matching is case-sensitive against text as supplied,
     * while the terms have already been lowercased.
     */
    private static boolean matches(String text, String[] terms) { for (String term : terms) if (!text.contains(term)) return false; return true; }
    /**
     * Ceiling division with a minimum of one page. For example, 17 articles give (17 + 7) / 8 = 3
     * pages, and 0 articles still give 1, so the modulo arithmetic in the arrow callbacks never
     * divides by zero.
     */
    private int cataloguePages() { return Math.max(1, (articles.size() + CARDS - 1) / CARDS); }
    private int recipePages() { return Math.max(1, (recipes.size() + RECIPE_ROWS - 1) / RECIPE_ROWS); }
    /**
     * Part pages count process rows, which renderRecipes splits into parts followed by flows.
     */
    private int partPages() { return selected() == null ? 1 : Math.max(1, (selected().processRows() + PARTS - 1) / PARTS); }
    /**
     * Four links per page. For example, 5 links give (5 + 3) / 4 = 2 pages.
     */
    private int linkPages() { return Math.max(1, (articleLinks().size() + 3) / 4); }
    private GuideRecipes.Entry selected() { return recipes.isEmpty() ? null : recipes.get(Mth.m_14045_(selectedIndex, 0, recipes.size() - 1)); }

    private List<GuideRecipes.Entry> producers(String id) { return allRecipes.stream().filter(r -> r.produces(normalize(id))).toList(); }
    /**
     * A recipe counts as a use when it consumes the item or when the item is the machine that runs
     * it.
     */
    private List<GuideRecipes.Entry> usesFor(String id) { String key = normalize(id); return allRecipes.stream().filter(r -> r.uses(key) || normalize(r.machine()).equals(key)).toList(); }
    /**
     * Plant ids and bill keys have no namespace, so "axiom:" is stripped before comparing. A plant
     * matches when it is the item itself or lists the item in its bill.
     */
    private List<PlantLayouts.Plant> plantsFor(String id) { String key = normalize(id).replace("axiom:", ""); return PlantLayouts.ALL.values().stream().filter(p -> p.id().equals(key) || p.bill().containsKey(key)).toList(); }

    /**
     * Tab 3 lists plants, tab 1 lists producing recipes, and any other tab lists using recipes.
     */
    private List<Link> articleLinks() {
        List<Link> links = new ArrayList<>();
        if (articleTab == 3) {
            for (PlantLayouts.Plant plant : plantsFor(articleId)) {
                // Falls back to 1 when the plant matched by its own id but does not list itself in
                // its bill.
                int count = plant.bill().getOrDefault(articleId.replace("axiom:", ""), 1);
                links.add(new Link(plant.name(), Texts.t("ui.axiom.legacy.73241a9a861a") + count + " / " + plant.count() + Texts.t("ui.axiom.legacy.db3056bc96a3"), stack(plant.id()), TEAL, () -> openAtlas(plant.id())));
            }
        } else for (GuideRecipes.Entry recipe : articleTab == 1 ? producers(articleId) : usesFor(articleId)) {
            String subtitle = recipe.type() == GuideRecipes.WORLD ? Texts.t("ui.axiom.legacy.86a0d0d69c8e") : itemName(recipe.machine()).getString();
            if (recipe.fluidLink(articleId)) subtitle = Texts.t("ui.axiom.legacy.c79a0bcfffc4") + subtitle;
            links.add(new Link(recipe.output().m_41786_().getString(), subtitle, recipe.output(), colorFor(recipe), () -> openExact(recipe.id(), true)));
        }
        return links;
    }
    private record Link(String title, String subtitle, ItemStack icon, int color, Runnable action) {}

    /**
     * Unknown ids do nothing. Every filter is cleared and axiomOnly is turned off, so the empty
     * query lets every recipe through and indexOf finds the match. For example, index 30 lands on
     * recipe page 30 / 12 = 2.
     */
    private void openExact(String id, boolean saveHistory) {
        Optional<GuideRecipes.Entry> found = allRecipes.stream().filter(r -> r.id().equals(id)).findFirst();
        if (found.isEmpty()) return;
        if (saveHistory) remember();
        page = Page.RECIPES; query = ""; machineFilter = null; focusItem = null; type = 0; axiomOnly = false; update();
        selectedIndex = recipes.indexOf(found.get()); recipePage = selectedIndex / RECIPE_ROWS; partPage = 0; refresh();
    }

    /**
     * Picks the plant to show in the atlas: the chapter's plant, then the article if it has a
     * layout, then the selected recipe's machine, and otherwise "reactor_controller".
     */
    private String atlasId() {
        if (page == Page.CHAPTERS) return GuideChapters.ALL.get(chapter).plant();
        if (page == Page.ARTICLE && PlantLayouts.get(articleId) != null) return articleId;
        return selected() != null && PlantLayouts.get(selected().machine()) != null ? selected().machine() : "reactor_controller";
    }
    /**
     * Replaces this screen with a PlantScreen that has this screen as its parent. An id without a
     * layout falls back to "reactor_controller".
     */
    private void openAtlas(String id) { f_96541_.m_91152_(new PlantScreen(this, PlantLayouts.get(id) == null ? "reactor_controller" : id)); }

    @Override
    public void m_86600_() { if (search != null) search.m_94120_(); }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float delta) {
        m_280273_(g); int mx = (int) (mouseX / scale), my = (int) (mouseY / scale); itemHits.clear();
        g.m_280168_().m_85836_(); g.m_280168_().m_85841_(scale, scale, 1);
        fill(g, -1, -1, W + 1, H + 1, 0xFF324B5C);
        fill(g, 0, 0, W, H, 0xFF0B1621);
        fill(g, 0, 0, 172, H, 0xFF0D1C29);
        fill(g, 0, 0, W, 3, TEAL); fill(g, 171, 3, 172, H, 0xFF2B4657);
        text(g, "A X I O M", 15, 17, TEAL); text(g, Texts.t("ui.axiom.legacy.4c4c80d25b7b") + ModList.get().getModContainerById("axiom").orElseThrow().getModInfo().getVersion(), 15, 35, MUTED);
        String s = switch (page) { case HOME -> Texts.t("ui.axiom.legacy.c3ba5d287dcf"); case CATALOG -> Texts.t("ui.axiom.legacy.e810dcde9c40"); case ARTICLE -> Texts.t("ui.axiom.legacy.6837ff2fcb01"); case RECIPES -> Texts.t("ui.axiom.legacy.017b8d89fbce"); case CHAPTERS -> Texts.t("ui.axiom.legacy.6e9c1754ecc7"); }; text(g, s, 185, 20, TEXT);
        if (page == Page.CATALOG || page == Page.CHAPTERS) text(g, page == Page.CHAPTERS ? Texts.t("ui.axiom.legacy.3e4f7d4bdbfb") : Texts.t("ui.axiom.legacy.a8a02b5d80f4"), 15, 212, MUTED);
        if (page == Page.CATALOG || page == Page.CHAPTERS) centered(g, Texts.t("ui.axiom.legacy.ccf22b019386") + (navPage + 1), 86, 421, MUTED);
        text(g, "Minecraft Java / 1.20.1", 15, 444, MUTED);
        switch (page) { case HOME -> renderHome(g); case CATALOG -> renderCatalogue(g); case ARTICLE -> renderArticle(g); case RECIPES -> renderRecipes(g); case CHAPTERS -> renderChapter(g); }
        // Widgets receive the scaled mouse position, matching the pose scaling.
        super.m_88315_(g, mx, my, delta);
        // Only the first hit under the cursor shows a tooltip, because the loop breaks after
        // drawing one.
        for (ItemHit hit : itemHits) if (inside(mx - left, my - top, hit.x(), hit.y(), hit.width(), hit.height())) {
            List<Component> lines = new ArrayList<>(); lines.add(hit.stack().m_41786_());
            // Stack count is a ceiling division by the item's maximum stack size. For example, 130
            // with a maximum of 64 gives (130 + 63) / 64 = 3 stacks. Math.max guards against a
            // maximum of zero.
            if (hit.amount() > 0) lines.add(Component.m_237113_(number(hit.amount()) + Texts.t("ui.axiom.legacy.e608e2432d41") + number((hit.amount() + hit.stack().m_41741_() - 1) / Math.max(1, hit.stack().m_41741_()))));
            lines.add(Component.m_237113_(GuideRecipes.key(hit.stack())));
            if (!hit.detail().isEmpty()) for (String detail : hit.detail().split("\n")) lines.add(Component.m_237113_(detail));
            if (hit.alternatives() > 1) lines.add(Component.m_237113_(Texts.t("ui.axiom.legacy.474adb282f62") + hit.alternatives() + Texts.t("ui.axiom.legacy.5854f53fdfaa")));
            lines.add(Component.m_237113_(Texts.t("ui.axiom.legacy.6455f1aa45ea")));
            g.m_280666_(f_96547_, lines, mx, my); break;
        }
        g.m_280168_().m_85849_();
    }

    private void renderHome(GuiGraphics g) {
        fill(g, 184, 93, 732, 187, 0xFF172E3D); fill(g, 184, 93, 187, 187, TEAL); text(g, Texts.t("ui.axiom.legacy.99acfd3c40c5"), 199, 107, TEAL);
        paragraph(g, Texts.t("ui.axiom.legacy.5d381f93a355"), 199, 129, 423, TEXT, 4);
        model(g, stack("reactor_controller"), 657, 121, 3);
        // Counts content blocks whose kind is "machine". The other three figures are sizes of the
        // article, process and layout registries.
        long machines = Content.BLOCKS.stream().filter(d -> d.kind().equals("machine")).count();
        String[] values = {number(Encyclopedia.ARTICLES.size()), number(machines), number(Content.PROCESSES.size()), number(PlantLayouts.ALL.size())};
        String[] labels = {Texts.t("ui.axiom.legacy.e83bb0c5f479"), Texts.t("ui.axiom.legacy.3012094b2ec9"), Texts.t("ui.axiom.legacy.ebac0b9921e6"), Texts.t("ui.axiom.legacy.3590158d318c")};
        for (int i = 0; i < values.length; i++) { int x = 184 + i * 140; fill(g, x, 198, x + 128, 235, 0xFF112534); text(g, values[i], x + 10, 205, TEAL); text(g, labels[i], x + 10, 220, MUTED); }
        text(g, Texts.t("ui.axiom.legacy.76f9d851ea48"), 184, 440, MUTED);
    }

    private void renderCatalogue(GuiGraphics g) {
        text(g, Texts.t("ui.axiom.legacy.1bee7400e81b") + articles.size(), 604, 95, MUTED); if (articles.isEmpty()) paragraph(g, Texts.t("ui.axiom.legacy.f0fd7a5b09c8"), 202, 149, 493, TEXT, 5);
        centered(g, Texts.t("ui.axiom.legacy.225e004e10d0") + (cataloguePage + 1) + " / " + cataloguePages() + " · " + articles.size() + Texts.t("ui.axiom.legacy.ec508b15b9bd"), 458, 417, MUTED);
        text(g, Texts.t("ui.axiom.legacy.55638602cbe9"), 184, 442, MUTED);
    }

    /**
     * The header takes its accent colour from the article's branch. Tab 0 draws scrollable
     * sections inside a clip, and the other tabs draw a hint above the link cards.
     */
    private void renderArticle(GuiGraphics g) {
        Encyclopedia.Article article = Encyclopedia.get(articleId); int color = Encyclopedia.branch(article.branch()).color();
        fill(g, 184, 92, 732, 180, 0xFF162B3A); fill(g, 184, 92, 732, 95, color); fill(g, 194, 107, 252, 164, 0xFF0D1C29); model(g, stack(articleId), 199, 111, 3);
        paragraph(g, article.name(), 266, 106, 451, TEXT, 2); text(g, fit(Encyclopedia.branch(article.branch()).name() + " / " + Encyclopedia.group(article.group()) + (article.tier() > 0 ? Texts.t("ui.axiom.legacy.de4608cbc337") + article.tier() : ""), 450), 266, 138, color);
        text(g, fit(article.en(), 450), 266, 152, MUTED); text(g, fit(article.id(), 450), 266, 165, 0xFF6E91A8);
        if (articleTab == 0) {
            beginClip(g, 184, 223, 548, 174);
            // Sections are laid out top to bottom, each returning the next y, and the layout is
            // shifted up by bodyScroll.
            int y = 226 - bodyScroll;
            y = section(g, Texts.t("ui.axiom.legacy.1a67d71ca53f"), article.summary(), 192, y, 531, color);
            y = section(g, Texts.t("ui.axiom.legacy.829686c7c78b"), article.obtain(), 192, y, 531, TEAL);
            y = section(g, Texts.t("ui.axiom.legacy.8cc70751cdb4"), article.purpose(), 192, y, 531, GOLD);
            // Summarises the stack size, the machine note, and the counts of producers, uses and
            // plants into one details paragraph.
            ItemStack item = stack(articleId); String details = Texts.t("ui.axiom.legacy.c587afed7bb0") + item.m_41741_() + ". " + (article.kind().equals("machine") ? Texts.t("ui.axiom.legacy.687ac306a345") : "") + Texts.t("ui.axiom.legacy.d6652792d48e") + producers(articleId).size() + Texts.t("ui.axiom.legacy.97f2716d42ee") + usesFor(articleId).size() + Texts.t("ui.axiom.legacy.66417751e39f") + plantsFor(articleId).size() + ".";
            MachineTuning.Profile profile = MachineTuning.PROFILES.get(articleId.replace("axiom:", ""));
            if (articleId.equals("axiom:reactor_controller")) {
                details += Texts.t("ui.axiom.legacy.abf7192d93e4");
            } else if (profile != null && profile.commissioning() && Axiom.difficulty().commissioningRequired()) {
                // The appended figure is 8 times the current difficulty's energyMultiplier. It is
                // only added for profiles that need commissioning on difficulties that require it.
                details += Texts.t("ui.axiom.legacy.bb2bc2096615") + 8 * Axiom.difficulty().energyMultiplier + Texts.t("ui.axiom.legacy.80798bc35f85");
            }
            y = section(g, Texts.t("ui.axiom.legacy.dd13a9441e19"), details, 192, y, 531, MUTED);
            // Ends the clip, then measures overflow past the clip bottom at 397 (223 + 174). For
            // example, content ending at y=500 with bodyScroll 0 gives maxBodyScroll 103.
            g.m_280618_(); maxBodyScroll = Math.max(0, y + bodyScroll - 397); bodyScroll = Math.min(bodyScroll, maxBodyScroll); scrollbar(g, 731, 224, 172);
        } else {
            String hint = articleTab == 1 ? article.obtain() : articleTab == 2 ? article.purpose() : Texts.t("ui.axiom.legacy.59b6fafb2403");
            paragraph(g, hint, 188, 226, 540, MUTED, 3); List<Link> links = articleLinks();
            if (links.isEmpty()) paragraph(g, articleTab == 3 ? Texts.t("ui.axiom.legacy.3c1d22491ae1") : Texts.t("ui.axiom.legacy.fb59df4cbbb7"), 199, 281, 510, TEXT, 6);
            centered(g, Texts.t("ui.axiom.legacy.822b781e170b") + (linkPage + 1) + " / " + linkPages() + Texts.t("ui.axiom.legacy.7bb639d25d0a") + links.size(), 458, 417, MUTED);
        }
        text(g, Texts.t("ui.axiom.legacy.fe6f9043c23d"), 184, 442, MUTED);
    }

    /**
     * Draws the list divider and the page counter, then the details of the selected recipe, or a
     * placeholder and an early return when none is selected.
     */
    private void renderRecipes(GuiGraphics g) {
        fill(g, 364, 118, 365, 415, 0xFF274452); centered(g, recipePage + 1 + " / " + recipePages(), 270, 397, MUTED);
        text(g, Texts.t("ui.axiom.legacy.1bee7400e81b") + recipes.size(), 186, 444, MUTED); GuideRecipes.Entry recipe = selected();
        if (recipe == null) { paragraph(g, Texts.t("ui.axiom.legacy.4237c1808e65"), 380, 143, 339, TEXT, 9); return; }
        fill(g, 373, 118, 732, 170, 0xFF162B3A); model(g, recipe.output(), 381, 128, 2); itemHits.add(new ItemHit(381, 128, 32, 32, recipe.output(), recipe.count(), 1));
        paragraph(g, recipe.output().m_41786_().getString(), 422, 126, 297, TEXT, 2); text(g, TYPES[recipe.type()] + " / ×" + recipe.count(), 423, 152, colorFor(recipe));
        drawItem(g, stack(recipe.machine()), 376, 179, 19, 19, 1, 1); text(g, fit(itemName(recipe.machine()).getString(), 327), 399, 183, MUTED);
        // Previews costs under the difficulty chosen by the mode button. Only industrial recipes
        // are scaled. For example, 200 ticks with a time multiplier of 2 shows 400, and the total
        // energy shown is power × ticks.
        Difficulty preview = Difficulty.values()[mode];
        int factor = recipe.industrial() ? preview.materialMultiplierFor(recipe.machine()) : 1;
        long ticks = (long) recipe.ticks() * (recipe.industrial() ? preview.timeMultiplier : 1);
        long power = (long) recipe.fe() * (recipe.industrial() ? preview.energyMultiplier : 1);
        String line = recipe.industrial() ? Texts.t("ui.axiom.legacy.b5c400a12ab1") + number(ticks) + Texts.t("ui.axiom.legacy.559dd0c4d1cd") : recipe.type() == GuideRecipes.COOKING ? number(ticks) + Texts.t("ui.axiom.legacy.72866e6572c2") + ticks / 20 + Texts.t("ui.axiom.legacy.ddae8eb8bf21") : recipe.type() == GuideRecipes.WORLD ? Texts.t("ui.axiom.legacy.cb7a754ef15b") : recipe.shaped() ? Texts.t("ui.axiom.legacy.37eec986b72d") : Texts.t("ui.axiom.legacy.3a46b4d3586d"); text(g, fit(line, 350), 376, 209, GOLD); text(g, fit(recipe.industrial() ? Texts.t("ui.axiom.legacy.a18e14280eae") + number(power) + " FE/t / " + number(power * ticks) + Texts.t("ui.axiom.legacy.556162e6d6f8") : Texts.t("ui.axiom.legacy.341899fb034f"), 350), 376, 223, MUTED);
        if (recipe.tuningTarget() >= 0) text(g, fit(recipe.tuningDescription(preview), 350), 376, 237, TEAL);
        if (recipe.type() == GuideRecipes.CRAFTING || recipe.type() == GuideRecipes.COOKING) renderGrid(g, recipe);
        else if (recipe.type() == GuideRecipes.WORLD) {
            // World recipes draw their parts in a row 29 units apart. The hint moves lower when
            // there are parts to show.
            int x = 378; for (GuideRecipes.Part part : recipe.parts()) { drawItem(g, part.icon(clock()), x, 247, 25, 25, part.count(), part.alternatives().size()); x += 29; }
            paragraph(g, recipe.hint(), 378, recipe.parts().isEmpty() ? 249 : 280, 347, TEXT, 10);
        } else {
            // Process rows list parts first, then flows. Row i past the parts reads flows.get(i −
            // parts.size()). Rows fill two columns, so local 5 sits at x = 557, y = 253 + 2·22 =
            // 297.
            int first = partPage * PARTS;
            for (int i = first; i < Math.min(recipe.processRows(), first + PARTS); i++) {
                int local = i - first; int x = 376 + local % 2 * 181, y = 253 + local / 2 * 22; fill(g, x, y, x + 175, y + 22, 0xFF142936);
                if (i < recipe.parts().size()) {
                    GuideRecipes.Part part = recipe.parts().get(i); ItemStack icon = part.icon(clock());
                    // Part counts are multiplied by the difficulty material factor, which is 1 for
                    // non-industrial recipes.
                    drawItem(g, icon, x + 2, y + 2, 172, 20, part.count() * factor, part.alternatives().size());
                    text(g, Texts.t("ui.axiom.legacy.782d946d93de") + number((long) part.count() * factor), x + 23, y + 1, GOLD); text(g, fit(icon.m_41786_().getString(), 148), x + 23, y + 11, TEXT);
                } else {
                    GuideRecipes.Flow flow = recipe.flows().get(i - recipe.parts().size()); ItemStack icon = flow.icon();
                    model(g, icon, x + 2, y + 2, 1);
                    String label = (flow.output() ? Texts.t("ui.axiom.legacy.51e9e31722f4") : Texts.t("ui.axiom.legacy.8f7748eccd47")) + (flow.fluid() ? number(flow.count()) + " mB" : "×" + number(flow.count()));
                    String detail = flow.role() + ": " + flow.name() + "\n" + (flow.fluid() ? number(flow.count()) + Texts.t("ui.axiom.legacy.0c8d82cc3312") : Texts.t("ui.axiom.legacy.ea15408c513d"));
                    // Fluid flows register amount 0, so their tooltip skips the item and stack
                    // count line and shows the detail lines instead.
                    itemHits.add(new ItemHit(x + 2, y + 2, 172, 20, icon, flow.fluid() ? 0 : flow.count(), 1, detail));
                    text(g, fit(label, 148), x + 23, y + 1, flow.output() ? TEAL : 0xFF78BDFA); text(g, fit(flow.name(), 148), x + 23, y + 11, TEXT);
                }
            }
            if (recipe.type() == GuideRecipes.EXPEDITION || GuideRecipes.key(recipe.output()).equals("axiom:irradiated_control_core")) {
                // The hint starts below the part rows. For example, 5 parts give 260 + 3·22 = 326,
                // leaving (385 − 326) / 10 = 5 lines.
                int y = 260 + ((recipe.parts().size() + 1) / 2) * 22;
                paragraph(g, recipe.hint(), 378, y, 347, MUTED, Math.max(1, (385 - y) / 10));
            }
        }
        centered(g, Texts.t("ui.axiom.legacy.a2ad4357aa22") + (partPage + 1) + " / " + partPages(), 551, 400, MUTED);
        if (focusItem == null && machineFilter == null) text(g, Texts.t("ui.axiom.legacy.346dd11942eb"), 376, 444, MUTED); else text(g, fit((uses ? Texts.t("ui.axiom.legacy.4203b72710d3") : Texts.t("ui.axiom.legacy.d666c4e1cc5a")) + itemName(focusItem != null ? focusItem : machineFilter).getString(), 352), 376, 444, MUTED);
    }

    /**
     * Crafting recipes get a 3×3 slot grid, and cooking recipes get one slot. Parts are placed by
     * their own row and column, and the output and hint positions depend on the grid type.
     */
    private void renderGrid(GuiGraphics g, GuideRecipes.Entry recipe) {
        boolean grid = recipe.type() == GuideRecipes.CRAFTING;
        for (int y = 0; y < (grid ? 3 : 1); y++) for (int x = 0; x < (grid ? 3 : 1); x++) { fill(g, 378 + x * 23, 250 + y * 23, 399 + x * 23, 271 + y * 23, 0xFF2B4658); fill(g, 379 + x * 23, 251 + y * 23, 398 + x * 23, 270 + y * 23, 0xFF0D1D29); }
        for (GuideRecipes.Part part : recipe.parts()) drawItem(g, part.icon(clock()), 381 + part.column() * 23, 253 + part.row() * 23, 18, 18, 1, part.alternatives().size());
        text(g, "→", 463, grid ? 281 : 255, GOLD); model(g, recipe.output(), 492, grid ? 272 : 249, 2); itemHits.add(new ItemHit(492, grid ? 272 : 249, 32, 32, recipe.output(), recipe.count(), 1));
        text(g, "×" + recipe.count(), 531, grid ? 282 : 258, GOLD); paragraph(g, recipe.hint(), 378, grid ? 331 : 298, 347, TEXT, grid ? 5 : 8);
    }

    private void renderChapter(GuiGraphics g) {
        GuideChapters.Chapter entry = GuideChapters.ALL.get(chapter);
        fill(g, 184, 93, 732, 142, 0xFF162E3C); text(g, String.format(Locale.ROOT, "%02d / ", chapter + 1) + entry.title(), 197, 105, TEAL); text(g, fit(entry.subtitle(), 521), 197, 123, MUTED);
        // Steps are drawn inside a clip and shifted by bodyScroll. Each step's paragraph returns
        // the next y plus a 13-unit gap.
        beginClip(g, 184, 153, 548, 244); int y = 158 - bodyScroll;
        for (int i = 0; i < entry.steps().length; i++) { text(g, "0" + (i + 1), 192, y, GOLD); y = paragraph(g, entry.steps()[i], 220, y, 503, TEXT, Integer.MAX_VALUE) + 13; }
        // Diagram type 2 draws two flow rows, so it reserves 62 units instead of 53.
        if (entry.diagram() > 0) { y += 2; renderDiagram(g, entry.diagram(), y); y += entry.diagram() == 2 ? 62 : 53; }
        if (chapter == 8) {
            // Each dimension is the maximum minus the minimum plus one, reading bounds as three
            // minimums followed by three maximums.
            PlantLayouts.Plant plant = PlantLayouts.get("reactor_controller"); int[] b = plant.bounds(); text(g, Texts.t("ui.axiom.legacy.96b802a3c48e") + plant.count() + Texts.t("ui.axiom.legacy.46a247d17cd0") + (b[3] - b[0] + 1) + " × " + (b[4] - b[1] + 1) + " × " + (b[5] - b[2] + 1), 193, y, TEAL); y += 20;
        }
        // Same overflow rule as the article body, measured against the clip bottom at 397 (153 +
        // 244).
        g.m_280618_(); maxBodyScroll = Math.max(0, y + bodyScroll - 397); bodyScroll = Math.min(bodyScroll, maxBodyScroll); scrollbar(g, 731, 154, 241); text(g, Texts.t("ui.axiom.legacy.80a92f476a8e"), 184, 443, MUTED);
    }

    /**
     * Types 2 to 6 have their own label sets. Any other positive type falls through to the last
     * branch.
     */
    private void renderDiagram(GuiGraphics g, int type, int y) {
        if (type == 2) { flow(g, y, new String[]{Texts.t("ui.axiom.legacy.de32877a281d"), Texts.t("ui.axiom.legacy.cccbebbf7054"), Texts.t("ui.axiom.legacy.96287d4fbd77"), Texts.t("ui.axiom.legacy.fd590ce3d576")}, TEAL); flow(g, y + 29, new String[]{Texts.t("ui.axiom.legacy.18e0b764b5c2"), Texts.t("ui.axiom.legacy.7eabf7fe0787"), Texts.t("ui.axiom.legacy.36cc8bc32c7c"), Texts.t("ui.axiom.legacy.18e0b764b5c2")}, 0xFF78BDFA); }
        else if (type == 3) { flow(g, y, new String[]{Texts.t("ui.axiom.legacy.1387c4c213de"), Texts.t("ui.axiom.legacy.b82efb20a7fb"), Texts.t("ui.axiom.legacy.20857a183922"), Texts.t("ui.axiom.legacy.d28130b83c8c")}, 0xFFBF9CF6); text(g, Texts.t("ui.axiom.legacy.4ce0cabd9ad8"), 194, y + 31, MUTED); }
        else if (type == 4) { flow(g, y, new String[]{Texts.t("ui.axiom.legacy.f3bdf7cce355"), Texts.t("ui.axiom.legacy.0c3e252a1a11"), Texts.t("ui.axiom.legacy.75160b86a895"), Texts.t("ui.axiom.legacy.04c325ed529c")}, GOLD); text(g, Texts.t("ui.axiom.legacy.6c4f6b8ff52b"), 194, y + 31, MUTED); }
        else if (type == 5) { flow(g, y, new String[]{Texts.t("ui.axiom.legacy.e2e159cf1795"), Texts.t("ui.axiom.legacy.07ba298a07f7"), Texts.t("ui.axiom.legacy.48a1ed3c72a1"), Texts.t("ui.axiom.legacy.e92449033ccf")}, GOLD); text(g, Texts.t("ui.axiom.legacy.3839906f6cda"), 194, y + 31, MUTED); } else if (type == 6) { flow(g, y, new String[]{Texts.t("ui.axiom.legacy.8ca71221a09d"), Texts.t("ui.axiom.legacy.20f9adf72966"), Texts.t("ui.axiom.legacy.421aae557bcb"), Texts.t("ui.axiom.legacy.7a99d1e7ab3a")}, TEAL); text(g, Texts.t("ui.axiom.legacy.99d232272e57"), 194, y + 31, MUTED); }
        else { flow(g, y, new String[]{Texts.t("ui.axiom.legacy.5f5a403f5d6a"), Texts.t("ui.axiom.legacy.b9bc876ce534"), Texts.t("ui.axiom.legacy.291fa3db8353"), Texts.t("ui.axiom.legacy.7a99d1e7ab3a")}, TEAL); text(g, Texts.t("ui.axiom.legacy.39930ddceb4b"), 194, y + 31, MUTED); }
    }
    /**
     * Up to four boxes, 136 units apart, with an arrow between neighbours but not after the last
     * one.
     */
    private void flow(GuiGraphics g, int y, String[] labels, int color) { for (int i = 0; i < labels.length; i++) { int x = 192 + i * 136; fill(g, x, y, x + 116, y + 23, 0xFF18313F); text(g, labels[i], x + 8, y + 8, color); if (i < labels.length - 1) text(g, "→", x + 121, y + 8, MUTED); } }
    /**
     * Converts the panel rectangle to scaled pixels, flooring the start and ceiling the end so the
     * clip never cuts off a partly covered pixel.
     */
    private void beginClip(GuiGraphics g, int x, int y, int width, int height) { g.m_280588_((int) Math.floor((left + x) * scale), (int) Math.floor((top + y) * scale), (int) Math.ceil((left + x + width) * scale), (int) Math.ceil((top + y + height) * scale)); }
    /**
     * The thumb shrinks as the overflow grows, with a minimum of 18. For example, height 172 with
     * maxBodyScroll 103 gives 172·172 / 275 = 107. The offset is proportional to bodyScroll.
     */
    private void scrollbar(GuiGraphics g, int x, int y, int height) { if (maxBodyScroll <= 0) return; fill(g, x, y, x + 2, y + height, 0xFF284252); int thumb = Math.max(18, height * height / (height + maxBodyScroll)); int offset = (height - thumb) * bodyScroll / Math.max(1, maxBodyScroll); fill(g, x, y + offset, x + 2, y + offset + thumb, TEAL); }
    /**
     * Returns the y below the body plus a 17-unit gap, ready for the next section.
     */
    private int section(GuiGraphics g, String title, String body, int x, int y, int width, int color) { text(g, title, x, y, color); return paragraph(g, body, x, y + 16, width, TEXT, Integer.MAX_VALUE) + 17; }
    /**
     * Wraps the text to the width and draws at most limit lines, 10 units apart. Returns the y
     * just below the last line drawn, which callers use to stack the following content.
     */
    private int paragraph(GuiGraphics g, String value, int x, int y, int width, int color, int limit) { int lines = 0; for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(value), width)) { if (lines++ >= limit) break; g.m_280649_(f_96547_, line, left + x, top + y, color, false); y += 10; } return y; }
    private static int colorFor(GuideRecipes.Entry recipe) { return switch (recipe.type()) { case GuideRecipes.CRAFTING -> GOLD; case GuideRecipes.COOKING -> 0xFFF29678; case GuideRecipes.WORLD -> 0xFFA9CE73; case GuideRecipes.EXPEDITION -> 0xFFBD9DF5; default -> TEAL; }; }
    /**
     * Uses the level's game time when a level exists, and otherwise derives a value from
     * wall-clock milliseconds / 50. The result is passed to part.icon.
     */
    private long clock() { return f_96541_.f_91073_ == null ? System.currentTimeMillis() / 50L : f_96541_.f_91073_.m_46467_(); }
    /**
     * Scales the item around its own top-left corner inside a pushed pose, so the surrounding
     * drawing is unaffected.
     */
    private void model(GuiGraphics g, ItemStack stack, int x, int y, float size) { if (!stack.m_41619_()) { g.m_280168_().m_85836_(); g.m_280168_().m_252880_(left + x, top + y, 0); g.m_280168_().m_85841_(size, size, 1); g.m_280480_(stack, 0, 0); g.m_280168_().m_85849_(); } }
    /**
     * Empty stacks are neither drawn nor registered as hover or click targets.
     */
    private void drawItem(GuiGraphics g, ItemStack stack, int x, int y, int width, int height, int count, int alternatives) { if (!stack.m_41619_()) { g.m_280480_(stack, left + x, top + y); itemHits.add(new ItemHit(x, y, width, height, stack, count, alternatives)); } }
    public static Component itemName(String id) { return stack(id).m_41786_(); }
    /**
     * Returns the empty stack when the normalized id cannot be parsed or names no registered item.
     */
    static ItemStack stack(String id) { ResourceLocation key = ResourceLocation.m_135820_(normalize(id)); return key != null && BuiltInRegistries.f_257033_.m_7804_(key) ? new ItemStack(BuiltInRegistries.f_257033_.m_7745_(key)) : ItemStack.f_41583_; }
    /**
     * Ids without a namespace get "axiom:". For example, "stone" becomes "axiom:stone", while
     * "minecraft:stone" is unchanged.
     */
    private static String normalize(String id) { return id.indexOf(':') < 0 ? "axiom:" + id : id; }
    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
     */
    private static boolean inside(double x, double y, int left, int top, int width, int height) { return x >= left && x < left + width && y >= top && y < top + height; }
    private String fit(String text, int width) { return f_96547_.m_92834_(text, width); }
    /**
     * Formats with US grouping, then swaps the commas for spaces. For example, 1234567 becomes "1
     * 234 567".
     */
    private static String number(long value) { return NumberFormat.getIntegerInstance(Locale.US).format(value).replace(',', ' '); }
    private void fill(GuiGraphics g, int x1, int y1, int x2, int y2, int color) { g.m_280509_(left + x1, top + y1, left + x2, top + y2, color); }
    private void text(GuiGraphics g, String text, int x, int y, int color) { g.m_280056_(f_96547_, text, left + x, top + y, color, false); }
    private void centered(GuiGraphics g, String text, int x, int y, int color) { text(g, text, x - f_96547_.m_92895_(text) / 2, y, color); }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        int mx = (int) (x / scale) - left, my = (int) (y / scale) - top;
        if (page == Page.RECIPES && (button == 0 || button == 1)) for (ItemHit hit : itemHits) if (inside(mx, my, hit.x(), hit.y(), hit.width(), hit.height())) {
            if (m_96638_()) showArticle(GuideRecipes.key(hit.stack()));
            else showItem(GuideRecipes.key(hit.stack()), button == 1);
            return true;
        }
        return super.m_6375_(x / scale, y / scale, button);
    }
    @Override
    public boolean m_6348_(double x, double y, int button) { return super.m_6348_(x / scale, y / scale, button); }
    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) { return super.m_7979_(x / scale, y / scale, button, dx / scale, dy / scale); }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        if (delta == 0) return false; int step = delta > 0 ? -1 : 1;
        if (x / scale - left < 172) { navPage = Math.max(0, navPage + step); rebuild(false); return true; }
        switch (page) {
            case CATALOG -> cataloguePage = Math.floorMod(cataloguePage + step, cataloguePages()); case ARTICLE -> { if (articleTab == 0) bodyScroll = Mth.m_14045_(bodyScroll + step * 28, 0, maxBodyScroll); else linkPage = Math.floorMod(linkPage + step, linkPages()); } case RECIPES -> { if (x / scale - left < 365) recipePage = Math.floorMod(recipePage + step, recipePages()); else partPage = Math.floorMod(partPage + step, partPages()); } case CHAPTERS -> bodyScroll = Mth.m_14045_(bodyScroll + step * 28, 0, maxBodyScroll); default -> { return false; }
        }
        // Body scrolling is read directly by the render methods, so only paged lists need their
        // buttons rebuilt.
        if (page == Page.CHAPTERS || (page == Page.ARTICLE && articleTab == 0)) return true;
        rebuildContent(); return true;
    }

    /**
     * On removal, the screen registers itself with ManualNavigation again. Closing goes through
     * ManualNavigation only when the client reference is set.
     */
    @Override public void m_7861_() { ManualNavigation.remember(this); }
    @Override public void m_7379_() { if (f_96541_ != null) ManualNavigation.close(this); }
    @Override public boolean m_7043_() { return false; }
    private enum Page { HOME, CATALOG, ARTICLE, RECIPES, CHAPTERS }
}
