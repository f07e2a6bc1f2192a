/*
 * Exercises vehicles end to end through a started client, comparing the server's VehicleEntity
 * with the client's copy. Setup lays a 25 by 61 stone floor at y 63, places the player on it in
 * first person, and clicks through the welcome, the EXPERT difficulty and the model prompts, so no
 * screen is left open. ride() deploys a vehicle item, supplies it and seats the player; tests then
 * hold keys, click screen coordinates and render frames. stop() undoes key and camera state, and
 * gameTests() runs named game-test methods in arenas 160 blocks apart along x.
 */
package dev.axiom.industrial.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.core.Difficulty;
import dev.axiom.industrial.testing.VehicleClearanceGameTests;
import dev.axiom.industrial.testing.VehicleDiagonalGameTests;
import dev.axiom.industrial.testing.VehicleGameTests;
import dev.axiom.industrial.vehicle.VehicleEntity;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Vehicles through the client: keys drive the server's physics, the cargo screen, the HUD, renderer and camera. */
class VehicleClientTest {
    /**
     * Texture whose translucent batch the renderer test expects to be non-empty.
     */
    private static final ResourceLocation SKIN = new ResourceLocation("axiom", "textures/entity/transport_engineering.png");
    private Minecraft client;
    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer player;
    /**
     * Static, so the offset keeps growing across all tests in one run; it rises by 160 before each
     * use, which puts the first arena at x 1160.
     */
    private static int arena = 1000;

    @BeforeEach
    void start() {
        client = Main.start();
        server = ServerLifecycleHooks.getCurrentServer();
        level = server.m_129783_();
        player = server.m_6846_().m_11314_().get(0);
        // Stone floor from x 0 to 24 and z 0 to 60 at y 63, so vehicles deployed at y 64 have
        // solid ground and room to drive along z.
        for (BlockPos pos : BlockPos.m_121976_(0, 63, 0, 24, 63, 60)) level.m_46597_(pos, Blocks.f_50069_.m_49966_());
        player.m_7678_(12.5, 64, 2.5, 0, 0);
        client.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        // The first login's welcome, the world's difficulty and the model preference come first.
        ticks(10);
        pressButton("ui.axiom.welcome.continue", null);
        pressButton("ui.axiom.difficulty.select", Difficulty.EXPERT.translationKey());
        // Ten more ticks let the next screen open before its button is looked up; pressButton
        // throws if the current screen lacks it.
        ticks(10);
        pressButton("ui.axiom.models.enable", null);
        assertNull(client.f_91080_);
    }

    /**
     * Returns the translation key of a component built from translatable contents, and null for
     * any other, which never equals a label key.
     */
    private static String key(Component c) {
        return c.m_214077_() instanceof TranslatableContents t ? t.m_237508_() : null;
    }

    private void pressButton(String labelKey, String argKey) {
        for (var child : client.f_91080_.m_6702_()) {
            if (child instanceof AbstractWidget w && labelKey.equals(key(w.m_6035_()))
                    && (argKey == null || argKey.equals(key((Component) ((TranslatableContents) w.m_6035_().m_214077_()).m_237523_()[0])))) {
                // Clicks the centre of the widget's bounds.
                client.click(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0);
                return;
            }
        }
        throw new AssertionError("no button " + labelKey + " on " + client.f_91080_);
    }

    @AfterEach
    void stop() {
        // Keys are released first so a key held by a failed test does not carry into the next; the
        // dismount and camera reset follow before disconnecting.
        for (int key : new int[]{GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_SPACE}) client.keyRelease(key);
        if (player.m_20202_() != null) player.m_8127_();
        client.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        client.disconnect();
    }

    private void ticks(int n) {
        for (int i = 0; i < n; i++) Main.tick(client, server);
    }

    /**
     * Press and release happen with no tick between, unlike a held key, so callers tick afterwards
     * for the key to take effect.
     */
    private void press(int key) {
        client.keyPress(key, 0);
        client.keyRelease(key);
    }

    /** The player deploys a vehicle on the floor, fills it and boards it. */
    private VehicleEntity ride(String id, int x, int z, String supply, int count) {
        ItemStack stack = new ItemStack(Axiom.ITEM_MAP.get(id).get());
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        // Deploys on the top face of the floor block at (x, 63, z); the vehicle is then searched
        // for around (x, 64, z).
        player.f_8941_.m_7179_(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(x + 0.5, 64, z + 0.5), Direction.UP, new BlockPos(x, 63, z), false));
        VehicleEntity vehicle = level.m_45976_(VehicleEntity.class, new AABB(new BlockPos(x, 64, z)).m_82400_(1)).get(0);
        // The player stands 4 blocks east of the vehicle for two interactions, the first holding
        // count of the supply and the second an empty hand; after both, the player must be riding.
        player.m_6034_(x + 4.5, 64, z + 0.5);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Axiom.ITEM_MAP.get(supply).get(), count));
        player.m_36157_(vehicle, InteractionHand.MAIN_HAND);
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.m_36157_(vehicle, InteractionHand.MAIN_HAND);
        assertSame(vehicle, player.m_20202_());
        ticks(1);
        return vehicle;
    }

    private void gameTests(Class<?> holder, String... names) {
        for (String name : names) {
            Method test = GameTestRunner.tests(holder).stream().filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
            // Advanced before each run, so arenas at y -40 and z 1000 sit 160 apart between names
            // and between tests.
            arena += 160;
            GameTestInfo info = GameTestRunner.run(level, test, new BlockPos(arena, -40, 1000));
            // The supplier builds its message only on failure, with the test name and its error.
            assertNull(info.error(), () -> name + ": " + info.error());
        }
    }

    @Test
    void heldKeysDriveTheServerTruckWhichBrakesAndStopsAtAWall() {
        VehicleEntity truck = ride("freight_truck_vehicle", 12, 8, "fuel_canister", 1);
        // The client rides its copy of the truck, in third person.
        VehicleEntity copy = assertInstanceOf(VehicleEntity.class, client.f_91074_.m_20202_());
        // The client copy shares the entity id and lives in a client-side level.
        assertEquals(truck.m_19879_(), copy.m_19879_());
        assertTrue(copy.m_9236_().f_46443_);
        assertEquals(CameraType.THIRD_PERSON_BACK, client.f_91066_.m_92176_());
        // Driving is measured along z: 40 ticks with W held must cover more than 5 blocks, reach
        // speed above 0.3 and burn into the 2000 fuel from one canister.
        double z0 = truck.m_20189_();
        client.keyPress(GLFW.GLFW_KEY_W, 0);
        ticks(40);
        assertTrue(truck.m_20189_() - z0 > 5, "moved " + (truck.m_20189_() - z0));
        assertTrue(truck.speed() > 0.3F, "speed " + truck.speed());
        assertTrue(truck.fuel() < 2000);
        // The client copy stays within a block of the server position and reports the same fuel
        // use.
        assertEquals(truck.m_20189_(), copy.m_20189_(), 1.0);
        assertEquals(2000 - truck.fuel(), 2000 - copy.fuel());
        // Jump brakes: the server's throttle is cut and the truck stops.
        client.keyRelease(GLFW.GLFW_KEY_W);
        client.keyPress(GLFW.GLFW_KEY_SPACE, 0);
        ticks(30);
        assertTrue(Math.abs(truck.speed()) < 0.002F, "speed " + truck.speed());
        client.keyRelease(GLFW.GLFW_KEY_SPACE);
        // A stone wall ahead stops the hull with its front face on the wall.
        int wall = (int) Math.floor(truck.m_20189_()) + 8;
        for (int x = 6; x <= 18; x++) for (int y = 64; y <= 67; y++) level.m_46597_(new BlockPos(x, y, wall), Blocks.f_50069_.m_49966_());
        client.keyPress(GLFW.GLFW_KEY_W, 0);
        ticks(60);
        client.keyRelease(GLFW.GLFW_KEY_W);
        assertTrue(truck.m_20189_() + 2.65 <= wall + 1e-6, "front at " + (truck.m_20189_() + 2.65));
        assertTrue(truck.m_20189_() + 2.65 > wall - 0.5, "front at " + (truck.m_20189_() + 2.65));
        // Leaving the seat gives the player's camera back.
        player.m_8127_();
        ticks(1);
        assertNull(client.f_91074_.m_20202_());
        assertEquals(CameraType.FIRST_PERSON, client.f_91066_.m_92176_());
        // The author's runs of the same physics for each medium, and of the hull's sweep against stone.
        gameTests(VehicleGameTests.class, "truckNeedsFuelAcceleratesTurnsBrakesAndStopsStaleInputs",
                "shipFloatsAndTravelsOnWaterButCannotDriveNormallyOnLand", "aircraftRequiresRunwaySpeedAndRespondsToManualClimbAndDescent");
        gameTests(VehicleClearanceGameTests.class, "fastSweepsStopEveryProfileBeforeSolidWall");
        gameTests(VehicleDiagonalGameTests.class, "rotatedFastSweepStopsAtRealStoneAndCanBackAway",
                "compactHitTargetsDoNotHideOtherPhysicalVehiclesFromBroadPhase");
    }

    @Test
    void fireKeyShootsOnceAndTheReticleReplacesTheCrosshair() {
        VehicleEntity armored = ride("armored_vehicle", 12, 8, "vehicle_ammunition", 4);
        // One tap fires once: four rounds were supplied, so three remain and the shot counter
        // reads 1.
        press(GLFW.GLFW_KEY_R);
        ticks(1);
        assertEquals(3, armored.ammunition());
        assertEquals(1, armored.shotSequence());
        // After another tick the frame is rendered; the reticle marker must point at this vehicle
        // and be visible, and the HUD must show the remaining ammo.
        ticks(1);
        GuiGraphics hud = client.renderFrame(0.0F, -1, -1);
        VehicleReticle.Marker marker = VehicleReticle.marker();
        assertEquals(armored.m_19879_(), marker.vehicle());
        assertTrue(marker.visible());
        assertTrue(hud.texts.stream().anyMatch(t -> t.text().startsWith("Ammo 3")), () -> hud.texts.toString());
    }

    @Test
    void cargoKeyOpensTheScreenWhoseButtonsOpenTheDockAndPackTheVehicle() {
        VehicleEntity truck = ride("freight_truck_vehicle", 12, 8, "fuel_canister", 1);
        press(GLFW.GLFW_KEY_G);
        ticks(1);
        assertInstanceOf(VehicleCargoScreen.class, client.f_91080_);
        GuiGraphics drawn = client.renderFrame(0.0F, -1, -1);
        assertTrue(drawn.texts.stream().anyMatch(t -> t.text().equals("Dock access: closed")));
        // 176 x 275 centred on 854 x 480: the dock button sits 8 in and 24 up from the bottom.
        client.click(347 + 10, 102 + 275 - 24 + 5);
        assertTrue(truck.dockEnabled());
        ticks(1);
        assertTrue(client.renderFrame(0.0F, -1, -1).texts.stream().anyMatch(t -> t.text().equals("Dock access: open")));
        // Packing is refused while the owner is seated; standing beside it, the truck packs into the item.
        client.click(339 + 92 + 10, 102 + 275 - 24 + 5);
        assertFalse(truck.m_213877_());
        player.m_8127_();
        player.m_150109_().m_6211_();
        client.click(339 + 92 + 10, 102 + 275 - 24 + 5);
        assertTrue(truck.m_213877_());
        // Slot 0 must then hold the truck's own item, and the screen must be closed.
        assertTrue(player.m_150109_().m_8020_(0).m_150930_(Axiom.ITEM_MAP.get("freight_truck_vehicle").get()));
        assertNull(client.f_91080_);
        ticks(1);
        // After a tick, no vehicle may remain in the client level either.
        assertTrue(client.f_91073_.allEntities().stream().noneMatch(e -> e instanceof VehicleEntity));
    }

    @Test
    void hudRendererGlassChaseCameraAndRiderPoseWhileRiding() {
        VehicleEntity truck = ride("freight_truck_vehicle", 12, 8, "fuel_canister", 1);
        VehicleEntity copy = (VehicleEntity) client.f_91074_.m_20202_();
        // The dashboard: fuel, hull and the cargo line.
        GuiGraphics hud = client.renderFrame(0.0F, -1, -1);
        List<String> texts = hud.texts.stream().map(GuiGraphics.Text::text).toList();
        assertTrue(texts.contains("Fuel 2000 / 8000"), texts::toString);
        assertTrue(texts.contains("Hull 180 / 180"), texts::toString);
        assertTrue(texts.contains("Cargo: 54 slots"), texts::toString);
        // Zero speed is shown with a leading zero, as 00.0.
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("Speed: 00.0")), texts::toString);
        // The renderer drew the truck on six wheels, its glass in the translucent layer after the world's.
        VehicleRenderer.WheelFrame frame = VehicleRenderer.frame(copy);
        // Frame data recorded for the client copy: six wheels and at least one quad.
        assertEquals(6, frame.wheels().size());
        assertTrue(frame.quads() > 0);
        assertFalse(client.m_91269_().m_110104_().lastBatch(RenderType.m_110470_(SKIN)).isEmpty());
        // The chase camera: 1.5 above the truck, 9 behind it along the view.
        Vec3 camera = client.f_91063_.m_109153_().m_90583_();
        assertEquals(copy.m_20185_(), camera.f_82479_, 1e-6);
        assertEquals(copy.m_20186_() + 1.5, camera.f_82480_, 1e-6);
        assertEquals(copy.m_20189_() - 9, camera.f_82481_, 1e-6);
        // The rider's pose is held to the seat before the player is drawn.
        client.f_91074_.m_146922_(copy.m_146908_() + 120);
        client.renderFrame(0.0F, -1, -1);
        assertEquals(85, client.f_91074_.m_146908_() - copy.m_146908_(), 1e-3);
        assertEquals(copy.m_146908_(), client.f_91074_.f_20883_, 1e-3);
        assertEquals(truck.m_19879_(), copy.m_19879_());
    }
}
