/*
 * Draws and drives the client screen for a trade block's menu in one of two layouts, chosen by the
 * menu's meter flag: a market with a searchable, paged offer list and a purchase panel, or a meter
 * view of energy export figures. The screen is laid out in a fixed 544 by 330 virtual space and
 * shrunk by uiScale when the window is smaller. init lays the screen out against enlarged
 * dimensions, and render and the mouse handlers divide pointer coordinates by the same factor.
 * Labels, row visibility and whether buying is allowed are recomputed each frame from synced menu
 * values.
 */
package dev.axiom.industrial.client;

import dev.axiom.industrial.Texts;
import dev.axiom.industrial.commerce.CommerceNetwork;
import dev.axiom.industrial.commerce.MarketCatalog;
import dev.axiom.industrial.commerce.TradeBlockEntity;
import dev.axiom.industrial.commerce.TradeMenu;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

public final class TradeScreen extends AbstractContainerScreen<TradeMenu> {
    /**
     * Opaque ARGB colours: EDGE for borders, PANEL for button fills, MUTED for inactive or
     * secondary text.
     */
    private static final int BG = 0xFF0A1520;
    private static final int PANEL = 0xFF142936;
    private static final int EDGE = 0xFF315365;
    private static final int TEXT = 0xFFE1EDF1;
    private static final int MUTED = 0xFF8DA9B7;
    private static final int TEAL = 0xFF52DFBF;
    private static final int GOLD = 0xFFFFC578;
    private static final int ROWS = 6;
    /**
     * Catalog indices, meaning positions in MarketCatalog.offers(), of the offers matching the
     * current search, in catalog order; rows, paging and the page count all index through this
     * list.
     */
    private final List<Integer> filtered = new ArrayList<>();
    private final Button[] rows = new Button[ROWS];
    private EditBox search;
    private Button buy;
    private Button automatic;
    private Button quantity;
    /**
     * Catalog index of the chosen offer, or -1 for none; it is not a position in filtered.
     */
    private int selected = -1;
    private int page;
    /**
     * Cycles 0, 1, 2 and maps to purchase counts 1, 16 and 64.
     */
    private int quantityMode;
    private float uiScale = 1F;

    public TradeScreen(TradeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Virtual layout size; every widget and drawing offset below is measured from the top-left
        // of this box.
        f_97726_ = 544;
        f_97727_ = 330;
    }

    /**
     * Sends a numeric button id to the server-side menu through the game mode, tagged with this
     * menu's container id; ids 1 and 2 are used by the market layout, 3 and 4 by the meter layout.
     */
    private void send(int id) {
        if (f_96541_ != null && f_96541_.f_91072_ != null)
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, id);
    }

    /**
     * Creates a 20 px high button at an offset from the layout origin and registers it for
     * rendering and input; it reads leftPos and topPos, so it must run after super.init.
     */
    private Button button(int x, int y, int w, String title, Runnable action) {
        Button widget = new Button(f_97735_ + x, f_97736_ + y, w, 20,
                Component.m_237113_(title), ignored -> action.run(), supplier -> supplier.get()) {
            @Override
            public void m_87963_(GuiGraphics g, int mx, int my, float delta) {
                // A 1 px border, teal while hovered or focused, around a panel fill, with the
                // label centred and dimmed when the button is inactive.
                int color = m_198029_() ? TEAL : EDGE;
                g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, color);
                g.m_280509_(m_252754_() + 1, m_252907_() + 1, m_252754_() + f_93618_ - 1, m_252907_() + f_93619_ - 1, PANEL);
                g.m_280653_(TradeScreen.this.f_96547_, m_6035_(), m_252754_() + f_93618_ / 2, m_252907_() + 6,
                        f_93623_ ? TEXT : MUTED);
            }
        };
        return m_142416_(widget);
    }

    @Override
    protected void m_7856_() {
        int realWidth = f_96543_;
        int realHeight = f_96544_;
        // Scale never exceeds 1 and keeps a 6 px margin on each side; e.g. a 400 by 300 window
        // gives min(400/556, 300/342) ≈ 0.719, so the layout is drawn at about 72 percent.
        uiScale = Math.min(1F, Math.min(realWidth / (f_97726_ + 12F),
                realHeight / (f_97727_ + 12F)));
        f_96543_ = (int) (realWidth / uiScale);
        f_96544_ = (int) (realHeight / uiScale);
        // With the enlarged size, super.init centres leftPos and topPos in virtual space (556 wide
        // in that example, so leftPos 6); the real size is restored right after.
        super.m_7856_();
        f_96543_ = realWidth;
        f_96544_ = realHeight;
        // The meter layout creates only its two buttons and returns, leaving search, rows,
        // quantity and buy null; later uses of them are guarded by the meter flag or a null check.
        if (f_97732_.meter) {
            automatic = button(18, 175, 220, Texts.t("ui.axiom.legacy.36eac9200a75"),
                    () -> send(3));
            button(280, 175, 240, Texts.t("ui.axiom.legacy.5f17a9170c49"),
                    () -> send(4));
            return;
        }
        button(12, 124, 162, Texts.t("ui.axiom.legacy.f8ac50145e50"),
                () -> send(1));
        automatic = button(12, 148, 162, Texts.t("ui.axiom.legacy.1f826174ca00"),
                () -> send(2));
        search = m_142416_(new EditBox(f_96547_, f_97735_ + 280, f_97736_ + 46, 248, 18,
                Component.m_237113_(Texts.t("ui.axiom.legacy.1f9b0a2a0dba"))));
        search.m_257771_(Component.m_237113_(Texts.t("ui.axiom.legacy.d4d4a61abfd2")));
        search.m_94199_(80);
        // Runs on every text change, returning to the first page before refiltering.
        search.m_94151_(s -> {
            page = 0;
            filter();
        });
        for (int i = 0; i < ROWS; i++) {
            int row = i;
            // Each row maps to a position in filtered; e.g. page 2, row 3 reads filtered index 15,
            // and clicks past the end of the list do nothing.
            rows[i] = button(278, 69 + i * 26, 254, "", () -> {
                int index = page * ROWS + row;
                if (index < filtered.size()) selected = filtered.get(index);
            });
        }
        quantity = button(280, 235, 70, "× 1", () -> quantityMode = (quantityMode + 1) % 3);
        buy = button(356, 235, 172, Texts.t("ui.axiom.legacy.f647805b78de"), () -> {
            // Does nothing without a selection; otherwise asks the server to buy the selected
            // catalog entry in the current count.
            if (selected >= 0) CommerceNetwork.CHANNEL.sendToServer(
                    new CommerceNetwork.Purchase(f_97732_.f_38840_, selected,
                            new int[]{1, 16, 64}[quantityMode]));
        });
        button(280, 300, 40, "←", () -> page = Math.max(0, page - 1));
        // Capped at the last page, which exists even when no offer matches.
        button(488, 300, 40, "→", () -> page = Math.min(pages() - 1, page + 1));
        // Fills the list for the fresh widgets so the first frame already shows rows.
        filter();
    }

    private int pages() {
        // Ceiling division with a floor of one page; e.g. 13 matches give (13 + 5) / 6 = 3 pages.
        return Math.max(1, (filtered.size() + ROWS - 1) / ROWS);
    }

    private void filter() {
        filtered.clear();
        // Before the box exists the query is empty, so every offer matches.
        String query = search == null ? "" : search.m_94155_().toLowerCase(Locale.ROOT).trim();
        List<MarketCatalog.Offer> catalog = MarketCatalog.offers();
        for (int i = 0; i < catalog.size(); i++) {
            MarketCatalog.Offer offer = catalog.get(i);
            // The id is compared without case folding while the display name is lower-cased, so an
            // id only matches in its own casing.
            if (query.isEmpty() || offer.id().contains(query)
                    || offer.stack(1).m_41786_().getString().toLowerCase(Locale.ROOT).contains(query))
                filtered.add(i);
        }
        // A selection hidden by the new query moves to the first match, or to -1 when nothing
        // matches.
        if (!filtered.contains(selected))
            selected = filtered.isEmpty() ? -1 : filtered.get(0);
        // Pulls the page back when the list shrank below it.
        page = Math.min(page, pages() - 1);
    }

    public void searchFor(String query) {
        // Setting the text fires the responder, which resets the page and refilters; in the meter
        // layout there is no box and nothing happens.
        if (search != null) search.m_94144_(query);
    }

    /**
     * Selects the first catalog entry with an equal id; with no match the selection stays, and the
     * page is not moved to show the entry.
     */
    public void chooseOffer(String id) {
        for (int i = 0; i < MarketCatalog.offers().size(); i++)
            if (MarketCatalog.offers().get(i).id().equals(id)) {
                selected = i;
                return;
            }
    }

    private static String number(long value) {
        // Groups digits by the ru-RU locale whatever the player's language is.
        return NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru-RU")).format(value);
    }

    private void text(GuiGraphics g, String text, int x, int y, int color) {
        // Unshadowed text at an offset from the layout origin.
        g.m_280056_(f_96547_, text, f_97735_ + x, f_97736_ + y, color, false);
    }

    private void fill(GuiGraphics g, int x, int y, int right, int bottom, int color) {
        g.m_280509_(f_97735_ + x, f_97736_ + y, f_97735_ + right, f_97736_ + bottom, color);
    }

    /**
     * An 18 px slot frame: a 1 px border around the 16 px item area at x, y.
     */
    private void slot(GuiGraphics g, int x, int y) {
        fill(g, x - 1, y - 1, x + 17, y + 17, EDGE);
        fill(g, x, y, x + 16, y + 16, BG);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float delta) {
        m_280273_(g);
        // Bit 2 of synced value 11 picks the meter label and bit 1 the market label; the other
        // layout's bit is ignored.
        automatic.m_93666_(Component.m_237113_(f_97732_.meter
                ? (f_97732_.value(11) & 2) != 0
                ? Texts.t("ui.axiom.legacy.42bbbb442b3a") : Texts.t("ui.axiom.legacy.36eac9200a75")
                : (f_97732_.value(11) & 1) != 0
                ? Texts.t("ui.axiom.legacy.7a05418f39d9") : Texts.t("ui.axiom.legacy.1f826174ca00")));
        if (!f_97732_.meter) {
            for (int i = 0; i < ROWS; i++) {
                int ix = page * ROWS + i;
                // Rows past the end of the filtered list are hidden, so the last page may show
                // fewer than six.
                rows[i].f_93624_ = ix < filtered.size();
                if (rows[i].f_93624_) {
                    int offerIndex = filtered.get(ix);
                    MarketCatalog.Offer o = MarketCatalog.offers().get(offerIndex);
                    // Names are cut to 162 px so the price still fits on the row.
                    String name = f_96547_.m_92834_(o.stack(1).m_41786_().getString(), 162);
                    rows[i].m_93666_(Component.m_237113_((offerIndex == selected ? "› " : "")
                            + name + "  · " + o.price()));
                }
            }
            int count = new int[]{1, 16, 64}[quantityMode];
            quantity.m_93666_(Component.m_237113_("× " + count));
            // Widened to long before multiplying, so a large price times 64 does not wrap.
            long cost = selected < 0 ? 0 : (long) MarketCatalog.offers().get(selected).price() * count;
            // Buying needs a selection, a balance covering the cost and enough stored energy for
            // one action.
            buy.f_93623_ = selected >= 0 && f_97732_.longValue(0) >= cost && f_97732_.energy() >= TradeBlockEntity.ACTION_COST;
            buy.m_93666_(Component.m_237113_(Texts.t("ui.axiom.legacy.b2aa5af56c1b") + number(cost) + " CR"));
        }
        // Pointer converted to virtual coordinates so hover and tooltips match the scaled drawing;
        // e.g. at scale 0.5 a pointer at 300 maps to 600.
        int mx = (int) (mouseX / uiScale);
        int my = (int) (mouseY / uiScale);
        // Everything drawn by super.render, including background, widgets and slots, is scaled
        // inside this push and pop.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(uiScale, uiScale, 1F);
        super.m_88315_(g, mx, my, delta);
        m_280072_(g, mx, my);
        g.m_280168_().m_85849_();
    }

    /**
     * Left empty so the default title and inventory captions are not drawn; renderBg draws its own
     * text.
     */
    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
    }

    @Override
    protected void m_7286_(GuiGraphics g, float delta, int mx, int my) {
        fill(g, 0, 0, f_97726_, f_97727_, EDGE);
        fill(g, 1, 1, f_97726_ - 1, f_97727_ - 1, BG);
        // A 3 px teal strip along the top inside the border.
        fill(g, 1, 1, f_97726_ - 1, 4, TEAL);
        text(g, f_97732_.meter ? Texts.t("ui.axiom.legacy.e84c54d58afa") : Texts.t("ui.axiom.legacy.2bdf715de18c"), 12, 14, TEAL);
        String balance = number(f_97732_.longValue(0)) + " CR";
        // Right-aligned 14 px from the right edge by subtracting the rendered text width.
        text(g, balance, f_97726_ - 14 - f_96547_.m_92895_(balance), 14, GOLD);
        text(g, Texts.t("ui.axiom.legacy.6a3e13ce2e8d"), 12, 30, MUTED);
        // Frames for the player's three inventory rows, with the hotbar 4 px lower below them.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                slot(g, 14 + col * 18, 238 + row * 18);
        for (int col = 0; col < 9; col++) slot(g, 14 + col * 18, 296);
        text(g, Texts.t("ui.axiom.legacy.c754e3b88e6c"), 14, 225, MUTED);
        if (f_97732_.meter) renderMeter(g);
        else renderMarket(g);
    }

    private void renderMarket(GuiGraphics g) {
        text(g, Texts.t("ui.axiom.legacy.a1399c527f31"), 12, 50, GOLD);
        text(g, Texts.t("ui.axiom.legacy.d4372b5d65c1"), 204, 50, TEAL);
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++) slot(g, 14 + col * 18, 65 + row * 18);
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 3; col++) slot(g, 204 + col * 18, 65 + row * 18);
        text(g, Texts.t("ui.axiom.legacy.47e0b713b7c0") + number(f_97732_.longValue(17)) + " CR", 12, 178, GOLD);
        text(g, Texts.t("ui.axiom.legacy.379a6c6bae9c") + number(f_97732_.energy()) + " FE", 12, 193, TEAL);
        // The synced state is clamped into STATES, so an out-of-range value shows the first or
        // last entry instead of failing.
        int state = Mth.m_14045_(f_97732_.value(16), 0, TradeBlockEntity.STATES.length - 1);
        text(g, f_96547_.m_92834_(TradeBlockEntity.STATES[state], 248), 12, 208,
                state == 5 || state == 6 ? TEAL : MUTED);
        g.m_280554_(f_96547_, Component.m_237113_(Texts.t("ui.axiom.legacy.c4661a1289ad")), f_97735_ + 192, f_97736_ + 130, 74, MUTED);
        fill(g, 271, 44, 272, 320, EDGE);
        if (selected >= 0) {
            ItemStack item = MarketCatalog.offers().get(selected).stack(1);
            g.m_280480_(item, f_97735_ + 282, f_97736_ + 263);
            text(g, f_96547_.m_92834_(item.m_41786_().getString(), 221), 304, 266, TEXT);
        }
        text(g, Texts.t("ui.axiom.legacy.8f290d494519"), 280, 284, MUTED);
        text(g, page + 1 + " / " + pages() + " · " + filtered.size() + Texts.t("ui.axiom.legacy.49874c1d2af7"), 335, 306, MUTED);
        text(g, Texts.t("ui.axiom.legacy.2625421a216e"), 192, 319, MUTED);
    }

    private void renderMeter(GuiGraphics g) {
        fill(g, 12, 51, 260, 164, PANEL);
        fill(g, 275, 51, 532, 164, PANEL);
        text(g, Texts.t("ui.axiom.legacy.0e1e8c4443c4"), 23, 62, MUTED);
        text(g, number(f_97732_.longValue(6)) + " FE", 23, 82, TEAL);
        text(g, Texts.t("ui.axiom.legacy.1cc386e2b117") + number(f_97732_.energy()) + " FE", 23, 107, TEXT);
        fill(g, 23, 127, 248, 134, BG);
        // Bar width scales to 225 px with floating division; e.g. half of CAPACITY fills 112 px.
        fill(g, 23, 127, 23 + (int) (225 * f_97732_.energy() / (double) TradeBlockEntity.CAPACITY), 134, TEAL);
        text(g, Texts.t("ui.axiom.legacy.6a091a567431"), 23, 145, GOLD);
        int index = Mth.m_14045_(f_97732_.value(10), 0, TradeBlockEntity.EXPORT_RATES.length - 1);
        text(g, Texts.t("ui.axiom.legacy.4bacdc33f181"), 286, 62, MUTED);
        text(g, number(TradeBlockEntity.EXPORT_RATES[index]) + " FE/t", 286, 82, TEAL);
        text(g, Texts.t("ui.axiom.legacy.a6041647f196") + number(f_97732_.longValue(12)) + " CR", 286, 108, TEXT);
        text(g, Texts.t("ui.axiom.legacy.8e8de234215c") + number(f_97732_.longValue(21)) + " CR", 286, 126, MUTED);
        int state = Mth.m_14045_(f_97732_.value(16), 0, TradeBlockEntity.STATES.length - 1);
        text(g, f_96547_.m_92834_(TradeBlockEntity.STATES[state], 240), 286, 145, GOLD);
        text(g, Texts.t("ui.axiom.legacy.b5f979c62aa8"), 18, 204, MUTED);
        g.m_280554_(f_96547_, Component.m_237113_(Texts.t("ui.axiom.legacy.950be1132ca8")), f_97735_ + 280, f_97736_ + 232, 246, TEXT);
    }

    @Override
    public boolean m_6375_(double x, double y, int mouseButton) {
        // Clicks, releases and drags are converted to virtual coordinates so hit tests line up
        // with the scaled widgets.
        return super.m_6375_(x / uiScale, y / uiScale, mouseButton);
    }

    @Override
    public boolean m_6348_(double x, double y, int mouseButton) {
        return super.m_6348_(x / uiScale, y / uiScale, mouseButton);
    }

    @Override
    public boolean m_7979_(double x, double y, int mouseButton, double dx, double dy) {
        return super.m_7979_(x / uiScale, y / uiScale, mouseButton, dx / uiScale, dy / uiScale);
    }

    @Override
    public boolean m_6050_(double x, double y, double amount) {
        // In the market layout, scrolling right of the divider pages the list, with wheel-up going
        // back; elsewhere the event passes on scaled.
        if (!f_97732_.meter && x / uiScale > f_97735_ + 270) {
            page = Mth.m_14045_(page + (amount > 0 ? -1 : 1), 0, pages() - 1);
            return true;
        }
        return super.m_6050_(x / uiScale, y / uiScale, amount);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // While the search box has focus it takes every key except Escape, so typing does
        // not trigger inventory keys.
        if (search != null && search.m_93696_() && key != GLFW.GLFW_KEY_ESCAPE)
            return search.m_7933_(key, scan, mods) || search.m_94204_();
        return super.m_7933_(key, scan, mods);
    }
}
