/*
 * Exercises the power stations, plant layouts and expeditions on the live test server from
 * HostTest. Each test places a layout cell by cell with build, then drives the machine through its
 * fields, menu buttons and capabilities. It advances whole server ticks and compares the numbers
 * the entity reports. Status codes are compared as raw integers, so any change to them in the
 * machine code must be matched here. Positions from cell are always taken from a north-facing
 * plant at ORIGIN, so tests that use cell must build there.
 */
package dev.axiom.industrial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Power stations, plant layouts and expeditions. */
class PowerTest extends HostTest {
    /**
     * Shared anchor for every layout a test builds unless it picks its own origin; positions from
     * local and cell are relative to it.
     */
    static final BlockPos ORIGIN = new BlockPos(0, -40, 0);

    /**
     * Resets the shared player to one fixed spot relative to ORIGIN before each test, so no result
     * depends on where an earlier test left it.
     */
    @BeforeEach
    void start() {
        player.m_6034_(ORIGIN.m_123341_() + .5, ORIGIN.m_123342_(), ORIGIN.m_123343_() - 3.5);
    }

    /**
     * Air cells become empty blocks, and only the cell whose id equals the layout id gets the
     * facing. The block entity at origin is cast to MachineEntity, so origin must be the layout's
     * own machine cell or the cast throws.
     */
    MachineEntity build(BlockPos origin, Direction facing, String id) {
        for (var c : PlantLayouts.get(id).cells()) {
            var state = c.id().equals("air") ? Blocks.f_50016_.m_49966_() : PlantLayouts.state(c.id());
            if (c.id().equals(id)) state = state.m_61124_(MachineBlock.FACING, facing);
            level.m_46597_(PlantLayouts.world(origin, facing, c), state);
        }
        return (MachineEntity) level.m_7702_(origin);
    }

    BlockPos local(int x, int y, int z) { return ReactorStructure.at(ORIGIN, Direction.NORTH, x, y, z); }

    /**
     * Picks the index-th cell with that id in a north-facing layout at ORIGIN; an index past the
     * matching cells throws from get.
     */
    BlockPos cell(String plant, String id, int index) {
        return PlantLayouts.world(ORIGIN, Direction.NORTH, PlantLayouts.get(plant).cells().stream().filter(c -> c.id().equals(id)).toList().get(index));
    }

    /**
     * Puts held in the main hand and applies it to the top face of pos through the server's
     * interaction handler. In these tests an empty stack opens the machine menu and a wrench
     * binds.
     */
    void use(BlockPos pos, ItemStack held) {
        player.m_21008_(InteractionHand.MAIN_HAND, held);
        player.f_8941_.m_7179_(player, level, held, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    /**
     * Ticks the whole server, so every block entity in the level runs, not only the machine under
     * test.
     */
    void tick(int n) { for (int i = 0; i < n; i++) server.tickServer(); }

    void water(BlockPos pos) { level.m_46597_(pos, Blocks.f_49990_.m_49966_()); }

    @Test
    void hydroStationMakesPowerFromItsHead() {
        MachineEntity m = build(ORIGIN, Direction.NORTH, "hydroelectric_station");
        // One tick with no water placed yet reports status 2.
        tick(1);
        assertEquals(2, m.power.status);
        BlockPos intake = cell("hydroelectric_station", "hydro_intake", 0), outlet = cell("hydroelectric_station", "hydro_outlet", 0);
        // Water goes on the block north of the intake and north of the outlet; button 16 then
        // makes the station inspect its site again.
        water(intake.m_122012_());
        water(outlet.m_122012_());
        m.button(player, 16);
        tick(20);
        // Twenty ticks give a head of 12 and 4608 per tick. The buffer holds 20 × 4608 = 92,160,
        // so every one of those ticks produced.
        assertEquals(12, m.power.head);
        assertEquals(4608, m.lastEnergy);
        assertEquals(20 * 4608, m.energy);
        // The energy goes out through a cable to a crusher.
        level.m_46597_(ORIGIN.m_7495_(), Axiom.BLOCK_MAP.get("energy_cable").get().m_49966_());
        // The cable sits directly below ORIGIN and the crusher one block further down, so the
        // crusher can only be fed along the cable.
        level.m_46597_(ORIGIN.m_6625_(2), Axiom.BLOCK_MAP.get("crusher").get().m_49966_());
        tick(10);
        assertTrue(((MachineEntity) level.m_7702_(ORIGIN.m_6625_(2))).energy > 0);
        // No water at the outlet stops it on the next inspection.
        level.m_46597_(outlet.m_122012_(), Blocks.f_50016_.m_49966_());
        // Twenty ticks are enough for the inspection to come round. Status then reads 3 and output
        // falls to 0.
        tick(20);
        assertEquals(3, m.power.status);
        assertEquals(0, m.lastEnergy);
    }

    @Test
    void redstoneAndAFullBufferStopAStation() {
        MachineEntity m = build(ORIGIN, Direction.NORTH, "hydroelectric_station");
        BlockPos intake = cell("hydroelectric_station", "hydro_intake", 0), outlet = cell("hydroelectric_station", "hydro_outlet", 0);
        water(intake.m_122012_());
        water(outlet.m_122012_());
        // A preset buffer of 2,000,000 gives status 9 after one tick and stays exactly at
        // 2,000,000, so nothing is added on top of a full buffer.
        m.energy = 2_000_000;
        tick(1);
        assertEquals(9, m.power.status);
        assertEquals(2_000_000, m.energy);
        m.energy = 0;
        // With the buffer emptied, a redstone block north of the controller gives status 8, and
        // the tick adds no energy at all.
        level.m_46597_(ORIGIN.m_122012_(), Blocks.f_50330_.m_49966_());
        tick(1);
        assertEquals(8, m.power.status);
        assertEquals(0, m.energy);
    }

    @Test
    void geothermalStationNeedsTwoDeepWellsLavaAndWater() {
        BlockPos origin = new BlockPos(0, -32, 0);
        MachineEntity m = build(origin, Direction.NORTH, "geothermal_station");
        // A fresh layout with no wells reports status 5.
        tick(1);
        assertEquals(5, m.power.status);
        // Builds two casing columns at local x −12 and +12, z 4, from one to sixteen blocks below
        // the origin. A re-inspection then moves status to 6.
        for (int x : new int[]{-12, 12}) for (int y = 1; y <= 16; y++)
            level.m_46597_(ReactorStructure.at(origin, Direction.NORTH, x, -y, 4), Axiom.BLOCK_MAP.get("well_casing").get().m_49966_());
        m.button(player, 16);
        assertEquals(6, m.power.status);
        // Lava goes beside the bottom block of the −12 column. After a re-inspection and a tick
        // the status is 7, because there is still no water.
        level.m_46597_(ReactorStructure.at(origin, Direction.NORTH, -12, -16, 4).m_122029_(), Blocks.f_49991_.m_49966_());
        m.button(player, 16);
        tick(1);
        assertEquals(7, m.power.status);
        // 1000 water through the north face. One tick later the well depth reads 16, matching the
        // sixteen-block columns, output is 6400 and coolant has dropped by 2 to 998.
        m.getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.NORTH).orElseThrow(AssertionError::new)
                .fill(new FluidStack(Fluids.f_76193_, 1000), IFluidHandler.FluidAction.EXECUTE);
        tick(1);
        assertEquals(16, m.power.wellDepth);
        assertEquals(6400, m.lastEnergy);
        assertEquals(998, m.coolant);
        // A gap in one casing column stops it.
        level.m_46597_(ReactorStructure.at(origin, Direction.NORTH, 12, -5, 4), Blocks.f_50016_.m_49966_());
        m.button(player, 16);
        tick(1);
        assertEquals(5, m.power.status);
        assertEquals(0, m.lastEnergy);
    }

    @Test
    void commercialStationBurnsFuelAndWaterAtItsSpeed() {
        MachineEntity m = build(ORIGIN, Direction.NORTH, "commercial_power_station");
        // Water goes in before any fuel, so the first tick reports status 11.
        m.getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.NORTH).orElseThrow(AssertionError::new)
                .fill(new FluidStack(Fluids.f_76193_, 10_000), IFluidHandler.FluidAction.EXECUTE);
        tick(1);
        assertEquals(11, m.power.status);
        use(ORIGIN, ItemStack.f_41583_);
        MachineMenu menu = assertInstanceOf(MachineMenu.class, player.f_36096_);
        // Two fuel items go in through the menu slot. One tick uses one of them, gives 16,384
        // output, takes 4 water and leaves the burn counter at 399.
        menu.m_38853_(MachineEntity.FUEL).m_5852_(new ItemStack(Items.f_42413_, 2));
        tick(1);
        assertEquals(16_384, m.lastEnergy);
        assertEquals(9_996, m.coolant);
        assertEquals(399, m.burn);
        assertEquals(1, m.inventory.getStackInSlot(MachineEntity.FUEL).m_41613_());
        // Speed 25 (buttons 17 x3): a quarter of the power, one water a tick, a burn tick every 4.
        menu.m_6366_(player, 17);
        menu.m_6366_(player, 17);
        menu.m_6366_(player, 17);
        // Four ticks at a quarter speed: output 16,384 / 4 = 4096, water 9,996 − 4 × 1 = 9,992,
        // and just one burn step, 399 → 398.
        tick(4);
        assertEquals(4096, m.lastEnergy);
        assertEquals(9_992, m.coolant);
        assertEquals(398, m.burn);
        // A full buffer gives status 9, and no water is drawn on that tick, so coolant stays at
        // 9,992.
        m.energy = 2_000_000;
        tick(1);
        assertEquals(9, m.power.status);
        assertEquals(9_992, m.coolant);
    }

    @Test
    void layoutsMatchInEveryFacingAndAirCellsTakeServiceBlocksOutsideTheReactor() {
        // Every layout is built at (200, −40, 200) in all four facings and then inspected. A valid
        // report with every cell matched shows that build and inspect rotate cells the same way.
        for (String id : new String[]{"reactor_controller", "hydroelectric_station", "geothermal_station", "commercial_power_station",
                "mission_control", "shipyard", "aircraft_assembly_hangar", "orbital_launch_pad"}) {
            for (Direction facing : new Direction[]{Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
                BlockPos origin = new BlockPos(200, -40, 200);
                build(origin, facing, id);
                var report = PlantLayouts.inspect(level, origin, facing, id);
                assertTrue(report.valid(), id + " " + facing + ": " + report.diagnostic());
                assertEquals(PlantLayouts.get(id).count(), report.matched());
                // Every cell is set back to air so the next layout or facing starts on empty
                // ground.
                for (var c : PlantLayouts.get(id).cells()) level.m_46597_(PlantLayouts.world(origin, facing, c), Blocks.f_50016_.m_49966_());
            }
        }
        var station = build(ORIGIN, Direction.NORTH, "commercial_power_station");
        BlockPos air = cell("commercial_power_station", "air", 0);
        // An energy cable in an air cell of the commercial station still inspects as valid.
        // Another block in that cell gives exactly one error, with the diagnostic text checked
        // below, and a tick later the station reports status 1.
        level.m_46597_(air, Axiom.BLOCK_MAP.get("energy_cable").get().m_49966_());
        assertTrue(PlantLayouts.inspect(level, ORIGIN, Direction.NORTH, "commercial_power_station").valid());
        level.m_46597_(air, Blocks.f_50069_.m_49966_());
        var broken = PlantLayouts.inspect(level, ORIGIN, Direction.NORTH, "commercial_power_station");
        assertEquals(1, broken.errors());
        assertTrue(broken.diagnostic().contains("воздух или коммуникации"), broken.diagnostic());
        tick(1);
        assertEquals(1, station.power.status);
        // The reactor core must be truly empty.
        BlockPos far = new BlockPos(100, -40, 0);
        // The reactor at (100, −40, 0) gets a cable in its first air cell. Unlike the station,
        // this gives one error.
        build(far, Direction.NORTH, "reactor_controller");
        var core = PlantLayouts.world(far, Direction.NORTH, PlantLayouts.get("reactor_controller").cells().stream().filter(c -> c.id().equals("air")).findFirst().orElseThrow());
        level.m_46597_(core, Axiom.BLOCK_MAP.get("energy_cable").get().m_49966_());
        var reactor = PlantLayouts.inspect(level, far, Direction.NORTH, "reactor_controller");
        assertEquals(1, reactor.errors());
        assertTrue(reactor.diagnostic().contains("нужен air"), reactor.diagnostic());
    }

    @Test
    void expeditionFromABoundShipyardPaysEachTickAndDeliversItsReward() {
        MachineEntity control = build(ORIGIN, Direction.NORTH, "mission_control");
        BlockPos yard = ORIGIN.m_122030_(10);
        MachineEntity shipyard = build(yard, Direction.NORTH, "shipyard");
        ItemStack wrench = MachineEntity.stack("engineering_wrench", 1);
        // A wrench use on the control with nothing picked leaves the facility null. Using it on
        // the yard and then on the control binds the yard, so that order is what links them.
        use(ORIGIN, wrench);
        assertEquals(null, control.mission.facility);
        use(yard, wrench);
        use(ORIGIN, wrench);
        assertEquals(yard, control.mission.facility);
        use(ORIGIN, ItemStack.f_41583_);
        MachineMenu menu = assertInstanceOf(MachineMenu.class, player.f_36096_);
        // The default recipe is mission_marine; slots 0 and 1 take its steel and fuel canisters.
        assertEquals("mission_marine", control.recipe().id());
        menu.m_38853_(0).m_5852_(MachineEntity.stack("steel_ingot", 16));
        menu.m_38853_(1).m_5852_(MachineEntity.stack("fuel_canister", 8));
        // Without energy nothing starts and nothing is used.
        menu.m_6366_(player, 2);
        assertFalse(control.mission.active);
        assertEquals(4, control.mission.status);
        control.getCapability(ForgeCapabilities.ENERGY).orElseThrow(AssertionError::new).receiveEnergy(2_000_000, false);
        // After 2,000,000 energy arrives, the same button starts the mission and empties both
        // input slots at once.
        menu.m_6366_(player, 2);
        assertTrue(control.mission.active);
        assertTrue(control.inventory.getStackInSlot(0).m_41619_() && control.inventory.getStackInSlot(1).m_41619_());
        // Each of 1199 ticks draws 512: 2,000,000 − 613,888 = 1,386,112, and the output is still
        // empty. The 1200th tick sets status 10 and delivers 16 raw cobalt.
        tick(1199);
        assertEquals(2_000_000 - 1199 * 512, control.energy);
        assertTrue(control.inventory.getStackInSlot(MachineEntity.OUTPUT).m_41619_());
        tick(1);
        assertEquals(10, control.mission.status);
        assertEquals(16, control.inventory.getStackInSlot(MachineEntity.OUTPUT).m_41613_());
        assertTrue(control.inventory.getStackInSlot(MachineEntity.OUTPUT).m_150930_(MachineEntity.stack("raw_cobalt", 1).m_41720_()));
    }

    @Test
    void expeditionIsRefusedForAWrongOrBrokenFacility() {
        MachineEntity control = build(ORIGIN, Direction.NORTH, "mission_control");
        BlockPos yard = ORIGIN.m_122030_(10);
        build(yard, Direction.NORTH, "shipyard");
        // Binds through mission.bind instead of the wrench. Energy and full input stacks are set
        // up front, so only the facility can make a launch fail.
        control.mission.bind(yard);
        control.energy = 100_000;
        control.inventory.setStackInSlot(0, MachineEntity.stack("steel_ingot", 64));
        control.inventory.setStackInSlot(1, MachineEntity.stack("fuel_canister", 64));
        use(ORIGIN, ItemStack.f_41583_);
        MachineMenu menu = assertInstanceOf(MachineMenu.class, player.f_36096_);
        // Button 1 selects mission_atmosphere; launching it at the shipyard gives status 6.
        menu.m_6366_(player, 1);
        assertEquals("mission_atmosphere", control.recipe().id());
        menu.m_6366_(player, 2);
        assertEquals(6, control.mission.status);
        // After button 0, an empty block south of the yard gives status 7, and an empty block
        // south of the control gives status 11.
        menu.m_6366_(player, 0);
        level.m_46597_(yard.m_122019_(), Blocks.f_50016_.m_49966_());
        menu.m_6366_(player, 2);
        assertEquals(7, control.mission.status);
        level.m_46597_(ORIGIN.m_122019_(), Blocks.f_50016_.m_49966_());
        menu.m_6366_(player, 2);
        assertEquals(11, control.mission.status);
        assertFalse(control.mission.active);
        // No refused launch took any input: slot 0 still holds all 64.
        assertEquals(64, control.inventory.getStackInSlot(0).m_41613_());
    }
}
