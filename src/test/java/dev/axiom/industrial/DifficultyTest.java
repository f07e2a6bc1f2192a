/*
 * Drives the client and server together through the first login and checks how the world
 * difficulty is offered, chosen, locked and saved. Each test starts a client, looks up the server
 * it runs and takes that server's first player. It then advances both sides with ticks, reads the
 * open screen, clicks its buttons by translation key through press, and checks server state
 * through WorldDifficulty and Axiom. clientMode and ASSEMBLED_MODELS are static, so the setup and
 * teardown put them back before the next test.
 */
package dev.axiom.industrial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.axiom.industrial.client.DifficultyScreen;
import dev.axiom.industrial.client.ModelPreferenceScreen;
import dev.axiom.industrial.client.WelcomeClient;
import dev.axiom.industrial.client.WelcomeScreen;
import dev.axiom.industrial.core.Difficulty;
import dev.axiom.industrial.effects.EffectsClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The world difficulty: the login welcome, the one-time choice, /axiom setup and the saved lock. */
class DifficultyTest {
    private Minecraft client;
    private MinecraftServer server;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        // The server is looked up only after the client start has run, so it is the server that
        // start brought up.
        client = net.minecraft.client.main.Main.start();
        server = ServerLifecycleHooks.getCurrentServer();
        player = server.m_6846_().m_11314_().get(0);
        // Every test begins from 1 whatever an earlier test left; the lock tests then check that
        // it moves to the chosen ordinal.
        Axiom.clientMode = 1;
    }

    /**
     * The model tests switch ASSEMBLED_MODELS either way, and this puts it back to true after
     * every test, whether the test passed or failed.
     */
    @AfterEach
    void resetClientState() {
        EffectsClientConfig.ASSEMBLED_MODELS.set(true);
        Axiom.clientMode = 1;
    }

    /**
     * Each step ticks client and server together. Nine steps after login are one short of the
     * welcome delay, and the tenth opens it.
     */
    private void ticks(int n) {
        for (int i = 0; i < n; i++) net.minecraft.client.main.Main.tick(client, server);
    }

    /**
     * Renders one frame and joins its drawn texts into one string. The tests search it for English
     * labels and for any ui.axiom. key left untranslated.
     */
    private String shown() {
        return client.renderFrame(0, -1, -1).texts.toString();
    }

    /**
     * Yields null for plain text and for arguments that are not Components, so callers can compare
     * with equals without a null check.
     */
    private static String key(Object c) {
        return c instanceof Component m && m.m_214077_() instanceof TranslatableContents t ? t.m_237508_() : null;
    }

    /**
     * This cast has no check. press reaches it only after key has matched the label, which proves
     * the label is translatable.
     */
    private static Object[] args(Component c) {
        return ((TranslatableContents) c.m_214077_()).m_237523_();
    }

    /** Clicks the first button on the open screen whose label is {@code labelKey} (with this first argument key, if given). */
    private void press(String labelKey, String argKey) {
        // Children are searched in order and the first match wins; the argument key tells apart
        // the select buttons, which share one label.
        for (var child : client.f_91080_.m_6702_()) {
            if (child instanceof AbstractWidget w && labelKey.equals(key(w.m_6035_()))
                    && (argKey == null || argKey.equals(key(args(w.m_6035_())[0])))) {
                // Clicks the widget's centre. A widget at x 100 with width 200 is clicked at x
                // 200, and y works the same way with the height.
                client.click(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0);
                return;
            }
        }
        // The message names the key and the open screen, so a failed lookup shows what was on
        // screen.
        throw new AssertionError("no button " + labelKey + " on " + client.f_91080_);
    }

    /** From login: the welcome after ten settled ticks, then its continue button. */
    private void welcomeAndContinue() {
        ticks(10);
        assertInstanceOf(WelcomeScreen.class, client.f_91080_);
        press("ui.axiom.welcome.continue", null);
    }

    private void choose(Difficulty difficulty) {
        press("ui.axiom.difficulty.select", difficulty.translationKey());
    }

    /**
     * The operator entry is added before login. It is built from the offline id of the same name,
     * so it matches the player that login creates.
     */
    private ServerPlayer secondPlayer(boolean operator) {
        if (operator) server.m_6846_().m_5749_(new GameProfile(PlayerList.offlineId("Second"), "Second"));
        return server.m_6846_().login("Second");
    }

    @Test
    void loginWelcomeOpensAfterTenSettledTicksAndContinueOpensTheChoice() {
        // Nine ticks: no screen yet, and the status still waits for entry.
        ticks(9);
        assertNull(client.f_91080_);
        assertEquals("waiting_entry", WelcomeClient.status().stage());
        ticks(1);
        assertInstanceOf(WelcomeScreen.class, client.f_91080_);
        assertEquals("welcome", WelcomeClient.status().stage());
        String frame = shown();
        // A raw ui.axiom. key in the frame would mean a label with no translation.
        assertTrue(frame.contains("Continue") && !frame.contains("ui.axiom."), frame);
        press("ui.axiom.welcome.continue", null);
        assertInstanceOf(DifficultyScreen.class, client.f_91080_);
        frame = shown();
        assertTrue(frame.contains("Choose the world mode") && !frame.contains("ui.axiom."), frame);
        // Continue opens the choice on both sides: the server player holds a DifficultyMenu, and
        // the client screen wraps the client player's matching menu.
        assertInstanceOf(DifficultyMenu.class, player.f_36096_);
        assertSame(client.f_91074_.f_36096_, ((DifficultyScreen) client.f_91080_).m_6262_());
        ticks(1);
        assertEquals("waiting_difficulty", WelcomeClient.status().stage());
    }

    @Test
    void choiceLocksTheWorldTellsEveryoneAndThenAsksForModels() {
        ServerPlayer second = secondPlayer(true);
        welcomeAndContinue();
        // The operator second player is also made ready, so two choice menus are open when the
        // host chooses.
        WorldDifficulty.entryReady(second);
        DifficultyMenu secondMenu = (DifficultyMenu) second.f_36096_;
        choose(Difficulty.CASUAL);
        WorldDifficulty world = WorldDifficulty.get(server);
        assertTrue(world.locked());
        assertEquals(Difficulty.CASUAL, world.difficulty());
        assertEquals(Difficulty.CASUAL, Axiom.difficulty());
        assertEquals(Difficulty.CASUAL.ordinal(), Axiom.clientMode);
        assertNull(client.f_91080_);
        // The menu fields match again for both players, so the second player's choice menu closed
        // too, not only the chooser's.
        assertSame(player.f_36095_, player.f_36096_);
        assertSame(second.f_36095_, second.f_36096_);
        for (ServerPlayer p : new ServerPlayer[]{player, second})
            assertEquals("ui.axiom.difficulty.locked", key(p.received.get(p.received.size() - 1)));
        // The other player's choice comes too late and changes nothing.
        assertFalse(secondMenu.m_6366_(second, Difficulty.BRUTAL.ordinal()));
        assertEquals(Difficulty.CASUAL, WorldDifficulty.get(server).difficulty());

        // Ten ticks after the lock, the model screen opens; keeping blocks turns assembled models
        // off and completes the flow.
        ticks(10);
        assertInstanceOf(ModelPreferenceScreen.class, client.f_91080_);
        press("ui.axiom.models.keep_blocks", null);
        assertFalse(EffectsClientConfig.ASSEMBLED_MODELS.get());
        assertEquals("complete", WelcomeClient.status().stage());
        assertNull(client.f_91080_);
    }

    @Test
    void modelChoiceEnablesAssembledModels() {
        // Starting from off shows that the enable button changes the option rather than leaving
        // its default.
        EffectsClientConfig.ASSEMBLED_MODELS.set(false);
        welcomeAndContinue();
        choose(Difficulty.BRUTAL);
        ticks(10);
        press("ui.axiom.models.enable", null);
        assertTrue(EffectsClientConfig.ASSEMBLED_MODELS.get());
        assertEquals("complete", WelcomeClient.status().stage());
    }

    @Test
    void lockedWorldWelcomesWithItsModeAndOffersNoChoice() {
        // Locks the world directly, then logs the player out and in, so the login itself must
        // carry the saved mode to the client.
        WorldDifficulty.get(server).choose(Difficulty.ENGINEER.ordinal());
        server.m_6846_().logout(player);
        player = server.m_6846_().login("Player");
        assertEquals(Difficulty.ENGINEER.ordinal(), Axiom.clientMode);
        assertTrue(WelcomeClient.status().modeKnown());
        welcomeAndContinue();
        assertNull(client.f_91080_);
        assertSame(player.f_36095_, player.f_36096_);
        ticks(10);
        assertInstanceOf(ModelPreferenceScreen.class, client.f_91080_);
    }

    @Test
    void setupStartsTheChoiceAgainForAPlayerWhoMayNowChoose() {
        // The second player's welcome went on while it could not choose, so no choice opened.
        ServerPlayer second = secondPlayer(false);
        // Not yet an operator, so entryReady opens nothing; the player is then made operator and
        // runs setup itself.
        WorldDifficulty.entryReady(second);
        assertSame(second.f_36095_, second.f_36096_);
        server.m_6846_().m_5749_(second.m_36316_());
        assertEquals(1, server.m_129892_().performPrefixedCommand(second.m_20203_(), "/axiom setup"));
        DifficultyMenu menu = assertInstanceOf(DifficultyMenu.class, second.f_36096_);
        assertTrue(menu.m_6366_(second, Difficulty.EXPERT.ordinal()));
        assertEquals(Difficulty.EXPERT, WorldDifficulty.get(server).difficulty());
        // Once locked, setup welcomes with the mode and offers no choice.
        Axiom.clientMode = Difficulty.CASUAL.ordinal();
        assertEquals(1, server.m_129892_().performPrefixedCommand(player.m_20203_(), "/axiom setup"));
        assertEquals(Difficulty.EXPERT.ordinal(), Axiom.clientMode);
        welcomeAndContinue();
        assertNull(client.f_91080_);
        assertSame(player.f_36095_, player.f_36096_);
    }

    @Test
    void onlyOperatorsMayChooseAndOnlyWhileUnlocked() {
        ServerPlayer guest = secondPlayer(false);
        WorldDifficulty.entryReady(guest);
        assertSame(guest.f_36095_, guest.f_36096_);
        assertFalse(WorldDifficulty.canChoose(guest));
        // A menu built by hand still checks the player when clicked, so the guest's choice is
        // refused and the world stays unlocked.
        DifficultyMenu forced = new DifficultyMenu(1, guest.m_150109_());
        assertFalse(forced.m_6366_(guest, Difficulty.CASUAL.ordinal()));
        assertFalse(WorldDifficulty.get(server).locked());
        welcomeAndContinue();
        DifficultyMenu menu = (DifficultyMenu) player.f_36096_;
        // Ids 4 and -1 are refused and lock nothing; a real ordinal then locks, and after that
        // even the chooser may not choose.
        assertFalse(menu.m_6366_(player, 4));
        assertFalse(menu.m_6366_(player, -1));
        assertFalse(WorldDifficulty.get(server).locked());
        assertTrue(menu.m_6366_(player, Difficulty.EXPERT.ordinal()));
        assertFalse(WorldDifficulty.canChoose(player));
    }

    @Test
    void lockSurvivesSaveAndReload() {
        welcomeAndContinue();
        choose(Difficulty.BRUTAL);
        // After this write and reload, a fresh WorldDifficulty reads BRUTAL back, and the file
        // stores its ordinal under Mode.
        var storage = server.m_129783_().m_8895_();
        storage.m_78151_();
        storage.reload();
        WorldDifficulty loaded = WorldDifficulty.get(server);
        assertTrue(loaded.locked());
        assertEquals(Difficulty.BRUTAL, loaded.difficulty());
        assertEquals(Difficulty.BRUTAL.ordinal(), storage.file("axiom_world_difficulty").m_128451_("Mode"));
        assertFalse(loaded.choose(Difficulty.CASUAL.ordinal()));
    }

    @Test
    void missingOrMalformedSavedModeLoadsUnlockedAndCanStillBeChosen() {
        var storage = server.m_129783_().m_8895_();
        // Writes the data once, so the file exists for the edits below.
        WorldDifficulty.get(server).m_77762_();
        storage.m_78151_();
        // The edits run in turn on the same file: Mode is removed, then set to 4, to -999 and to a
        // string.
        Runnable[] edits = {
            () -> storage.file("axiom_world_difficulty").m_128473_("Mode"),
            () -> storage.file("axiom_world_difficulty").m_128405_("Mode", 4),
            () -> storage.file("axiom_world_difficulty").m_128405_("Mode", -999),
            () -> storage.file("axiom_world_difficulty").m_128359_("Mode", "BRUTAL"),
        };
        for (Runnable edit : edits) {
            edit.run();
            storage.reload();
            WorldDifficulty loaded = WorldDifficulty.get(server);
            assertFalse(loaded.locked());
            // An unreadable mode loads as -1, and Axiom then reports EXPERT for a world that has
            // no choice yet.
            assertEquals(-1, loaded.mode());
            assertEquals(Difficulty.EXPERT, Axiom.difficulty());
        }
        welcomeAndContinue();
        choose(Difficulty.ENGINEER);
        assertEquals(Difficulty.ENGINEER, WorldDifficulty.get(server).difficulty());
    }
}
