/*
 * Exercises the mod's hand items, crops, foods and fluids on a fresh server, through the same
 * calls a player's click makes. place puts a block at height 80, and useOn right-clicks its top
 * face with the main-hand item. The tests then read the block entity, the block state, the held
 * stack or the last message the player received. drops and count collect every item entity in the
 * level and total them by item, and the crop test clears the drops between harvests so the counts
 * stay separate.
 */
package dev.axiom.industrial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.axiom.industrial.commerce.CulinaryItems;
import dev.axiom.industrial.logistics.LogisticsEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.ForgeFlowingFluid;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** Items: wrench, tablet and probe, fluid cells, canister, End key, feed, crops, foods, fluids. */
class ItemsTest extends HostTest {

    /**
     * Looks a block up by its bare id in Axiom.BLOCK_MAP; stack does the same for items and sets
     * the count.
     */
    private static Block block(String id) { return Axiom.BLOCK_MAP.get(id).get(); }

    private static ItemStack stack(String id, int count) { return new ItemStack(Axiom.ITEM_MAP.get(id).get(), count); }

    /**
     * Every block stands at y 80 in its default state, so only x and z vary, and the wrench test
     * measures distance along x.
     */
    private BlockPos place(String id, int x, int z) {
        BlockPos pos = new BlockPos(x, 80, z);
        level.m_46597_(pos, block(id).m_49966_());
        return pos;
    }

    /** The player right-clicks the top face of the block with what is in the main hand. */
    private InteractionResult useOn(BlockPos pos) {
        // Aims at the block's centre on the top face, so the result depends on the block and the
        // held item, not on where the player looks.
        return player.f_8941_.m_7179_(player, level, player.m_21205_(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    /**
     * Some uses send several lines. This reads only the newest; tests that need an earlier line
     * count back from the end themselves.
     */
    private String lastText() { return player.received.get(player.received.size() - 1).getString(); }

    private List<ItemStack> drops() {
        List<ItemStack> out = new ArrayList<>();
        // Scans the whole level, not an area, so drops left from an earlier step count unless they
        // are removed.
        for (var entity : level.allEntities()) if (entity instanceof ItemEntity item) out.add(item.m_32055_());
        return out;
    }

    private static int count(List<ItemStack> stacks, Item item) {
        // Adds up stack sizes, so one stack of two counts as two.
        return stacks.stream().filter(s -> s.m_150930_(item)).mapToInt(ItemStack::m_41613_).sum();
    }

    @Test
    void wrenchBindsFacilityAndConsoleAndRotatesWhenSneaking() {
        // The wrench binds the first block to the second: mission control keeps the shipyard's
        // position, and the console stores the reactor's position as a long under Controller.
        BlockPos shipyard = place("shipyard", 10, 0), mission = place("mission_control", 30, 0);
        BlockPos reactor = place("reactor_controller", 0, 20), console = place("control_console", 6, 20);
        player.m_21008_(InteractionHand.MAIN_HAND, stack("engineering_wrench", 1));
        useOn(shipyard);
        useOn(mission);
        assertEquals(shipyard, ((MachineEntity) level.m_7702_(mission)).mission.facility);
        useOn(reactor);
        useOn(console);
        assertEquals(reactor.m_121878_(), level.m_7702_(console).m_187482_().m_128454_("Controller"));

        // Too far: a facility 70 blocks from the centre is refused and the old binding stays.
        BlockPos far = place("shipyard", 100, 0);
        // After the refused far bind, using mission control again must keep the shipyard at x 10.
        useOn(far);
        useOn(mission);
        assertEquals(shipyard, ((MachineEntity) level.m_7702_(mission)).mission.facility);

        // Sneaking switches the wrench from binding to turning: the crusher's FACING moves one
        // step, and the pump toggles the property the test names.
        player.m_20260_(true);
        BlockPos crusher = place("crusher", 0, 40);
        Direction before = level.m_8055_(crusher).m_61143_(MachineBlock.FACING);
        useOn(crusher);
        assertEquals(before.m_122427_(), level.m_8055_(crusher).m_61143_(MachineBlock.FACING));
        BlockPos pump = place("fluid_pump", 4, 40);
        BlockState pumpBefore = level.m_8055_(pump);
        useOn(pump);
        assertEquals(pumpBefore.m_61122_(BlockStateProperties.f_61372_), level.m_8055_(pump));
        // A hot reactor is not turned.
        ((MachineEntity) level.m_7702_(reactor)).reactor.temperature = 120;
        // The state is compared by identity, so the hot reactor must be left untouched, not just
        // set back to an equal state.
        BlockState hot = level.m_8055_(reactor);
        useOn(reactor);
        assertSame(hot, level.m_8055_(reactor));
    }

    @Test
    void tabletReadsCablesAndMachinesAndProbeReportsGeology() {
        BlockPos cable = place("energy_cable", 0, 0);
        player.m_21008_(InteractionHand.MAIN_HAND, stack("diagnostic_tablet", 1));
        useOn(cable);
        // For a cable, the reading is the second-last of the lines the tablet sends.
        String line = player.received.get(player.received.size() - 2).getString();
        assertTrue(line.startsWith("ЭЛЕКТРОЛИНИЯ / 1 кВ DC / 16 мм² / 0.0 из 80 А"), line);
        BlockPos crusher = place("crusher", 4, 0);
        // The message count is saved so that the crusher's first line is read, whatever follows
        // it.
        int before = player.received.size();
        useOn(crusher);
        assertTrue(player.received.get(before).getString().startsWith("Crusher / 0 FE / "), player.received.get(before).getString());
        // A power plant adds its network line and its own status (head and wells).
        BlockPos hydro = place("hydroelectric_station", 40, 0);
        useOn(hydro);
        assertTrue(player.received.get(player.received.size() - 2).getString().startsWith("Сеть за 0,5 с"));
        assertTrue(lastText().contains("; напор 0; скважины 0"), lastText());
        // Plain stone at y -40: the tablet has nothing to read and sends its hint, while the probe
        // reports position and block name, then the current height.
        BlockPos stone = new BlockPos(8, -40, 0);
        level.m_46597_(stone, Blocks.f_50069_.m_49966_());
        useOn(stone);
        assertTrue(lastText().startsWith("Наведите планшет"));
        player.m_21008_(InteractionHand.MAIN_HAND, stack("geological_probe", 1));
        useOn(stone);
        assertEquals("ГЕОЛОГИЯ / 8, -40, 0 / " + Blocks.f_50069_.m_49954_().getString(),
                player.received.get(player.received.size() - 2).getString());
        assertTrue(lastText().contains("Текущий Y: -40"));
    }

    @Test
    void fluidCellsMoveExactlyOneBucketOfAModFluid() {
        BlockPos drum = place("industrial_drum", 0, 0);
        IFluidHandler tank = ((LogisticsEntity) level.m_7702_(drum)).fluidBuffer;
        player.m_21008_(InteractionHand.MAIN_HAND, stack("oxygen_fluid_cell", 1));
        // The full cell empties exactly 1000 into the drum and leaves an empty cell; used again,
        // that empty cell draws the 1000 back.
        useOn(drum);
        assertEquals(1000, tank.getFluidInTank(0).getAmount());
        assertEquals("oxygen", IndustrialFluids.id(tank.getFluidInTank(0).getFluid()));
        assertTrue(player.m_21205_().m_150930_(Axiom.ITEM_MAP.get("empty_fluid_cell").get()));
        useOn(drum);
        assertEquals(0, tank.getFluidInTank(0).getAmount());
        assertTrue(player.m_21205_().m_150930_(Axiom.ITEM_MAP.get("oxygen_fluid_cell").get()));

        // Less than a full bucket, or water (not a mod fluid): the empty cell takes nothing.
        player.m_21008_(InteractionHand.MAIN_HAND, stack("empty_fluid_cell", 1));
        // 500 is half a bucket, so the empty cell returns FAIL and the tank keeps all of it.
        tank.fill(new FluidStack(IndustrialFluids.SOURCES.get("brine").get(), 500), IFluidHandler.FluidAction.EXECUTE);
        assertEquals(InteractionResult.FAIL, useOn(drum));
        assertEquals(500, tank.getFluidInTank(0).getAmount());
        tank.drain(500, IFluidHandler.FluidAction.EXECUTE);
        // 2000 of water is enough, but water is not a mod fluid, so the cell still refuses.
        tank.fill(new FluidStack(Fluids.f_76193_, 2000), IFluidHandler.FluidAction.EXECUTE);
        assertEquals(InteractionResult.FAIL, useOn(drum));
        assertEquals(2000, tank.getFluidInTank(0).getAmount());
        assertTrue(player.m_21205_().m_150930_(Axiom.ITEM_MAP.get("empty_fluid_cell").get()));
    }

    @Test
    void canisterHolds4000AndExchangesWithTanksAndSources() {
        BlockPos drum = place("industrial_drum", 0, 0);
        IFluidHandler tank = ((LogisticsEntity) level.m_7702_(drum)).fluidBuffer;
        tank.fill(new FluidStack(Fluids.f_76193_, 5000), IFluidHandler.FluidAction.EXECUTE);
        player.m_21008_(InteractionHand.MAIN_HAND, stack("steel_canister", 1));
        // From 5000 the canister takes its 4000 and leaves 1000. The item's two bar calls report
        // true and 13 when it is full, and false once it is empty.
        useOn(drum);
        ItemStack can = player.m_21205_();
        assertEquals(4000, FluidUtil.getFluidHandler(can).resolve().get().getFluidInTank(0).getAmount());
        assertEquals(1000, tank.getFluidInTank(0).getAmount());
        assertTrue(can.m_41720_().m_142522_(can));
        assertEquals(13, can.m_41720_().m_142158_(can));
        // Back into the tank, then out into the world as a water source and up again.
        useOn(drum);
        assertEquals(5000, tank.getFluidInTank(0).getAmount());
        ItemStack empty = player.m_21205_();
        assertEquals(0, FluidUtil.getFluidHandler(empty).resolve().get().getFluidInTank(0).getAmount());
        assertFalse(empty.m_41720_().m_142522_(empty));

        // The source sits on stone at y 61, and the player stands at y 63 with pitch 90, looking
        // straight down. A plain use then takes the source, so the block turns to air and the
        // canister holds 1000.
        BlockPos floor = new BlockPos(0, 60, 5), water = floor.m_7494_();
        level.m_46597_(floor, Blocks.f_50069_.m_49966_());
        level.m_46597_(water, Blocks.f_49990_.m_49966_());
        player.m_7678_(0.5, 63, 5.5, 0, 90);
        player.f_8941_.m_6261_(player, level, player.m_21205_(), InteractionHand.MAIN_HAND);
        assertTrue(level.m_8055_(water).m_60795_());
        assertEquals(1000, FluidUtil.getFluidHandler(player.m_21205_()).resolve().get().getFluidInTank(0).getAmount());
        // Sneaking turns the same use into placing: the 1000 goes back as a source block and the
        // canister is empty.
        player.m_20260_(true);
        player.f_8941_.m_6261_(player, level, player.m_21205_(), InteractionHand.MAIN_HAND);
        assertTrue(level.m_6425_(water).m_76170_());
        assertEquals(0, FluidUtil.getFluidHandler(player.m_21205_()).resolve().get().getFluidInTank(0).getAmount());
    }

    @Test
    void endStaysClosedUntilTheKeyIsUsedAndTheGrantSurvivesDeath() {
        ServerLevel end = server.m_129880_(Level.f_46430_);
        // Before the key, the End refuses the move: null comes back, the player stays in the
        // overworld, and the closed message is sent.
        assertNull(player.m_5489_(end));
        assertSame(level, player.m_9236_());
        assertTrue(lastText().contains("Энд закрыт"));
        // The eye of ender does not go into a portal frame either.
        BlockPos frame = new BlockPos(0, 80, 0);
        level.m_46597_(frame, Blocks.f_50258_.m_49966_());
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42545_));
        assertEquals(InteractionResult.FAIL, useOn(frame));
        // The Nether is never gated.
        assertNotNull(player.m_5489_(server.m_129880_(Level.f_46429_)));

        player.m_21008_(InteractionHand.MAIN_HAND, stack("end_access_key", 1));
        // The single key is used up and the player is unlocked. The player object made from it on
        // respawn keeps the grant and reaches the End.
        player.f_8941_.m_6261_(player, player.m_9236_(), player.m_21205_(), InteractionHand.MAIN_HAND);
        assertTrue(player.m_21205_().m_41619_());
        assertTrue(IndustrialProgression.unlocked(player));
        ServerPlayer respawned = server.m_6846_().m_11236_(player, false);
        assertTrue(IndustrialProgression.unlocked(respawned));
        assertSame(respawned, respawned.m_5489_(end));
        assertSame(end, respawned.m_9236_());
    }

    @Test
    void endGateSparesCreativeSpectatorAndAWorldWithTheGateOff() {
        ServerLevel end = server.m_129880_(Level.f_46430_);
        // Each exemption gets its own player: creative, then a respawned copy made spectator, then
        // a third with the gate off.
        player.m_143403_(GameType.CREATIVE);
        assertNotNull(player.m_5489_(end));
        ServerPlayer other = server.m_6846_().m_11236_(player, false);
        other.m_143403_(GameType.SPECTATOR);
        assertNotNull(other.m_5489_(end));
        ServerPlayer third = server.m_6846_().m_11236_(other, false);
        Axiom.REQUIRE_INDUSTRIAL_END.set(false);
        // The gate is a shared config value, so finally turns it back on even if the assertion
        // fails.
        try {
            assertNotNull(third.m_5489_(end));
        } finally {
            Axiom.REQUIRE_INDUSTRIAL_END.set(true);
        }
    }

    @Test
    void compoundFeedBreedsAdultsAndGrowsBabies() {
        Animal cow = EntityType.f_20557_.m_20615_(level);
        cow.m_6034_(2, 80, 2);
        level.m_7967_(cow);
        Animal calf = EntityType.f_20557_.m_20615_(level);
        calf.m_146762_(-24000);
        calf.m_6034_(4, 80, 2);
        level.m_7967_(calf);
        player.m_21008_(InteractionHand.MAIN_HAND, stack("compound_feed", 4));
        // The adult goes into love and uses one feed of four. A second use returns PASS and leaves
        // the count at 3.
        assertTrue(player.m_36157_(cow, InteractionHand.MAIN_HAND).m_19077_());
        assertTrue(cow.m_27593_());
        assertEquals(3, player.m_21205_().m_41613_());
        // An animal already in love does not take more feed.
        assertEquals(InteractionResult.PASS, player.m_36157_(cow, InteractionHand.MAIN_HAND));
        assertEquals(3, player.m_21205_().m_41613_());
        // The calf ages by 2400 ticks, a tenth of its 24000, from -24000 to -21600, and uses one
        // more feed.
        player.m_36157_(calf, InteractionHand.MAIN_HAND);
        assertEquals(-21600, calf.m_146764_());
        assertEquals(2, player.m_21205_().m_41613_());
    }

    @Test
    void hybridSeedsPlantOnFarmlandAndCropsDropSeedAndProduce() {
        BlockPos soil = new BlockPos(0, 80, 0), crop = soil.m_7494_();
        level.m_46597_(soil, Blocks.f_50093_.m_49966_());
        player.m_21008_(InteractionHand.MAIN_HAND, stack("hybrid_wheat_seeds", 3));
        // Seeds used on farmland at y 80 plant the crop one block up and spend one seed of three.
        useOn(soil);
        assertSame(block("hybrid_wheat_crop"), level.m_8055_(crop).m_60734_());
        assertEquals(2, player.m_21205_().m_41613_());
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // Unripe: the seed only.
        player.f_8941_.m_9280_(crop);
        List<ItemStack> unripe = drops();
        assertEquals(1, count(unripe, Axiom.ITEM_MAP.get("hybrid_wheat_seeds").get()));
        assertEquals(0, count(unripe, Axiom.ITEM_MAP.get("hybrid_wheat").get()));
        // Drops are removed here so the ripe harvests below are counted on their own.
        for (var entity : level.allEntities()) if (entity instanceof ItemEntity) entity.m_146870_();
        // Ripe: seed and produce, for each of the three crops.
        String[][] crops = {{"hybrid_wheat_crop", "hybrid_wheat_seeds", "hybrid_wheat"}, {"oilseed_crop", "oilseed_seeds", "oilseed_pod"},
                {"flax_crop", "flax_seeds", "flax_fiber"}};
        for (String[] c : crops) {
            // Each crop gets the state made from 7 and is broken; the seed and the produce must
            // each drop exactly once.
            level.m_46597_(crop, ((CropBlock) block(c[0])).m_52289_(7));
            player.f_8941_.m_9280_(crop);
            List<ItemStack> ripe = drops();
            assertEquals(1, count(ripe, Axiom.ITEM_MAP.get(c[1]).get()), c[0]);
            assertEquals(1, count(ripe, Axiom.ITEM_MAP.get(c[2]).get()), c[0]);
            for (var entity : level.allEntities()) if (entity instanceof ItemEntity) entity.m_146870_();
        }
    }

    @Test
    void pearRationAndCulinaryFoodsAreEatenForTheirNutrition() {
        assertTrue(CulinaryItems.FOODS.size() >= 26);
        List<String> foods = new ArrayList<>(List.of("pear", "canned_ration"));
        foods.addAll(CulinaryItems.FOODS.keySet());
        for (String id : foods) {
            // Food and saturation are set to 0 first, so the food level after eating equals the
            // nutrition gained.
            player.m_36324_().m_38705_(0);
            player.m_36324_().m_38717_(0);
            player.m_21008_(InteractionHand.MAIN_HAND, stack(id, 2));
            assertTrue(player.f_8941_.m_6261_(player, level, player.m_21205_(), InteractionHand.MAIN_HAND).m_19077_(), id);
            // Ticks until the player stops using the item, at most 40 ticks.
            for (int t = 0; t < 40 && player.m_6117_(); t++) server.tickServer();
            // The pear and the canned ration have fixed values of 4 and 10; every culinary food
            // uses its own CulinaryItems entry. One of the two items remains.
            int expected = id.equals("pear") ? 4 : id.equals("canned_ration") ? 10 : CulinaryItems.FOODS.get(id).nutrition();
            assertEquals(expected, player.m_36324_().m_38702_(), id);
            assertEquals(1, player.m_21205_().m_41613_(), id);
        }
    }

    @Test
    void eightIndustrialFluidsAreRegisteredWithTypesAndTint() {
        assertEquals(8, IndustrialFluids.IDS.length);
        // For each id, the axiom registry must hold a source and a flowing_ fluid that point at
        // each other. They share a fluid type registered under the same id, with a matching
        // description key.
        for (String id : IndustrialFluids.IDS) {
            Fluid source = ForgeRegistries.FLUIDS.getValue(new ResourceLocation("axiom", id));
            Fluid flowing = ForgeRegistries.FLUIDS.getValue(new ResourceLocation("axiom", "flowing_" + id));
            assertInstanceOf(ForgeFlowingFluid.Source.class, source, id);
            assertInstanceOf(ForgeFlowingFluid.Flowing.class, flowing, id);
            assertSame(flowing, ((ForgeFlowingFluid) source).m_5615_());
            assertSame(source, ((ForgeFlowingFluid) flowing).m_5613_());
            var type = ((ForgeFlowingFluid) source).getFluidType();
            assertSame(type, net.minecraftforge.registries.RegistryManager.registry(ForgeRegistries.Keys.FLUID_TYPES).m_7745_(new ResourceLocation("axiom", id)));
            assertEquals("fluid_type.axiom." + id, type.getDescriptionId());
            assertEquals(id, IndustrialFluids.id(flowing));
            int[] tint = {0};
            // The tint is read through the client callback, and values of 0 or all bits set are
            // rejected.
            type.initializeClient(ext -> tint[0] = ext.getTintColor());
            assertTrue(tint[0] != 0 && tint[0] != 0xFFFFFFFF, id);
        }
    }
}
