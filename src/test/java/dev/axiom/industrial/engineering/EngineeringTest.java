/*
 * Runs engineering machines on a host server through JUnit and checks the result of each job. Each
 * test places its machines with the player's own click. It feeds them through Forge item, fluid
 * and energy capabilities, advances the server tick by tick, and asserts on the machine's
 * engineering state: phase, tanks, heat, wear and quality. The helpers share the player, level and
 * server from HostTest, plus the ground position that start captures before every test. place
 * depends on that position, select builds on open, and pipe stands in for a pipe by moving fluid
 * between two ports with the same simulate-then-execute steps.
 */
package dev.axiom.industrial.engineering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.HostTest;
import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.MachineMenu;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.ThermalDuctBlock;
import dev.axiom.industrial.logistics.ConduitConnections;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The engineering jobs: processors, the steam cycle, fluid ports, thermal ducts and station exercises. */
class EngineeringTest extends HostTest {
    /**
     * Set anew by start before every test, so each test places machines relative to where the
     * player stands at that moment.
     */
    private BlockPos ground;

    /**
     * Captures the ground position and then advances the server once before the test body runs.
     */
    @BeforeEach
    void start() {
        ground = player.m_20183_().m_7495_();
        server.tickServer();
    }

    /**
     * Puts the stack in the main hand and sends a block hit at the centre of pos on the given face
     * through the player, as a real right click would. Placement, menu opening and container
     * exchange therefore all take the game's own path. The returned result is what tests compare,
     * for example CONSUME for a fluid cell.
     */
    private InteractionResult use(ItemStack held, BlockPos pos, Direction face) {
        player.m_21008_(InteractionHand.MAIN_HAND, held);
        return player.f_8941_.m_7179_(player, level, held, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), face, pos, false));
    }

    /** The player places a machine on the ground {@code dx} east, 3 blocks north; it faces the player (south). Plants get their layout. */
    private MachineEntity place(String id, int dx) {
        BlockPos below = ground.m_7918_(dx, 0, -3);
        player.m_146922_(180F); // looking north: the machine faces the player (south)
        use(MachineEntity.stack(id, 1), below, Direction.UP);
        // The machine is looked up where the placement landed; the cast fails the test at once if
        // the click did not create a MachineEntity.
        MachineEntity machine = (MachineEntity) level.m_7702_(below.m_7494_());
        var plant = PlantLayouts.get(id);
        // Only machines with a layout get extra blocks. Each cell whose id differs from the
        // machine's is written around the machine's position for a south facing, and cells marked
        // air are cleared explicitly. A null layout skips this, so plain machines stay single
        // blocks.
        if (plant != null) for (var cell : plant.cells())
            if (!cell.id().equals(id)) level.m_46597_(PlantLayouts.world(machine.m_58899_(), Direction.SOUTH, cell),
                    cell.id().equals("air") ? Blocks.f_50016_.m_49966_() : PlantLayouts.state(cell.id()));
        // Forces an immediate structure check and fails with the machine id as the message if it
        // does not pass, so every test starts from a complete plant.
        assertTrue(machine.inspectPlantNow(), id);
        return machine;
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    /**
     * Throws instead of returning a missing handler, so a side with no fluid port fails the test
     * at the call rather than later.
     */
    private static IFluidHandler fluids(MachineEntity m, Direction side) {
        return m.getCapability(ForgeCapabilities.FLUID_HANDLER, side).orElseThrow(IllegalStateException::new);
    }

    private static IItemHandler items(MachineEntity m) {
        return m.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).orElseThrow(IllegalStateException::new);
    }

    /**
     * Because place turns the player north before placing, this reads SOUTH unless a test rewrites
     * the block state.
     */
    private static Direction front(MachineEntity m) {
        return m.m_58900_().m_61143_(MachineBlock.FACING);
    }

    /** A pipe's move from one port to another: up to 1000 mB, what the target accepts. */
    private static int pipe(IFluidHandler from, IFluidHandler to) {
        // Simulating the drain and then the fill first means nothing leaves the source that the
        // target would refuse. For example, 1000 mB is offered and the target accepts 600, so
        // exactly 600 is drained and filled. The result is 0 when the source is empty or the fluid
        // is refused.
        FluidStack offered = from.drain(1000, IFluidHandler.FluidAction.SIMULATE);
        int n = to.fill(offered, IFluidHandler.FluidAction.SIMULATE);
        if (n > 0) { offered.setAmount(n); to.fill(from.drain(offered, IFluidHandler.FluidAction.EXECUTE), IFluidHandler.FluidAction.EXECUTE); }
        return n;
    }

    private MachineMenu open(MachineEntity machine) {
        // An empty-handed click on the machine opens its menu; assertInstanceOf fails unless the
        // opened container is a MachineMenu, and it returns that menu cast.
        use(ItemStack.f_41583_, machine.m_58899_(), Direction.UP);
        return assertInstanceOf(MachineMenu.class, player.f_36096_);
    }

    private MachineMenu select(MachineEntity machine, String recipe) {
        MachineMenu menu = open(machine);
        // Presses menu button 1 to step through recipes until the wanted one is selected. There is
        // at most one press per recipe, so an unknown id cannot loop forever. Each press must be
        // accepted, and the assert after the loop fails if the cycle never reached the id.
        for (int i = 0; i < machine.recipes().size() && !menu.selectedRecipe().id().equals(recipe); i++) assertTrue(menu.m_6366_(player, 1));
        assertEquals(recipe, menu.selectedRecipe().id());
        return menu;
    }

    @Test
    void wetCrushingWaitsForRoomThenMakesMainByproductAndWastewaterAtOnce() {
        MachineEntity crusher = place("crusher", 0);
        MachineMenu menu = select(crusher, "engineering_wet_copper_crushing");
        items(crusher).insertItem(0, MachineEntity.stack("minecraft:raw_copper", 1), false);
        // The energy is loaded up front through the side-less energy capability, so water is the
        // only thing missing when the first ticks run.
        crusher.getCapability(ForgeCapabilities.ENERGY, null).orElseThrow(IllegalStateException::new).receiveEnergy(100_000, false);
        // Nothing runs without the water the recipe needs.
        tick(3);
        assertEquals(EngineeringMachine.WAIT, crusher.engineering.phase);
        assertEquals(1000, fluids(crusher, Direction.UP).fill(new FluidStack(Fluids.f_76193_, 1000), IFluidHandler.FluidAction.EXECUTE));
        // A full byproduct slot blocks the batch before anything is spent.
        crusher.inventory.setStackInSlot(83, new ItemStack(Items.f_41829_, 64));
        // Energy is recorded here so the next asserts can show that the blocked batch spent no
        // energy, made no progress and took none of the 1000 mB of water.
        int energy = crusher.energy;
        tick(10);
        assertEquals(EngineeringMachine.BLOCKED, crusher.engineering.phase);
        assertEquals(energy, crusher.energy);
        assertEquals(0, crusher.progress);
        assertEquals(1000, crusher.engineering.tank(0).getFluidAmount());
        crusher.inventory.setStackInSlot(83, ItemStack.f_41583_);
        // Polls for up to 400 ticks and stops as soon as output slot 81 holds something, so the
        // test does not depend on the exact recipe duration.
        for (int i = 0; i < 400 && crusher.inventory.getStackInSlot(81).m_41619_(); i++) tick(1);
        assertTrue(crusher.inventory.getStackInSlot(81).m_150930_(Items.f_151052_));
        // Two in the emptied slot 83 shows the byproduct came out in the same batch as the main
        // output in slot 81.
        assertEquals(2, crusher.inventory.getStackInSlot(83).m_41613_());
        assertTrue(crusher.inventory.getStackInSlot(0).m_41619_());
        assertTrue(crusher.engineering.tank(0).isEmpty());
        // Tank 0 holds the water input and tank 2 the output: the 1000 mB of water in became 1000
        // mB of wastewater out.
        assertEquals(1000, crusher.engineering.tank(2).getFluidAmount());
        assertEquals("wastewater", EngineeringFluids.id(crusher.engineering.tank(2).getFluid().getFluid()));
        assertTrue(crusher.engineering.lastQuality > 50 && crusher.energy < energy);
        // The wastewater leaves through the front port, not through an input side.
        assertTrue(fluids(crusher, Direction.UP).drain(1000, IFluidHandler.FluidAction.EXECUTE).isEmpty());
        assertEquals(1000, fluids(crusher, front(crusher)).drain(1000, IFluidHandler.FluidAction.EXECUTE).getAmount());

        // Controls through the menu: throttle, pause, governor, input pages (synced in data 127).
        for (int i = 0; i < 3; i++) menu.m_6366_(player, 66);
        assertEquals(70, menu.value(75));
        menu.m_6366_(player, 74);
        assertTrue(crusher.engineering.paused);
        assertEquals(1, menu.value(77));
        // Button 69 switches the governor to manual tuning.
        menu.m_6366_(player, 69);
        assertTrue(crusher.tuning.manual);
        // The input page is synced in data slot 127 and reads 1 after button 121, then 2 after two
        // presses of button 120.
        menu.m_6366_(player, 121);
        assertEquals(1, menu.value(127));
        menu.m_6366_(player, 120);
        menu.m_6366_(player, 120);
        assertEquals(2, menu.value(127));
    }

    @Test
    void kilnHeatsFromItsFuelBeforeFiringAndStaysNearItsTemperature() {
        MachineEntity kiln = place("primitive_kiln", 0);
        items(kiln).insertItem(0, MachineEntity.stack("minecraft:clay_ball", 4), false);
        // Two fuel items go in. One left after two ticks shows that a single item is burnt to
        // start heating before any clay is fired.
        items(kiln).insertItem(MachineEntity.FUEL, new ItemStack(Items.f_42413_, 2), false);
        tick(2);
        assertEquals(EngineeringMachine.HEATING, kiln.engineering.phase);
        assertEquals(1, kiln.inventory.getStackInSlot(MachineEntity.FUEL).m_41613_());
        double target = kiln.engineering.spec(kiln.recipe()).temperatureC();
        // On every tick until slot 81 fills, or for at most 2000 ticks, the temperature may not
        // exceed the recipe's target by more than 1 degree. This bounds any overshoot of the heat
        // model.
        for (int i = 0; i < 2000 && kiln.inventory.getStackInSlot(81).m_41619_(); i++) {
            tick(1);
            assertTrue(kiln.engineering.heat.temperatureC() <= target + 1);
        }
        assertEquals(4, kiln.inventory.getStackInSlot(81).m_41613_());
        assertTrue(kiln.inventory.getStackInSlot(0).m_41619_());
        assertTrue(kiln.engineering.lastQuality > 80, "quality " + kiln.engineering.lastQuality);
        // Energy stays at 0 because the kiln fires on fuel heat alone.
        assertEquals(0, kiln.energy);
    }

    @Test
    void wornMachineStopsUntilServicedWithAKit() {
        MachineEntity crusher = place("crusher", 0);
        MachineMenu menu = open(crusher);
        // Wear written directly at 100 is enough for the next tick to switch the phase to SERVICE.
        crusher.engineering.wear = 100;
        tick(1);
        assertEquals(EngineeringMachine.SERVICE, crusher.engineering.phase);
        assertEquals(6, crusher.processStatus); // shown as needing service, not as stopped
        // Service needs a kit; without one nothing changes.
        menu.m_6366_(player, 73);
        assertEquals(100, crusher.engineering.wear);
        items(crusher).insertItem(5, MachineEntity.stack("maintenance_kit", 1), false);
        // With the maintenance kit in slot 5, the same button clears the wear and uses up the kit.
        menu.m_6366_(player, 73);
        assertEquals(0, crusher.engineering.wear);
        assertTrue(crusher.inventory.getStackInSlot(5).m_41619_());
    }

    @Test
    void closedSteamCycleTurnsBoiledWaterIntoExactTurbineEnergyAndReturnsIt() {
        MachineEntity boiler = place("steam_boiler", 0), turbine = place("steam_turbine", 4), condenser = place("steam_condenser", 8);
        assertEquals(1000, fluids(boiler, Direction.UP).fill(new FluidStack(Fluids.f_76193_, 1000), IFluidHandler.FluidAction.EXECUTE));
        // The boiler refuses anything but water, the turbine anything but steam.
        assertEquals(0, fluids(boiler, Direction.UP).fill(new FluidStack(EngineeringFluids.fluid("steam"), 10), IFluidHandler.FluidAction.SIMULATE));
        assertEquals(0, fluids(turbine, Direction.UP).fill(new FluidStack(Fluids.f_76193_, 10), IFluidHandler.FluidAction.SIMULATE));
        items(boiler).insertItem(MachineEntity.FUEL, new ItemStack(Items.f_42413_, 2), false);
        // The condenser is charged with 1,000,000 because it spends energy; the later check that
        // less remains shows it did.
        condenser.getCapability(ForgeCapabilities.ENERGY, null).orElseThrow(IllegalStateException::new).receiveEnergy(1_000_000, false);
        // Each tick the two pipe calls move the boiler's front output into the turbine, then the
        // turbine's front output into the condenser. The loop ends once the condenser has
        // processed 1000 mB or after 3000 ticks.
        for (int i = 0; i < 3000 && condenser.engineering.processedMassMb() < 1000; i++) {
            tick(1);
            pipe(fluids(boiler, front(boiler)), fluids(turbine, Direction.UP));
            pipe(fluids(turbine, front(turbine)), fluids(condenser, Direction.UP));
        }
        assertTrue(boiler.engineering.processedMassMb() == 1000 && boiler.inventory.getStackInSlot(MachineEntity.FUEL).m_41613_() < 2);
        // An exact figure for 1000 mB of steam, so any change to the turbine's conversion breaks
        // this assertion.
        assertEquals(647_680, turbine.energy);
        assertEquals(1000, condenser.engineering.tank(2).getFluidAmount());
        assertTrue(condenser.energy < 1_000_000);
        // Piping the condensed 1000 mB back into the boiler closes the loop; the full amount moves
        // only because the boiler accepts what the condenser gives out.
        assertEquals(1000, pipe(fluids(condenser, front(condenser)), fluids(boiler, Direction.UP)));

        // A steam cell in the turbine's inventory feeds it 1000 mB more.
        items(turbine).insertItem(0, MachineEntity.stack("steam_cell", 1), false);
        tick(3);
        assertTrue(turbine.inventory.getStackInSlot(0).m_41619_());
        assertTrue(turbine.energy > 647_680);
        assertEquals(EngineeringMachine.PROCESSING, turbine.engineering.phase);
    }

    @Test
    void sidePortsFollowTheFrontAndManualContainersReachTheInputs() {
        MachineEntity mill = place("wire_mill", 0);
        select(mill, "engineering_cooled_wire_drawing");
        FluidStack lubricant = new FluidStack(EngineeringFluids.fluid("lubricant"), 250);
        // This handler is captured once and reused after the facing changes. That shows the port
        // resolves its role against the machine's current facing, not the facing at lookup.
        IFluidHandler south = fluids(mill, Direction.SOUTH);
        // Facing south: the south side is the output, the north (back) side takes the recipe's second fluid.
        assertEquals(0, south.fill(lubricant, IFluidHandler.FluidAction.EXECUTE));
        assertEquals(0, fluids(mill, Direction.UP).fill(lubricant, IFluidHandler.FluidAction.EXECUTE));
        assertEquals(250, fluids(mill, Direction.NORTH).fill(lubricant, IFluidHandler.FluidAction.EXECUTE));
        // Turned north, the mill now has south as its back, so the same cached handler accepts
        // lubricant, and tank 1 ends at 250 + 250 = 500.
        level.m_46597_(mill.m_58899_(), mill.m_58900_().m_61124_(MachineBlock.FACING, Direction.NORTH));
        assertEquals(250, south.fill(lubricant, IFluidHandler.FluidAction.EXECUTE));
        assertEquals(500, mill.engineering.tank(1).getFluidAmount());
        // Draining through that side yields nothing, because it now takes input rather than giving
        // output.
        assertTrue(south.drain(250, IFluidHandler.FluidAction.EXECUTE).isEmpty());

        // A steam fluid cell fills the mixer's input; a canister takes it back out; pipes can't.
        MachineEntity mixer = place("mixer", 4);
        select(mixer, "engineering_pack_steam");
        player.m_150109_().m_6211_();
        assertEquals(InteractionResult.CONSUME, use(MachineEntity.stack("steam_fluid_cell", 1), mixer.m_58899_(), Direction.UP));
        // The click turned the full cell in the hand into an empty one and moved its 1000 mB into
        // tank 0.
        assertTrue(player.m_21205_().m_150930_(Axiom.ITEM_MAP.get("empty_fluid_cell").get()));
        assertEquals(1000, mixer.engineering.tank(0).getFluidAmount());
        // A pipe-style drain from the top gets nothing from the input tank. Only the canister
        // click that follows can empty it.
        assertTrue(fluids(mixer, Direction.UP).drain(1000, IFluidHandler.FluidAction.EXECUTE).isEmpty());
        use(MachineEntity.stack("steel_canister", 1), mixer.m_58899_(), Direction.UP);
        // The canister left in the hand now holds the full 1000 mB, and tank 0 is empty.
        FluidStack held = FluidUtil.getFluidHandler(player.m_21205_()).orElseThrow(IllegalStateException::new).getFluidInTank(0);
        assertEquals(1000, held.getAmount());
        assertTrue(mixer.engineering.tank(0).isEmpty());
        // Removed, the machine's cached port takes nothing.
        level.m_7471_(mill.m_58899_(), false);
        assertEquals(0, south.fill(lubricant, IFluidHandler.FluidAction.EXECUTE));
    }

    @Test
    void thermalDuctsJoinMachinesCarryHeatAndRepairWhenTheirChunkLoads() {
        MachineEntity source = place("crusher", 0), target = place("crusher", 4);
        BlockPos first = source.m_58899_().m_122029_();
        // Clicks on the blocks under the three gap cells between the two crushers, which are
        // placed 4 apart, lay one duct in each gap.
        for (int x = 1; x < 4; x++) use(MachineEntity.stack("thermal_duct", 1), source.m_58899_().m_122030_(x).m_7495_(), Direction.UP);
        // One bit per direction ordinal. With WEST at ordinal 4 and EAST at 5, the mask is 16 | 32
        // = 48 for every duct in the line.
        int eastWest = 1 << Direction.EAST.ordinal() | 1 << Direction.WEST.ordinal();
        for (int x = 1; x < 4; x++) assertEquals(eastWest, ConduitConnections.mask(level.m_8055_(source.m_58899_().m_122030_(x))));
        // A duct does not reach into the ground.
        assertFalse(level.m_8055_(first).m_61143_(ThermalDuctBlock.CONNECTIONS.get(Direction.DOWN)));
        // The source gets 1,000,000 J. The sum of both machines is recorded so the later check can
        // show the ducts never create heat, though losses may lower the sum.
        source.engineering.heat.add(1_000_000);
        double total = source.engineering.heat.energyJ() + target.engineering.heat.energyJ();
        tick(8);
        assertTrue(target.engineering.heat.energyJ() > 0);
        assertTrue(source.engineering.heat.temperatureC() > target.engineering.heat.temperatureC());
        assertTrue(source.engineering.heat.energyJ() + target.engineering.heat.energyJ() <= total);

        // Breaking the middle duct cuts the line and its neighbours drop the arm.
        assertTrue(player.f_8941_.m_9280_(first.m_122029_()));
        assertEquals(1 << Direction.WEST.ordinal(), ConduitConnections.mask(level.m_8055_(first)));
        double held = target.engineering.heat.energyJ();
        // With the line cut, the target's heat may only hold or fall over the next 10 ticks.
        tick(10);
        assertTrue(target.engineering.heat.energyJ() <= held);

        // A duct left without its arms (set again without updates, as an old save has it) reconnects when its chunk loads.
        BlockPos stale = first.m_7494_();
        level.m_7731_(stale, Axiom.BLOCK_MAP.get("thermal_duct").get().m_49966_(), 2);
        // Flag 18 is 2 plus the no-neighbour-update bit, so these writes leave the duct's arms
        // unrecalculated, as if loaded from an old save.
        level.m_7731_(first, Axiom.BLOCK_MAP.get("thermal_duct").get().m_49966_(), 18);
        tick(2);
        level.m_7731_(stale, Axiom.BLOCK_MAP.get("thermal_duct").get().m_49966_(), 18);
        // Before the chunk event the stale duct has no arms at all.
        assertEquals(0, ConduitConnections.mask(level.m_8055_(stale)));
        // Posting the chunk load event by hand runs the repair that reconnects ducts in that
        // chunk.
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(level.m_46745_(stale), level));
        tick(3);
        // After the repair it has only its DOWN arm, mask 1 << 0 = 1, toward the duct beneath it.
        assertEquals(1 << Direction.DOWN.ordinal(), ConduitConnections.mask(level.m_8055_(stale)));
    }

    @Test
    void dialExerciseRewardsPracticeAndLowersWear() {
        MachineEntity cell = place("electrolysis", 0);
        cell.engineering.wear = 10;
        MachineMenu menu = open(cell);
        assertEquals(2, menu.value(128));
        // Checking before starting does nothing; a station takes one action per tick.
        assertFalse(menu.m_6366_(player, StationExercises.CHECK));
        // START is refused here too, because CHECK already used this tick's single action even
        // though it failed. After one tick START succeeds.
        assertFalse(menu.m_6366_(player, StationExercises.START));
        tick(1);
        int xp = player.f_36079_;
        assertTrue(menu.m_6366_(player, StationExercises.START));
        assertEquals(1, menu.value(129));
        // Data slot 131 holds the target sum and slots 134 to 136 hold the three dials.
        int target = menu.value(131);
        for (int dial = 0; dial < 3; dial++) {
            // The first two dials take at most 9 each and the third takes the rest. For example,
            // with target 20: dial 0 gets 9, dial 1 gets min(9, 20 − 9) = 9, and dial 2 gets 20 −
            // 9 − 9 = 2. Each press waits a tick because of the one-action rule. The assert
            // message prints the dial, the wanted value, the status and the reading if a press is
            // refused.
            int wanted = dial < 2 ? Math.min(9, target - (dial == 0 ? 0 : menu.value(134))) : target - menu.value(134) - menu.value(135);
            while (menu.value(134 + dial) != wanted) { tick(1); assertTrue(menu.m_6366_(player, StationExercises.DIAL + dial * 2 + 1), dial + " " + wanted + " " + menu.value(129) + " " + target + " " + menu.value(134 + dial)); }
        }
        tick(1);
        assertTrue(menu.m_6366_(player, StationExercises.CHECK));
        assertEquals(2, menu.value(129));
        // A successful check lowers wear from 10 to 7, sets the next practice time to now plus
        // COOLDOWN, and grants one experience level.
        assertEquals(7, cell.engineering.wear, 1e-9);
        assertEquals(level.m_46467_() + StationExercises.COOLDOWN, cell.practiceNext);
        assertEquals(0.75, StationExercises.wearFactor(cell));
        assertEquals(xp + 1, player.f_36079_);
        // The cooldown refuses a second start.
        tick(1);
        menu.m_6366_(player, StationExercises.START);
        // A START during the cooldown leaves status 4 in data slot 129.
        assertEquals(4, menu.value(129));
    }
}
