/*
 * Drives the creative structure gun's catalogue screen, its undo, and the survival blueprint pin
 * through a live client and server. Each test starts a fresh client, acts through the local player
 * or raw network calls, and ticks the server so that requests are applied. It then reads the gun's
 * tag, the level blocks, the construction journal and the player's messages. A placed plant is
 * tracked in the journal, so undo can restore every cell except one the player rebuilt. Static
 * client state, such as the pinned blueprint, the client mode and the manual bookmark, is cleared
 * after each test.
 */
package dev.axiom.industrial.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.Texts;
import dev.axiom.industrial.construction.ConstructionJournal;
import dev.axiom.industrial.construction.ConstructionNetwork;
import dev.axiom.industrial.construction.ConstructionService;
import dev.axiom.industrial.construction.CreativeStructureGunItem;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The construction catalogue and undo through the gun's screen, and the survival blueprint assistant. */
class ConstructionClientTest {
    /**
     * A fixed site, away from the spawn player's position, where a stone floor is laid and a plant
     * is built.
     */
    static final BlockPos SURFACE = new BlockPos(-40, -50, 40);
    private Minecraft minecraft;
    private MinecraftServer server;
    private ServerPlayer player;

    /**
     * Resolves a translated label by its legacy key, so clicks find buttons by their current text.
     */
    private static String legacy(String hex) { return Texts.t("ui.axiom.legacy." + hex); }

    private void startCreative() {
        minecraft = Main.start();
        server = ServerLifecycleHooks.getCurrentServer();
        player = server.m_6846_().m_11314_().get(0);
        player.m_143403_(GameType.CREATIVE);
        // The gun goes into the main hand because the network selection checks below refer to that
        // hand.
        player.m_21008_(InteractionHand.MAIN_HAND, MachineEntity.stack("creative_structure_gun", 1));
    }

    /** Right click with the gun, sneaking or not, as the local player. */
    private void useGun(boolean sneaking) {
        // Sneaking is set on both the client player and the server player, because each side
        // checks it before the use is sent and handled. Both are reset afterwards so later uses
        // aren't taken as sneaking.
        minecraft.f_91074_.m_20260_(sneaking);
        player.m_20260_(sneaking);
        minecraft.f_91072_.m_233721_(minecraft.f_91074_, InteractionHand.MAIN_HAND);
        minecraft.f_91074_.m_20260_(false);
        player.m_20260_(false);
    }

    private CompoundTag gunTag() {
        // Reads the gun's sub-tag from the server-side stack, so it reflects only what the server
        // accepted.
        return player.m_21205_().m_41783_().m_128469_(CreativeStructureGunItem.TAG);
    }

    @Test
    void sneakUseOpensTheCatalogueWhoseConfirmationSelectsThePlant() {
        startCreative();
        useGun(true);
        ConstructionScreen screen = assertInstanceOf(ConstructionScreen.class, minecraft.f_91080_);
        assertEquals("reactor_controller", screen.selectedId());
        // The list opens on the page of the selection; the press is on the first page.
        ReactorClientTest.click(minecraft, "‹");
        ReactorClientTest.click(minecraft, GuideScreen.itemName("hydraulic_press").getString());
        assertEquals("hydraulic_press", screen.selectedId());
        // The same control is pressed twice; together with the selection this stores Rotation 2,
        // along with the Replace flag that the later clicks set.
        ReactorClientTest.click(minecraft, legacy("1ee21989134a"));
        ReactorClientTest.click(minecraft, legacy("1ee21989134a"));
        ReactorClientTest.click(minecraft, legacy("66ba99450347"));
        ReactorClientTest.click(minecraft, legacy("3d05f99f3516"));
        // The confirm click closes the screen at once, but the tag changes only after the next
        // tick handles the request.
        assertNull(minecraft.f_91080_);
        Main.tick(minecraft, server);
        assertEquals("hydraulic_press", gunTag().m_128461_("Plant"));
        assertEquals(2, gunTag().m_128451_("Rotation"));
        assertTrue(gunTag().m_128471_("Replace"));
        // Forged selections from the client change nothing.
        CompoundTag before = gunTag().m_6426_();
        // An id that isn't a plant, a rotation of 4, and the off hand, which doesn't hold the gun,
        // must each be refused by the server.
        ConstructionNetwork.select(InteractionHand.MAIN_HAND, "minecraft:bedrock", 0, false);
        ConstructionNetwork.select(InteractionHand.MAIN_HAND, "reactor_controller", 4, false);
        ConstructionNetwork.select(InteractionHand.OFF_HAND, "reactor_controller", 0, false);
        Main.tick(minecraft, server);
        assertEquals(before, gunTag());
        // A survival player gets no catalogue and is told why.
        player.m_143403_(GameType.SURVIVAL);
        // The tick makes the client see the changed game mode before the gun is used again.
        Main.tick(minecraft, server);
        useGun(true);
        assertNull(minecraft.f_91080_);
        assertEquals("Строитель доступен только в творческом режиме.", player.received.get(player.received.size() - 1).getString());
    }

    @Test
    void undoFromTheCatalogueRestoresTheSiteButKeepsACellAPlayerRebuilt() {
        startCreative();
        ServerLevel level = server.m_129783_();
        level.m_46597_(SURFACE, Blocks.f_50069_.m_49966_());
        player.m_6034_(SURFACE.m_123341_() + .5, SURFACE.m_123342_() + 38, SURFACE.m_123343_() + .5);
        player.m_146926_(90f);
        // Selects the press on the server directly, skipping the screen, so this test covers only
        // build and undo.
        assertTrue(ConstructionNetwork.applySelection(player, new ConstructionNetwork.Selection("hydraulic_press", 0, false, InteractionHand.MAIN_HAND)));
        Main.tick(minecraft, server);
        useGun(false);
        // Building can take several ticks; the loop stops once the service is no longer busy, or
        // after 10 ticks.
        for (int i = 0; i < 10 && ConstructionService.busy(player.m_20148_()); i++) Main.tick(minecraft, server);
        BlockPos origin = SURFACE.m_6630_(2);
        assertTrue(level.m_8055_(origin).m_60713_(Axiom.BLOCK_MAP.get("hydraulic_press").get()));
        // The player breaks the frame under the controller and puts the same block back.
        BlockPos frame = SURFACE.m_7494_();
        // Breaking the frame cell and placing the same block back makes the journal record that
        // cell as a conflict.
        assertTrue(player.f_8941_.m_9280_(frame));
        ItemStack gun = player.m_21205_();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Axiom.ITEM_MAP.get("structural_frame").get()));
        player.f_8941_.m_7179_(player, level, player.m_21205_(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(SURFACE), Direction.UP, SURFACE, false));
        assertTrue(level.m_8055_(frame).m_60713_(Axiom.BLOCK_MAP.get("structural_frame").get()));
        player.m_21008_(InteractionHand.MAIN_HAND, gun);
        var entry = ConstructionJournal.get(server).entry(player.m_20148_());
        // Undo depends on this conflict flag to keep the rebuilt cell instead of clearing it.
        assertTrue(entry.changes.stream().anyMatch(c -> c.pos.equals(frame) && c.conflict));
        // Undo from the catalogue.
        Main.tick(minecraft, server);
        useGun(true);
        assertInstanceOf(ConstructionScreen.class, minecraft.f_91080_);
        ReactorClientTest.click(minecraft, legacy("74bdfc709de9"));
        // Ten ticks are given for the undo, and the service must finish within them.
        for (int i = 0; i < 10; i++) Main.tick(minecraft, server);
        assertFalse(ConstructionService.busy(player.m_20148_()));
        assertTrue(level.m_8055_(frame).m_60713_(Axiom.BLOCK_MAP.get("structural_frame").get()));
        for (var cell : PlantLayouts.get("hydraulic_press").cells()) {
            BlockPos pos = PlantLayouts.world(origin, Direction.NORTH, cell);
            // Every other cell of the layout must be empty again, while the rebuilt frame and the
            // stone floor stay.
            if (!pos.equals(frame)) assertTrue(level.m_46859_(pos), pos.toString());
        }
        assertTrue(level.m_8055_(SURFACE).m_60713_(Blocks.f_50069_));
        // A finished undo drops the player's journal entry, so a second undo has nothing to act
        // on.
        assertNull(ConstructionJournal.get(server).entry(player.m_20148_()));
        assertEquals("Отмена: восстановлено 10; сохранено изменённых блоков 1. Предметы не выпадают.",
                player.received.get(player.received.size() - 1).getString());
    }

    private static boolean hudShown(Minecraft minecraft) {
        // Renders a frame and looks for the status line formatted with the values 0, 2 and 0,
        // which matches the two cells missing on layer 0 as the assertions below count them.
        return minecraft.renderFrame(0, -1, -1).texts.stream().anyMatch(t -> t.text().equals(Texts.t("ui.axiom.blueprint.status", GuideScreen.itemName("commercial_power_station"), 0, 2, 0)));
    }

    @Test
    void pinnedBlueprintShowsGhostsAndAHudLineUntilEveryCellIsRight() {
        // Starts a client set up by PowerClientTest, with a commercial power station at its
        // origin.
        minecraft = PowerClientTest.stationAtlas(0);
        server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel level = server.m_129783_();
        // A returning player: the first-join welcome was already gone through.
        WelcomeClient.modelsChosen();
        ReactorClientTest.click(minecraft, Texts.t("ui.axiom.blueprint.pin"));
        assertTrue(SurvivalBlueprint.active());
        for (int i = 0; i < 10; i++) Main.tick(minecraft, server);
        // Layer 0 lacks the turbine blade and the pump housing.
        assertEquals(0, SurvivalBlueprint.selectedLayer());
        assertEquals(2, SurvivalBlueprint.visibleCount());
        // The failure message prints every text drawn in the frame, to show what appeared instead.
        assertTrue(hudShown(minecraft), minecraft.renderFrame(0, -1, -1).texts.toString());
        // F7 hides the hints and shows them again.
        minecraft.keyPress(GLFW.GLFW_KEY_F7, 0);
        minecraft.keyRelease(GLFW.GLFW_KEY_F7);
        Main.tick(minecraft, server);
        assertFalse(hudShown(minecraft));
        minecraft.keyPress(GLFW.GLFW_KEY_F7, 0);
        minecraft.keyRelease(GLFW.GLFW_KEY_F7);
        Main.tick(minecraft, server);
        assertTrue(hudShown(minecraft));
        // Every cell right: the pin clears itself with a message.
        for (var cell : PlantLayouts.get("commercial_power_station").cells())
            if (!cell.id().equals("air") && !cell.id().equals("commercial_power_station"))
                level.m_46597_(PlantLayouts.world(PowerClientTest.ORIGIN, Direction.NORTH, cell), PlantLayouts.state(cell.id()));
        for (int i = 0; i < 10; i++) Main.tick(minecraft, server);
        assertFalse(SurvivalBlueprint.active());
        // The pin clears itself and the client player is shown the completion message.
        assertTrue(minecraft.f_91074_.shown.stream().anyMatch(c -> c.m_214077_() instanceof TranslatableContents t
                && t.m_237508_().equals("ui.axiom.blueprint.completed")));
    }

    @AfterEach
    void forget() throws ReflectiveOperationException {
        // These are static fields, so without resetting them a pinned blueprint, a changed client
        // mode or a manual bookmark would carry into the next test. The bookmark is private, which
        // is why it is reached through reflection.
        SurvivalBlueprint.clear();
        Axiom.clientMode = 1;
        Field bookmark = ManualNavigation.class.getDeclaredField("bookmark");
        bookmark.setAccessible(true);
        bookmark.set(null, List.of());
    }
}
