/*
 * Checks the guide opened by the field manual on a started client: navigation between home,
 * catalogue, articles, chapters and the plant atlas, the back history, and resuming the last page
 * once the screen is closed. Each test goes through openHome, because the bookmarked pages live in
 * client state that outlasts a single test. Clicks go through the client's mouse just inside a
 * widget's top-left corner, and page content is read from the texts of one rendered frame.
 */
package dev.axiom.industrial.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.Content;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.Texts;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;

/** The field manual opens the guide: home, catalogue, chapters, history, bookmark and the atlas link. */
class GuideTest {
    /**
     * Strings are joined with newlines here, so a match cannot straddle two drawn strings.
     */
    private static String shown(Minecraft minecraft) {
        GuiGraphics frame = minecraft.renderFrame(0, -1, -1);
        return String.join("\n", frame.texts.stream().map(GuiGraphics.Text::text).toList());
    }

    /**
     * Only active widgets whose label equals the text exactly are matched, unlike
     * ReactorClientTest.click, which takes the first prefix match; the click lands two pixels
     * inside the top-left corner.
     */
    private static void click(Minecraft minecraft, String label) {
        AbstractWidget button = minecraft.f_91080_.m_6702_().stream()
                .filter(w -> w instanceof AbstractWidget b && b.m_6035_().getString().equals(label) && b.f_93623_)
                .map(w -> (AbstractWidget) w).findFirst().orElseThrow(() -> new AssertionError("no button " + label));
        minecraft.click(button.m_252754_() + 2, button.m_252907_() + 2);
    }

    private static String header(String key) { return Texts.t(key); }

    /**
     * The manual resumes the pages bookmarked when it was last closed in this client session (maybe by another
     * test): the player steps back out of any atlas page and goes to the guide's home page.
     */
    private static GuideScreen openHome(Minecraft minecraft) {
        minecraft.f_91072_.m_233721_(minecraft.f_91074_, InteractionHand.MAIN_HAND);
        assertTrue(ManualNavigation.isManual(minecraft.f_91080_), String.valueOf(minecraft.f_91080_));
        while (minecraft.f_91080_ instanceof PlantScreen) click(minecraft, Texts.t("ui.axiom.legacy.d82fb50af133"));
        // The loop before this clicks the back-out button until no PlantScreen is open; only then
        // must the screen be a GuideScreen.
        GuideScreen guide = assertInstanceOf(GuideScreen.class, minecraft.f_91080_);
        click(minecraft, Texts.t("ui.axiom.legacy.bd3a5be11e2a"));
        return guide;
    }

    @Test
    void manualOpensTheGuideThatNavigatesAndResumesWhereItWasClosed() {
        Minecraft minecraft = net.minecraft.client.main.Main.start();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server.m_6846_().m_11314_().get(0);
        // The first-login manual is in the selected hotbar slot; using it opens the guide on the client.
        assertTrue(player.m_21205_().m_150930_(Axiom.ITEM_MAP.get("field_manual").get()));
        GuideScreen guide = openHome(minecraft);
        String home = shown(minecraft);
        assertTrue(home.contains(header("ui.axiom.legacy.c3ba5d287dcf")));
        long machines = Content.BLOCKS.stream().filter(d -> d.kind().equals("machine")).count();
        // Every count on the home page is looked for in US grouping with the commas turned into
        // spaces: 1234 is searched as "1 234".
        for (long count : new long[] {Encyclopedia.ARTICLES.size(), machines, Content.PROCESSES.size(), PlantLayouts.ALL.size()})
            assertTrue(home.contains(String.format(java.util.Locale.US, "%,d", count).replace(',', ' ')), count + " in " + home);

        // Catalogue of every article.
        click(minecraft, Texts.t("ui.axiom.legacy.1f19a3e20ee2"));
        String catalogue = shown(minecraft);
        assertTrue(catalogue.contains(header("ui.axiom.legacy.e810dcde9c40")));
        // The full catalogue shows the count label followed by the total number of articles; after
        // the search text is typed, that exact string must be gone because fewer articles match.
        assertTrue(catalogue.contains(Texts.t("ui.axiom.legacy.1bee7400e81b") + Encyclopedia.ARTICLES.size()), catalogue);
        // Typing narrows the catalogue to the matching articles.
        var box = minecraft.f_91080_.m_6702_().stream().filter(w -> w instanceof EditBox).map(w -> (EditBox) w).findFirst().orElseThrow();
        // The search box is the first EditBox on the screen; clicking it focuses it so the typed
        // text goes there.
        minecraft.click(box.m_252754_() + 2, box.m_252907_() + 2);
        minecraft.type("crusher");
        String found = shown(minecraft);
        assertTrue(!found.contains(Texts.t("ui.axiom.legacy.1bee7400e81b") + Encyclopedia.ARTICLES.size()), found);
        // A card opens its article.
        Encyclopedia.Article crusher = Encyclopedia.get("crusher");
        click(minecraft, crusher.name());
        String article = shown(minecraft);
        assertTrue(article.contains(header("ui.axiom.legacy.6837ff2fcb01")) && article.contains(crusher.id()), article);

        // Chapters: the reactor chapter (index 8) links to the atlas of the reactor plant.
        click(minecraft, Texts.t("ui.axiom.legacy.a134d62e838e"));
        assertTrue(shown(minecraft).contains("01 / " + GuideChapters.ALL.get(0).title()));
        // selectChapter takes a zero-based index while the page label is one-based and two digits
        // wide: index 8 is shown as "09 / " with the ninth title.
        guide.selectChapter(8);
        assertTrue(shown(minecraft).contains("09 / " + GuideChapters.ALL.get(8).title()));
        click(minecraft, Texts.t("ui.axiom.legacy.4c559e2264d6"));
        assertInstanceOf(PlantScreen.class, minecraft.f_91080_);
        // Sets the same GuideScreen object back directly instead of going back from the atlas, so
        // its history must still hold the chapter pages.
        minecraft.m_91152_(guide);

        // Back walks the history: chapter 9, chapter 1, then the article.
        click(minecraft, "←");
        assertTrue(shown(minecraft).contains("01 / " + GuideChapters.ALL.get(0).title()));
        click(minecraft, "←");
        assertTrue(shown(minecraft).contains(header("ui.axiom.legacy.6837ff2fcb01")));

        // Closing and using the manual again resumes the same page.
        click(minecraft, "×");
        assertNull(minecraft.f_91080_);
        minecraft.f_91072_.m_233721_(minecraft.f_91074_, InteractionHand.MAIN_HAND);
        GuideScreen resumed = assertInstanceOf(GuideScreen.class, minecraft.f_91080_);
        // Using the manual again builds a new GuideScreen, yet it shows the article and its back
        // step reaches the catalogue, so the history outlives the screen object.
        assertTrue(resumed != guide);
        assertTrue(shown(minecraft).contains(header("ui.axiom.legacy.6837ff2fcb01")));
        click(minecraft, "←");
        assertTrue(shown(minecraft).contains(header("ui.axiom.legacy.e810dcde9c40")));
        assertSame(resumed, minecraft.f_91080_);
        // The manual is still a single item after both uses, so opening the guide does not consume
        // it.
        assertEquals(1, player.m_21205_().m_41613_());
    }

    @Test
    void recipesPageListsTheProcessesOfAnItemWithTheirCostAndPreviewModes() {
        Minecraft minecraft = net.minecraft.client.main.Main.start();
        GuideScreen guide = openHome(minecraft);
        // Takes the first process whose output lies in the mod's own namespace and opens that
        // item's recipe page.
        var process = Content.PROCESSES.stream().filter(p -> p.output().startsWith("axiom:")).findFirst().orElseThrow();
        guide.showItem(process.output(), false);
        String page = shown(minecraft);
        assertTrue(page.contains(header("ui.axiom.legacy.017b8d89fbce")));
        // Process rows are counted as widgets exactly 172 by 20 pixels whose top is above y 391,
        // so a change to the row size or to the page layout changes this count.
        long listed = minecraft.f_91080_.m_6702_().stream().filter(w -> w instanceof AbstractWidget b && b.m_5711_() == 172 && b.m_93694_() == 20 && b.m_252907_() < 391).count();
        long expected = Content.PROCESSES.stream().filter(p -> p.output().equals(process.output())).count();
        assertEquals(expected, listed);
        // The cost shows FE per tick, then the total fe × ticks in US grouping with spaces: 128
        // FE/t over 200 ticks gives "128 FE/t / 25 600".
        String cost = process.fe() + " FE/t / " + String.format(java.util.Locale.US, "%,d", (long) process.fe() * process.ticks()).replace(',', ' ');
        assertTrue(page.contains(cost), cost + " in " + page);
        // The difficulty preview button steps through the four modes.
        String mode = minecraft.f_91080_.m_6702_().stream().filter(w -> w instanceof AbstractWidget b
                && b.m_6035_().getString().startsWith(Texts.t("ui.axiom.legacy.d35c2e34ae60"))).map(w -> ((AbstractWidget) w).m_6035_().getString()).findFirst().orElseThrow();
        // The preview button is found by its label prefix because the rest of its label changes
        // with the mode; after one click, a button with the same prefix but a different label must
        // exist.
        click(minecraft, mode);
        assertTrue(minecraft.f_91080_.m_6702_().stream().anyMatch(w -> w instanceof AbstractWidget b
                && b.m_6035_().getString().startsWith(Texts.t("ui.axiom.legacy.d35c2e34ae60")) && !b.m_6035_().getString().equals(mode)));
    }
}
