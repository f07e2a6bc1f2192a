/*
 * Runs the client and the integrated server together to check client effects of machines: cached
 * snapshots of working machines, the assembled-model renderer and its block masking, fire, steam
 * and chip particles, machine and truck sound loops, the anomaly renderer, part renderers and the
 * saved model choice. start clicks through the opening screens so that each test begins with no
 * screen open and assembled models on, and reset puts that client state back. Machines face north
 * in front of the player, and results are read from the effect classes' counters after a number of
 * Main.tick calls.
 */
package dev.axiom.industrial.client.effects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.adventure.AdventureRegistry;
import dev.axiom.industrial.adventure.AnomalyMob;
import dev.axiom.industrial.client.AssembledEngineeringRenderer;
import dev.axiom.industrial.client.EngineeringRenderer;
import dev.axiom.industrial.client.ModelPreferenceScreen;
import dev.axiom.industrial.client.adventure.AnomalyRenderer;
import dev.axiom.industrial.effects.EffectsClientConfig;
import dev.axiom.industrial.effects.StructureVisualState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.InteractionHand;
import dev.axiom.industrial.vehicle.VehicleEntity;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Client effects of working and assembled machines, through the host's single-player start. */
class EffectsTest {
    /**
     * The render type the assembled steel model is drawn with; its last batch gives the assembled
     * vertices.
     */
    private static final RenderType STEEL = RenderType.m_110458_(new ResourceLocation("axiom", "textures/assembled/steel.png"));
    private Minecraft client;
    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        client = Main.start();
        server = ServerLifecycleHooks.getCurrentServer();
        level = server.m_129783_();
        player = server.m_6846_().m_11314_().get(0);
        // The welcome, the difficulty and the model choice open in turn and pause the game; the player goes through them.
        tick(10);
        press("ui.axiom.welcome.continue");
        press("ui.axiom.difficulty.select");
        tick(10);
        press("ui.axiom.models.enable");
        assertNull(client.f_91080_);
        assertTrue(EffectsClientConfig.ASSEMBLED_MODELS.get());
    }

    /**
     * Matches a button by its translation key rather than its shown text, so the test does not
     * depend on the language, and clicks its centre; it fails naming the open screen if nothing
     * matches.
     */
    private void press(String labelKey) {
        for (var child : client.f_91080_.m_6702_())
            if (child instanceof AbstractWidget w && w.m_6035_().m_214077_() instanceof TranslatableContents t && t.m_237508_().equals(labelKey)) {
                client.click(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0);
                return;
            }
        throw new AssertionError("no button " + labelKey + " on " + client.f_91080_);
    }

    @AfterEach
    void reset() {
        // The model choice is written to the client config, so it is turned back on even after
        // modelChoiceIsSavedToTheClientConfigFile turns it off.
        EffectsClientConfig.ASSEMBLED_MODELS.set(true);
        Axiom.clientMode = 1;
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) Main.tick(client, server);
    }

    /** A position in front of the player (it looks south, +z). */
    private BlockPos ahead(int dx, int dz) {
        // Offsets from the player's block at the same height; positive dz is in front of the
        // player and negative dz behind.
        return player.m_20183_().m_7918_(dx, 0, dz);
    }

    private MachineEntity machine(String id, BlockPos pos) {
        // Sets the facing to north so that PlantLayouts.world can map layout cells with
        // Direction.NORTH, then returns the new entity.
        level.m_46597_(pos, Axiom.BLOCK_MAP.get(id).get().m_49966_().m_61124_(MachineBlock.FACING, Direction.NORTH));
        return (MachineEntity) level.m_7702_(pos);
    }

    private MachineEntity build(String id, BlockPos pos) {
        MachineEntity machine = machine(id, pos);
        // Places every layout cell other than the controller and air, which gives a complete plant
        // around the controller at pos.
        for (PlantLayouts.Cell cell : PlantLayouts.get(id).cells())
            if (!cell.id().equals(id) && !cell.id().equals("air"))
                level.m_46597_(PlantLayouts.world(pos, Direction.NORTH, cell), Axiom.BLOCK_MAP.get(cell.id()).get().m_49966_());
        return machine;
    }

    private MachineEntity burningGenerator(BlockPos pos) {
        MachineEntity generator = machine("coal_generator", pos);
        // One item in the fuel slot; the generator runs until its buffer fills, which the first
        // test relies on.
        generator.inventory.setStackInSlot(MachineEntity.FUEL, new ItemStack(Items.f_42413_));
        return generator;
    }

    private void f8() {
        // A press and a release make one toggle between the assembled model and the plain blocks.
        client.keyPress(GLFW.GLFW_KEY_F8, 0);
        client.keyRelease(GLFW.GLFW_KEY_F8);
    }

    private static List<BufferBuilder.Vertex> drawn(MultiBufferSource buffers, RenderType type) {
        // Reads the vertices written for one render type, assuming the buffer handed out for it is
        // a BufferBuilder.
        return ((BufferBuilder) buffers.m_6299_(type)).vertices();
    }

    @Test
    void serverSnapshotsOfWorkingMachinesReachTheClientCacheUntilTheyStopOrGoStale() {
        BlockPos pos = ahead(0, 4);
        burningGenerator(pos);
        tick(2);
        // Two ticks are enough for the server's snapshot of the running generator to reach the
        // client cache, which is keyed by block position.
        StructureVisualState state = StructureVisualCache.state(pos);
        assertEquals("coal_generator", state.machineId());
        assertTrue(state.active());
        assertEquals(List.of(state), StructureVisualCache.entries());
        // Its buffer fills after about 100 ticks: it stops burning and the stopped snapshot arrives.
        tick(110);
        assertNull(StructureVisualCache.state(pos));
        assertTrue(StructureVisualCache.entries().isEmpty());

        // A second generator far from the player: snapshots stop arriving and the last one expires.
        BlockPos second = ahead(0, 6);
        burningGenerator(second);
        tick(30);
        assertTrue(StructureVisualCache.state(second).active());
        // Adds 200 to the player's x; the 61 ticks after it bound how long the last active entry
        // may outlive its final snapshot.
        player.m_6034_(player.m_20185_() + 200, player.m_20186_(), player.m_20189_());
        tick(61);
        assertNull(StructureVisualCache.state(second));
        assertTrue(StructureVisualCache.entries().isEmpty());
    }

    @Test
    void completeAssemblyIsDrawnAsItsModelWithItsBlocksHiddenUntilF8OrABrokenCell() {
        BlockPos pos = ahead(-3, 8);
        build("mission_control", pos);
        BlockPos frame = PlantLayouts.world(pos, Direction.NORTH, PlantLayouts.get("mission_control").cells().get(1));
        // Counted before the assembly so the later check shows that chunk regions were marked for
        // rebuilding to hide the masked cells.
        int dirty = client.f_91060_.dirtyRegions().size();
        tick(12);
        assertTrue(AssembledStructureRenderer.displaying(pos));
        assertEquals(2, AssembledStructureRenderer.maskedCount());
        assertTrue(client.f_91060_.dirtyRegions().size() > dirty);
        AssembledStructureRenderer.Stats stats = AssembledStructureRenderer.stats();
        assertEquals(1, stats.models());
        // One model of 6 quads, all opaque, drawn as 6 × 4 = 24 vertices in the steel batch.
        assertEquals(6, stats.quads());
        assertEquals(6, stats.opaqueQuads());
        assertEquals(24, client.m_91269_().m_110104_().lastBatch(STEEL).size());
        // The chunk builder asks the wrapped block models: the plant's cells are covered.
        BlockState frameState = client.f_91073_.m_8055_(frame);
        // The frame cell's block model is wrapped so the chunk builder can leave it out while the
        // model covers it.
        assertTrue(AssemblyBlockModels.canSuppress(client.m_91289_().m_110910_(frameState)));
        assertTrue(AssembledStructureRenderer.covered(frame, frameState));

        // F8 shows the blocks again, and a second F8 the model.
        f8();
        tick(1);
        assertFalse(AssembledStructureRenderer.displaying(pos));
        assertEquals(0, AssembledStructureRenderer.stats().models());
        f8();
        tick(1);
        assertTrue(AssembledStructureRenderer.displaying(pos));
        // Breaking a cell of the plant ends the assembled model.
        level.m_7471_(frame, false);
        tick(25);
        assertFalse(AssembledStructureRenderer.displaying(pos));
        assertEquals(0, AssembledStructureRenderer.maskedCount());
    }

    @Test
    void workingMachinesGetAnimatedSurfacesAndPowerPlantsVentSmoke() {
        BlockPos pos = ahead(0, 4);
        BlockPos behind = ahead(0, -4);
        burningGenerator(pos);
        burningGenerator(behind);
        tick(3);
        // Two fire planes on the generator in view; none on the one behind the player.
        assertEquals(Map.of(pos, 2), StructureVisualRenderer.stats().renderedSources());
        RenderType fire = RenderType.m_234338_(new ResourceLocation("axiom", "textures/effects/fire.png"));
        assertEquals(8, client.m_91269_().m_110104_().lastBatch(fire).size());

        BlockPos plant = ahead(4, 10);
        MachineEntity station = build("commercial_power_station", plant);
        station.coolant = 10_000;
        // Coolant and four coal in slot 82 let the station run, and build has made its layout
        // complete.
        station.inventory.setStackInSlot(82, new ItemStack(Items.f_42413_, 4));
        tick(25);
        AssemblySteamEffects.Stats steam = AssemblySteamEffects.stats();
        // Puffs of four on every fourth tick, into the particle engine (they live 90 ticks).
        assertEquals(client.f_91061_.particles.size(), steam.emittedTotal());
        assertEquals(steam.emittedTotal(), steam.bySource().get(plant));
        assertTrue(steam.activeEmitters().contains(plant));
        assertTrue(steam.emittedTotal() > 0);
    }

    @Test
    void machineLoopFadesInWithDistanceAndFadesOutWhenTheMachineStops() {
        BlockPos pos = ahead(0, 4);
        burningGenerator(pos);
        tick(2);
        List<SoundInstance> played = client.m_91106_().played;
        SoundInstance loop = played.get(played.size() - 1);
        assertEquals(new ResourceLocation("axiom", "machine.thermal_loop"), loop.m_7904_());
        // The loop's first volume is already one step of about 1/80 in; each later tick adds
        // 0.0125, so 0.0126 becomes 0.0251.
        assertEquals(0.0126F, loop.m_7769_(), 1e-6);
        // Target: .38 x volume .5 x full intensity x (1 - d/20)^2, reached by 1/80 a tick.
        MachineAudioManager.SourceView voice = MachineAudioManager.inspect().get(0);
        Vec3 anchor = MachineAudioManager.anchor(StructureVisualCache.state(pos));
        double d = anchor.m_82554_(client.f_91063_.m_109153_().m_90583_());
        assertEquals(0.19 * Math.pow(1 - d / 20, 2), voice.targetVolume(), 1e-5);
        tick(1);
        assertEquals(0.0251F, loop.m_7769_(), 1e-6);
        tick(10);
        // The target is reached within these ten steps only if it is at most 0.0251 + 10 × 0.0125
        // = 0.1501; with the 0.19 factor that holds from a distance of about 2.2 blocks.
        assertEquals(voice.targetVolume(), loop.m_7769_(), 1e-6);
        // Its buffer fills and it stops: the loop fades out by 1/80 a tick, then stops.
        long stopped = MachineAudioManager.totalStopped();
        while (StructureVisualCache.state(pos) != null) tick(1);
        // The loop above ticks until the stopped snapshot clears the cache entry; the fade-out
        // starts from the volume at that moment.
        float before = loop.m_7769_();
        tick(1);
        assertEquals(before - 0.0125F, loop.m_7769_(), 1e-6);
        tick(10);
        // One more stop is counted once the fade reaches zero within these eleven ticks, which
        // needs a starting volume of at most 11 × 0.0125 = 0.1375.
        assertEquals(stopped + 1, MachineAudioManager.totalStopped());
        assertFalse(client.m_91106_().m_120403_(loop));
        assertTrue(MachineAudioManager.inspect().isEmpty());
    }

    @Test
    void drivenTruckPlaysItsEngineLoopAndPuffsExhaust() {
        BlockPos floor = ahead(0, 6).m_7495_();
        ItemStack stack = new ItemStack(Axiom.ITEM_MAP.get("freight_truck_vehicle").get());
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        // Uses the truck item on the top face of the floor block, then finds the spawned truck in
        // the box around the space above it.
        player.f_8941_.m_7179_(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(floor).m_82520_(0, 0.5, 0), Direction.UP, floor, false));
        VehicleEntity truck = level.m_45976_(VehicleEntity.class, new AABB(floor.m_7494_()).m_82400_(1)).get(0);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Axiom.ITEM_MAP.get("fuel_canister").get()));
        // The first interaction is made with a fuel canister in hand and the second with an empty
        // hand; the W key after them drives the truck, as engineRunning shows.
        player.m_36157_(truck, InteractionHand.MAIN_HAND);
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.m_36157_(truck, InteractionHand.MAIN_HAND);
        tick(1);
        long started = TransportEffects.started(), puffs = TransportEffects.puffs();
        client.keyPress(GLFW.GLFW_KEY_W, 0);
        tick(20);
        assertTrue(truck.engineRunning());
        assertEquals(1, TransportEffects.started() - started);
        List<SoundInstance> played = client.m_91106_().played;
        SoundInstance loop = played.get(played.size() - 1);
        assertEquals(new ResourceLocation("axiom", "transport.diesel_loop"), loop.m_7904_());
        TransportEffects.Voice voice = TransportEffects.inspect().get(0);
        assertEquals(truck.m_19879_(), voice.entityId());
        // Under .55 x transport volume .5; the pitch rises from .8 with the load.
        assertTrue(voice.volume() > 0 && voice.volume() <= 0.275F, "volume " + voice.volume());
        assertTrue(voice.pitch() > 0.8F, "pitch " + voice.pitch());
        // A puff every seventh tick of the running engine, at the truck.
        assertTrue(TransportEffects.puffs() - puffs >= 2);
        assertTrue(TransportEffects.lastPuff().m_82554_(truck.m_20182_()) < 6);
        // Off the throttle the engine stops and the loop fades out.
        client.keyRelease(GLFW.GLFW_KEY_W);
        // Waits up to 100 ticks for the engine to stop, then 40 more for the loop to fade out and
        // be stopped.
        for (int i = 0; i < 100 && truck.engineRunning(); i++) tick(1);
        assertFalse(truck.engineRunning());
        tick(40);
        assertFalse(client.m_91106_().m_120403_(loop));
        assertTrue(TransportEffects.inspect().isEmpty());
    }

    @Test
    void anomalyRendererDrawsItsModelAndTheGlowLayer() {
        Entity mob = AdventureRegistry.MUTANT.get().m_20615_(level);
        mob.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 4);
        level.m_7967_(mob);
        tick(1);
        Entity copy = client.f_91073_.m_6815_(mob.m_19879_());
        @SuppressWarnings("unchecked")
        EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) client.entityRenderers.get(AdventureRegistry.MUTANT.get());
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        // Renders the client's copy of the mob straight into a fresh buffer source, outside the
        // world render.
        renderer.m_7392_(copy, 0, 0, new PoseStack(), buffers, 0xF000F0);
        ResourceLocation texture = AnomalyRenderer.texture(AnomalyMob.Kind.LAB_MUTANT);
        // 52 cubes of 24 corners with the texture, and the 5 glowing ones again in the eyes layer.
        assertEquals(52 * 24, drawn(buffers, RenderType.m_110458_(texture)).size());
        List<BufferBuilder.Vertex> glow = drawn(buffers, RenderType.m_110488_(texture));
        assertEquals(5 * 24, glow.size());
        // Glow vertices carry 15728880, which equals the 0xF000F0 passed to the render call.
        assertEquals(15728880, glow.get(0).light());
    }

    @Test
    void workingHydraulicPressThrowsChipsUnderItsRamOnlyWhileItWorks() {
        BlockPos pos = ahead(0, 6);
        MachineEntity press = build("hydraulic_press", pos);
        press.energy = 100_000;
        // Assembled but with no steel to press: no paid work, no chips.
        long before = AssemblyWorkEffects.stats().emitted();
        tick(60);
        assertTrue(AssembledStructureRenderer.displaying(pos));
        assertEquals(before, AssemblyWorkEffects.stats().emitted());
        press.inventory.setStackInSlot(0, new ItemStack(Axiom.ITEM_MAP.get("steel_ingot").get(), 64));
        // Waits up to 60 ticks for the first burst, so the counted difference is that single burst
        // of two.
        for (int i = 0; i < 60 && AssemblyWorkEffects.stats().emitted() == before; i++) tick(1);
        // Two chips a burst while the ram is down (phase .45 to .62), at the ram's foot under the controller.
        AssemblyWorkEffects.Stats stats = AssemblyWorkEffects.stats();
        assertEquals(2, stats.emitted() - before);
        assertEquals(2, stats.lastTickParticles());
        Vec3 ram = stats.anchors().get(pos);
        // The anchor sits 0.205 below the controller's block y.
        assertEquals(pos.m_123342_() - 0.205, ram.f_82480_, 1e-9);
        assertTrue(press.progress > 0);
    }

    @Test
    void machinePartRenderersRunEachFrameForMachinesInViewAndAssembledPartsWithModelsOff() {
        BlockPos pos = ahead(0, 6);
        machine("hydraulic_press", pos);
        machine("hydraulic_press", ahead(0, -6));
        long parts = EngineeringRenderer.renderedParts(), assembled = AssembledEngineeringRenderer.renderedInstances();
        tick(3);
        // One press head a frame for the press in view; none for the one behind the player; not assembled yet.
        assertEquals(parts + 3, EngineeringRenderer.renderedParts());
        assertEquals(assembled, AssembledEngineeringRenderer.renderedInstances());
        build("hydraulic_press", pos);
        tick(25);
        // Assembled and shown as its model: the assembled parts stay off; F8 back to blocks draws them.
        assertTrue(AssembledStructureRenderer.displaying(pos));
        assertEquals(assembled, AssembledEngineeringRenderer.renderedInstances());
        f8();
        tick(2);
        // Two ticks after F8 give two assembled-part draws, one per frame.
        assertEquals(assembled + 2, AssembledEngineeringRenderer.renderedInstances());
    }

    @Test
    void modelChoiceIsSavedToTheClientConfigFile() throws IOException {
        // The file sits in the config folder of the run directory, which comes from the
        // minecraft.runDir property and defaults to run.
        Path file = Path.of(System.getProperty("minecraft.runDir", "run"), "config", "axiom-client.toml");
        // start turned the models on, so the file already holds the true line before the choice
        // changes.
        assertTrue(Files.readAllLines(file).contains("industrialEffects.assembledModels = true"));
        client.m_91152_(new ModelPreferenceScreen());
        // Choosing to keep blocks turns the setting off and writes the false line to the file
        // straight away, with no tick in between.
        press("ui.axiom.models.keep_blocks");
        assertFalse(EffectsClientConfig.ASSEMBLED_MODELS.get());
        assertTrue(Files.readAllLines(file).contains("industrialEffects.assembledModels = false"));
    }
}
