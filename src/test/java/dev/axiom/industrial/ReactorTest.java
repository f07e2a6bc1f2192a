/*
 * Exercises the reactor controller on the live test server: the layout is placed cell by cell,
 * then the controller is driven through menu buttons, entity fields and capabilities while whole
 * server ticks run. readyReactor brings a controller to the point where button 2 can start it, and
 * most tests begin from there. Ports, manifolds and the remote console are checked to forward to
 * the same MachineEntity. Link changes show only after enough ticks pass for a re-check, hence the
 * 21-tick waits.
 */
package dev.axiom.industrial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.axiom.industrial.logistics.LogisticsBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The R-13 reactor: controller, ports and manifolds, cooling supply and the remote console. */
public class ReactorTest extends HostTest {
    /**
     * Anchor for the positions from cell and for every reactor built by readyReactor.
     */
    static final BlockPos ORIGIN = new BlockPos(0, -40, 0);

    @BeforeEach
    void start() {
        player.m_6034_(ORIGIN.m_123341_() + .5, ORIGIN.m_123342_(), ORIGIN.m_123343_() - 3.5);
    }

    /** Builds the layout cell by cell, as a player would, with the controller facing north. */
    public static MachineEntity build(ServerLevel level, BlockPos origin, Direction facing) {
        // Air cells are set empty so that no leftover block sits in the core. Being static and
        // taking its level, build needs no test instance.
        for (var cell : PlantLayouts.get("reactor_controller").cells()) {
            var state = cell.id().equals("air") ? Blocks.f_50016_.m_49966_() : PlantLayouts.state(cell.id());
            if (cell.id().equals("reactor_controller")) state = state.m_61124_(MachineBlock.FACING, facing);
            level.m_46597_(PlantLayouts.world(origin, facing, cell), state);
        }
        return (MachineEntity) level.m_7702_(origin);
    }

    /**
     * Takes the first cell with that id on the x > 0 side, or on the x ≤ 0 side when positiveX is
     * false (x = 0 counts there), in a north-facing plant at ORIGIN. It throws if there is no such
     * cell.
     */
    static BlockPos cell(String id, boolean positiveX) {
        var c = PlantLayouts.get("reactor_controller").cells().stream()
                .filter(v -> v.id().equals(id) && (v.x() > 0) == positiveX).findFirst().orElseThrow();
        return PlantLayouts.world(ORIGIN, Direction.NORTH, c);
    }

    void use(BlockPos pos, ItemStack held) {
        player.m_21008_(InteractionHand.MAIN_HAND, held);
        player.f_8941_.m_7179_(player, level, held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    /**
     * Fails unless the player's open container is a MachineMenu, so it must follow a use that
     * opened one.
     */
    MachineMenu menu() { return assertInstanceOf(MachineMenu.class, player.f_36096_); }

    /**
     * Presses each button id in order on the open menu, as a client click would.
     */
    void click(int... ids) { for (int id : ids) menu().m_6366_(player, id); }

    void tick(int n) { for (int i = 0; i < n; i++) server.tickServer(); }

    static ItemStack item(String id, int count) { return MachineEntity.stack(id, count); }

    /** Pipes with a valve as the second block, then a pump facing back, from each manifold outward. */
    void supplyLines() {
        // The x < 0 manifold's line runs along the opposite of side, which the cooling test checks
        // as east for this plant, so the x > 0 line runs west.
        Direction side = Direction.NORTH.m_122424_().m_122427_();
        for (boolean right : new boolean[]{false, true}) {
            BlockPos port = cell("coolant_manifold", right);
            Direction out = right ? side : side.m_122424_();
            // Four blocks outward, the second a pressure valve and the others pipes; the pump on
            // the fifth block faces back toward the manifold.
            for (int i = 1; i <= 4; i++) level.m_46597_(port.m_5484_(out, i), Axiom.BLOCK_MAP.get(i == 2 ? "pressure_valve" : "pressure_pipe").get().m_49966_());
            level.m_46597_(port.m_5484_(out, 5), Axiom.BLOCK_MAP.get("fluid_pump").get().m_49966_().m_61124_(LogisticsBlock.FACING, out.m_122424_()));
        }
    }

    MachineEntity readyReactor() {
        MachineEntity m = build(level, ORIGIN, Direction.NORTH);
        // 100,000 water is a hundred times the 1000 the start check asks for, and at 20 a tick it
        // lasts 5000 ticks.
        m.getCapability(ForgeCapabilities.FLUID_HANDLER).orElseThrow(AssertionError::new)
                .fill(new FluidStack(Fluids.f_76193_, 100_000), IFluidHandler.FluidAction.EXECUTE);
        use(ORIGIN, ItemStack.f_41583_);
        // One fuel rod goes into slot 0 through the menu. Button 3 four times and button 6 three
        // times then leave rods at 60 and flow at 80, as the first test asserts.
        menu().m_38853_(0).m_5852_(item("fuel_rod", 1));
        click(3, 3, 3, 3, 6, 6, 6);
        return m;
    }

    @Test
    void controllerStartsBurnsFuelAndMakesEnergyThroughItsButtons() {
        MachineEntity m = readyReactor();
        assertEquals(60, m.reactor.rods);
        assertEquals(80, m.reactor.flow);
        click(2);
        // The message supplier runs only on failure, reporting why start was refused.
        assertTrue(m.reactor.running, () -> m.reactorStartProblem());
        tick(1);
        // One tick after start: fuel 23,999, coolant 100,000 − 20 = 99,980, output 22,544, and the
        // rod has left slot 0.
        assertEquals(23_999, m.reactor.fuelRemaining);
        assertEquals(99_980, m.coolant);
        assertEquals(22_544, m.lastEnergy);
        assertEquals(0, m.inventory.getStackInSlot(0).m_41613_());
        // The energy goes out through a cable below to a crusher.
        level.m_46597_(ORIGIN.m_7495_(), Axiom.BLOCK_MAP.get("energy_cable").get().m_49966_());
        level.m_46597_(ORIGIN.m_6625_(2), Axiom.BLOCK_MAP.get("crusher").get().m_49966_());
        tick(10);
        assertTrue(((MachineEntity) level.m_7702_(ORIGIN.m_6625_(2))).energy > 0);
        // Target temperature, valve, auto rods, auto refuel and the heat mode.
        click(11, 13, 9, 15, 75);
        // Buttons 11, 13, 9, 15 and 75 give a target of 625, valve 80, auto rods with auto refuel,
        // and thermal mode 1.
        assertEquals(625, m.targetTemperature);
        assertEquals(80, m.valve);
        assertTrue(m.autoMode && m.autoRefuel);
        assertEquals(1, m.engineering.thermalMode);
        // Redstone beside the controller raises alarm 6 and SCRAMs it.
        level.m_46597_(ORIGIN.m_122012_(), Blocks.f_50330_.m_49966_());
        tick(1);
        assertTrue(m.reactor.scrammed);
        assertFalse(m.reactor.running);
        assertEquals(6, m.alarmCode);
        // A start press while scrammed is refused. The last chat line the player got must be the
        // start-failed text with the scram reason.
        click(2);
        assertFalse(m.reactor.running);
        assertEquals(Texts.t("reactor.axiom.start.failed", Texts.c("reactor.axiom.start.scram")), player.received.get(player.received.size() - 1).getString());
    }

    @Test
    void startIsRefusedWithTheFirstProblemAndNothingStartsWithoutFuel() {
        MachineEntity m = build(level, ORIGIN, Direction.NORTH);
        use(ORIGIN, ItemStack.f_41583_);
        click(2);
        assertFalse(m.reactor.running);
        // With neither water nor fuel, the first problem is water: 0 of 1000, naming the x < 0
        // manifold's coordinates. Once coolant is set, fuel is reported, so water is checked
        // before fuel.
        assertEquals(Texts.t("reactor.axiom.start.water", 0, 1000, CoolingNetwork.coordinates(cell("coolant_manifold", false))), m.reactorStartProblem());
        m.coolant = 100_000;
        assertEquals(Texts.t("reactor.axiom.start.fuel"), m.reactorStartProblem());
        // A missing casing block fails the structure, with its position in the diagnostic.
        level.m_46597_(cell("reactor_casing", true), Blocks.f_50016_.m_49966_());
        // Button 16 re-inspects; one missing casing block makes exactly one error and BLOCKS − 1
        // matches.
        click(16);
        assertFalse(m.structureValid);
        assertEquals(1, m.structureErrors);
        assertEquals(ReactorStructure.BLOCKS - 1, m.structureMatched);
    }

    @Test
    void wasteGoesToTheOutputAndIrradiationMakesACore() {
        MachineEntity m = readyReactor();
        menu().m_38853_(1).m_5852_(item("irradiation_target", 2));
        click(2);
        tick(1);
        // Remaining fuel of 1 and irradiation progress of 2399 are both one step from the end, so
        // the next tick finishes both.
        m.reactor.fuelRemaining = 1;
        m.irradiationProgress = 2399;
        tick(1);
        // The spent rod lands in OUTPUT, one target becomes a core in FUEL and slot 1 keeps the
        // other. runRequested is cleared, so the reactor doesn't start again by itself.
        assertTrue(m.inventory.getStackInSlot(MachineEntity.OUTPUT).m_150930_(item("depleted_fuel_rod", 1).m_41720_()));
        assertTrue(m.inventory.getStackInSlot(MachineEntity.FUEL).m_150930_(item("irradiated_control_core", 1).m_41720_()));
        assertEquals(1, m.inventory.getStackInSlot(1).m_41613_());
        assertFalse(m.runRequested);
        // A full output slot blocks the next start with the waste message.
        m.inventory.setStackInSlot(MachineEntity.OUTPUT, new ItemStack(Blocks.f_50069_.m_5456_(), 64));
        assertEquals(Texts.t("reactor.axiom.start.waste"), m.reactorStartProblem());
    }

    @Test
    void repairTakesAMaintenanceKitOnlyWhenCold() {
        MachineEntity m = readyReactor();
        m.reactor.integrity = 40;
        m.reactor.temperature = 200;
        menu().m_38853_(1).m_5852_(item("maintenance_kit", 1));
        // Button 8 at 200 degrees leaves integrity at 40 and the kit in place; at 40 degrees it
        // restores 100 and uses the kit.
        click(8);
        assertEquals(40, m.reactor.integrity);
        assertEquals(1, m.inventory.getStackInSlot(1).m_41613_());
        m.reactor.temperature = 40;
        click(8);
        assertEquals(100, m.reactor.integrity);
        assertTrue(m.inventory.getStackInSlot(1).m_41619_());
    }

    @Test
    void scramButtonStopsItAndAColdReactorResetsBeforeARestart() {
        MachineEntity m = readyReactor();
        click(2);
        tick(1);
        // Button 7 scrams and clears runRequested. After a tick, start still fails until button 8
        // resets the scram, and then it succeeds.
        click(7);
        assertTrue(m.reactor.scrammed);
        assertFalse(m.reactor.running || m.runRequested);
        tick(1);
        click(2);
        assertFalse(m.reactor.running);
        click(8);
        assertFalse(m.reactor.scrammed);
        click(2);
        assertTrue(m.reactor.running);
    }

    @Test
    void coolantShortageScramsARunningReactor() {
        MachineEntity m = readyReactor();
        click(2);
        m.coolant = 1000;
        // At 20 per tick, 1000 coolant lasts exactly 50 ticks. The tick after it runs dry raises
        // alarm 7 and scrams.
        tick(50);
        assertEquals(0, m.coolant);
        tick(1);
        assertEquals(7, m.alarmCode);
        assertTrue(m.reactor.scrammed);
    }

    @Test
    void aHotReactorBrokenExplodesOnlyWhenTheConfigAllows() {
        MachineEntity m = readyReactor();
        m.reactor.temperature = 500;
        BlockPos casing = cell("reactor_casing", true);
        // The setting is shared by all tests, so finally puts it back even if an assertion fails.
        Axiom.REACTOR_EXPLOSIONS.set(false);
        try {
            // With explosions off, breaking the hot controller melts it and the casing stays. With
            // them on, a second reactor at 500 loses that casing block.
            assertTrue(player.f_8941_.m_9280_(ORIGIN));
            assertTrue(m.reactor.melted);
            assertFalse(level.m_8055_(casing).m_60795_());
        } finally {
            Axiom.REACTOR_EXPLOSIONS.set(true);
        }
        MachineEntity second = build(level, ORIGIN, Direction.NORTH);
        second.reactor.temperature = 500;
        assertTrue(player.f_8941_.m_9280_(ORIGIN));
        assertTrue(level.m_8055_(casing).m_60795_());
    }

    @Test
    void portsAndManifoldsPassItemsEnergyAndWaterToTheController() {
        MachineEntity m = build(level, ORIGIN, Direction.NORTH);
        // One tick lets the controller validate its structure before the port looks for it.
        tick(1);
        assertTrue(m.structureValid, m.structureDiagnostic);
        BlockPos portPos = cell("reactor_port", false);
        var port = (ReactorPortEntity) level.m_7702_(portPos);
        assertSame(m, port.tryFindController());
        m.energy = 1000;
        // Energy pulled through the port comes from the controller's buffer, 1000 − 100 = 900, and
        // items inserted there reach slot 0.
        assertEquals(100, port.getCapability(ForgeCapabilities.ENERGY, Direction.SOUTH).orElseThrow(AssertionError::new).extractEnergy(100, false));
        assertEquals(900, m.energy);
        port.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.SOUTH).orElseThrow(AssertionError::new).insertItem(0, item("fuel_rod", 2), false);
        assertEquals(2, m.inventory.getStackInSlot(0).m_41613_());
        var water = new FluidStack(Fluids.f_76193_, 1000);
        level.m_7702_(cell("coolant_manifold", true)).getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.EAST).orElseThrow(AssertionError::new).fill(water, IFluidHandler.FluidAction.EXECUTE);
        level.m_7702_(cell("coolant_manifold", false)).getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.WEST).orElseThrow(AssertionError::new).fill(water, IFluidHandler.FluidAction.EXECUTE);
        port.getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.SOUTH).orElseThrow(AssertionError::new).fill(water, IFluidHandler.FluidAction.EXECUTE);
        // Water through either manifold goes to coolant, 1000 each for 2000, while water through
        // the port goes to secondaryCoolant.
        assertEquals(1000, m.secondaryCoolant);
        assertEquals(2000, m.coolant);
        // Right-click on the port opens the controller's menu.
        use(portPos, ItemStack.f_41583_);
        assertSame(m, menu().machine);
        // A broken shell unbinds the port once its link is re-checked.
        player.m_6915_();
        level.m_46597_(cell("reactor_casing", true), Blocks.f_50016_.m_49966_());
        // Twenty-one ticks give the port time to re-check its link; after that it finds no
        // controller and offers no energy capability.
        tick(21);
        assertNull(port.tryFindController());
        assertFalse(port.getCapability(ForgeCapabilities.ENERGY, Direction.SOUTH).isPresent());
    }

    @Test
    void coolingSupplyFollowsPipesToAPumpAndAPoweredValveCutsIt() {
        MachineEntity m = build(level, ORIGIN, Direction.NORTH);
        tick(1);
        // With no supply lines no circuit is connected; supplyLines builds both, and one tick
        // later both count.
        assertFalse(m.circuitsConnected);
        supplyLines();
        tick(1);
        assertTrue(m.circuitsConnected);
        assertEquals(2, m.connectedCircuits);
        // Redstone on the valve of the x<0 manifold (east of a north-facing plant) closes that circuit.
        Direction left = Direction.EAST;
        // The valve is the second block of the x < 0 line placed by supplyLines; a redstone block
        // on top of it drops the count to 1.
        BlockPos valve = cell("coolant_manifold", false).m_5484_(left, 2);
        level.m_46597_(valve.m_7494_(), Blocks.f_50330_.m_49966_());
        tick(1);
        assertEquals(1, m.connectedCircuits);
        // The reference route starts at the x<0 manifold and runs away from the plant.
        var route = ReactorWater.route(ORIGIN, Direction.NORTH);
        // The route's intake is the x < 0 manifold, its pipe one block east and its pump four
        // blocks east; referenceHelp must list the pump's coordinates.
        assertEquals(cell("coolant_manifold", false), route.intake());
        assertEquals(route.intake().m_5484_(left, 1), route.pipe());
        assertEquals(route.intake().m_5484_(left, 4), route.pump());
        assertTrue(CoolingNetwork.referenceHelp(ORIGIN, Direction.NORTH).contains(CoolingNetwork.coordinates(route.pump())));
    }

    @Test
    void remoteConsoleOpensTheReactorWhileASignalCableLinksIt() {
        MachineEntity m = build(level, ORIGIN, Direction.NORTH);
        BlockPos console = ORIGIN.m_122030_(6);
        level.m_46597_(console, Axiom.BLOCK_MAP.get("control_console").get().m_49966_());
        ItemStack wrench = item("engineering_wrench", 1);
        use(ORIGIN, wrench);
        // The wrench on the controller and then on the console six blocks away links them.
        use(console, wrench);
        var entity = (ControlConsoleEntity) level.m_7702_(console);
        // Signal cable fills the row just north of the blocks from ORIGIN to the console, an
        // unbroken line of seven.
        for (int i = 1; i <= 5; i++) level.m_46597_(ORIGIN.m_122030_(i).m_122012_(), Axiom.BLOCK_MAP.get("signal_cable").get().m_49966_());
        level.m_46597_(ORIGIN.m_122012_(), Axiom.BLOCK_MAP.get("signal_cable").get().m_49966_());
        level.m_46597_(console.m_122012_(), Axiom.BLOCK_MAP.get("signal_cable").get().m_49966_());
        tick(21);
        assertSame(m, entity.controller());
        // The player stands beside the console, and an empty-hand use there opens the controller's
        // own menu.
        player.m_6034_(console.m_123341_() + .5, console.m_123342_(), console.m_123343_() - 2.5);
        use(console, ItemStack.f_41583_);
        assertSame(m, menu().machine);
        // Still valid 10 blocks from the controller, because access is through the console.
        tick(1);
        assertSame(m, menu().machine);
        // Removing the cable at the third block breaks the row. After the re-check the console has
        // no path and no controller.
        level.m_46597_(ORIGIN.m_122030_(3).m_122012_(), Blocks.f_50016_.m_49966_());
        tick(21);
        assertFalse(entity.hasSignalPath());
        assertNull(entity.controller());
    }
}
