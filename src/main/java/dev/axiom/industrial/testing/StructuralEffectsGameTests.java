/*
 * Game tests checking when StructureVisualState.snapshot reports a machine as active and how
 * StructureVisualState.world places rotated offsets. Each test builds a machine or plant with
 * `build` and advances it on demand through `tick`. It then compares snapshot fields with the
 * machine's own energy, progress, burn and status. A snapshot must reflect work done in the latest
 * tick, not stored energy, ingredients or fuel. It must turn inactive after a blocked output, a
 * full buffer, a scram, a redstone stop or removal. The public static helpers at the end are
 * fixtures that load recipes, coolant and power loads.
 */
package dev.axiom.industrial.testing;

import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.ProcessRecipe;
import dev.axiom.industrial.ReactorStructure;
import dev.axiom.industrial.commerce.TradeBlockEntity;
import dev.axiom.industrial.effects.MachineWorkEffects;
import dev.axiom.industrial.effects.StructureVisualState;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Server-side checks for the structural snapshots of working machines and
 * plants: when they are active, and where their geometry is anchored.
 */
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class StructuralEffectsGameTests {
    /**
     * Calls the static tick with the entity's own level, position and state, so a test can advance
     * one machine an exact number of steps without waiting for game ticks.
     */
    private static void tick(MachineEntity machine) {
        MachineEntity.tick(machine.m_58904_(), machine.m_58899_(), machine.m_58900_(), machine);
    }

    @GameTest(m_177046_ = "test_empty")
    public static void structuralSnapshotTracksRealProcessingFacingAndBlockedOutput(GameTestHelper h) {
        BlockPos pos = h.m_177449_(new BlockPos(8, 3, 8));
        MachineEntity machine = build(h.m_177100_(), pos, "plate_press", Direction.EAST);
        // Four batches of ingredients, with energy at CAPACITY, so stock is left over after the
        // ticks below.
        feedProcess(machine, 4);

        // Before any tick, stored energy and ingredients alone must not make the snapshot active.
        h.m_246336_(!StructureVisualState.snapshot(machine).active(),
                "Stored FE and ingredients were mistaken for actual work");
        int energyBefore = machine.energy;
        tick(machine);
        tick(machine);
        StructureVisualState live = StructureVisualState.snapshot(machine);
        h.m_246336_(live.active()
                        && live.profile() == MachineWorkEffects.Profile.METAL
                        && live.intensity() > 0.0F
                        && machine.energy < energyBefore
                        && machine.progress > 0,
                "Paid press operation did not create an active structural snapshot");
        // serverTick must equal the level's current game time, because the snapshot is taken
        // without any game tick in between.
        h.m_246336_(live.facing() == Direction.EAST
                        && live.pos().equals(pos)
                        && live.dimension().equals(h.m_177100_().m_46472_().m_135782_())
                        && live.serverTick() == h.m_177100_().m_46467_(),
                "Snapshot lost controller identity, facing or server clock");

        // The offset (2, 3, 4) must land on the centre of the same rotated block in x and z but on
        // its floor in y; for an expected block at (10, 5, 7) the anchor must be (10.5, 5, 7.5),
        // compared by squared distance below 1.0e-6.
        Vec3 anchored = StructureVisualState.world(live, 2.0, 3.0, 4.0);
        BlockPos expected = ReactorStructure.at(pos, Direction.EAST, 2, 3, 4);
        h.m_246336_(anchored.m_82557_(new Vec3(
                        expected.m_123341_() + 0.5D, expected.m_123342_(), expected.m_123343_() + 0.5D)) < 1.0e-6,
                "Rotated structural surfaces are not anchored to real multiblock coordinates");

        // A full 64-stack in the output slot leaves no room for the result, so the next tick must
        // leave progress unchanged and report lastEnergy 0.
        machine.inventory.setStackInSlot(MachineEntity.OUTPUT, new ItemStack(Items.f_41829_, 64));
        int progressBeforeBlocked = machine.progress;
        tick(machine);
        h.m_246336_(!StructureVisualState.snapshot(machine).active()
                        && machine.progress == progressBeforeBlocked
                        && machine.lastEnergy == 0,
                "Blocked output retained work animation from previous progress");

        // The controller block is removed while the test keeps the old entity reference, whose
        // snapshot must then read inactive.
        h.m_177100_().m_7471_(pos, false);
        h.m_246336_(!StructureVisualState.snapshot(machine).active(),
                "Removed processing machine retained an active snapshot");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void structuralGeneratorSnapshotsDoNotReplayStoredFuelAfterLoadOrAtFullBuffer(GameTestHelper h) {
        BlockPos pos = h.m_177449_(new BlockPos(8, 3, 8));
        MachineEntity generator = build(h.m_177100_(), pos, "coal_generator", Direction.SOUTH);
        // A single fuel item is enough; one tick must report lastEnergy 80 and a positive burn.
        generator.inventory.setStackInSlot(MachineEntity.FUEL, new ItemStack(Items.f_42413_));
        tick(generator);
        h.m_246336_(generator.lastEnergy == 80 && generator.burn > 0
                        && StructureVisualState.snapshot(generator).active(),
                "Real burning generator has no thermal snapshot");

        // A new entity at the same position and state is given the level and the saved data of the
        // running generator. It holds the same burn and fuel, but it must read inactive until its
        // own first tick generates 80 again.
        MachineEntity restored = new MachineEntity(pos, generator.m_58900_());
        restored.m_142339_(h.m_177100_());
        restored.m_142466_(generator.m_187482_());
        h.m_246336_(!StructureVisualState.snapshot(restored).active(),
                "Reloaded stored fuel was treated as fresh generation before its first tick");
        tick(restored);
        h.m_246336_(StructureVisualState.snapshot(restored).active() && restored.lastEnergy == 80,
                "Restored generator did not resume effects after actually generating");

        // With the buffer at CAPACITY, the tick must neither consume burn nor read active.
        restored.energy = MachineEntity.CAPACITY;
        int burn = restored.burn;
        tick(restored);
        h.m_246336_(!StructureVisualState.snapshot(restored).active() && restored.burn == burn,
                "Full generator continued thermal work effects or consumed fuel");

        restored.m_7651_();
        h.m_246336_(!StructureVisualState.snapshot(restored).active(),
                "Removed generator retained a structural source");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void reactorStructuralSnapshotStopsAfterActualScram(GameTestHelper h) {
        BlockPos pos = h.m_177449_(new BlockPos(40, 8, 40));
        MachineEntity reactor = ReactorFixtures.build(h.m_177100_(), pos, Direction.WEST);
        ReactorFixtures.ready(reactor);
        // A fake player at the controller acts as operator for the button presses; the checks
        // expect button 2 to start the reactor and button 7 to leave it scrammed and not running.
        FakePlayer operator = new FakePlayer(h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "StructureEffects"));
        operator.m_6034_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        // One fuel rod plus rods and flow set directly; even so, the reactor must read idle until
        // it has been started.
        reactor.inventory.setStackInSlot(0, MachineEntity.stack("fuel_rod", 1));
        reactor.reactor.rods = 60;
        reactor.reactor.flow = 80;
        h.m_246336_(!StructureVisualState.snapshot(reactor).active(),
                "An assembled idle reactor was rendered as running");

        reactor.button(operator, 2);
        tick(reactor);
        StructureVisualState live = StructureVisualState.snapshot(reactor);
        h.m_246336_(reactor.reactor.running && reactor.reactor.fuelRemaining > 0
                        && live.active()
                        && live.profile() == MachineWorkEffects.Profile.REACTOR
                        && live.facing() == Direction.WEST,
                "Actual fuelled reactor did not produce its rotated active snapshot");

        reactor.button(operator, 7);
        tick(reactor);
        h.m_246336_(reactor.reactor.scrammed && !reactor.reactor.running
                        && !StructureVisualState.snapshot(reactor).active(),
                "Real operator SCRAM retained reactor work geometry");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void hydroStructuralSnapshotRequiresHeadAndStopsOnRedstone(GameTestHelper h) {
        BlockPos pos = h.m_177449_(new BlockPos(40, 8, 20));
        MachineEntity hydro = build(h.m_177100_(), pos, "hydroelectric_station", Direction.NORTH);
        // With no water placed, the first tick must generate nothing and read inactive.
        tick(hydro);
        h.m_246336_(!StructureVisualState.snapshot(hydro).active() && hydro.lastEnergy == 0,
                "Dry dam rendered flowing work surfaces");

        FrontierPowerGameTests.hydroWater(h.m_177100_(), pos);
        // invalidate is called after the surroundings change and before the tick that must see
        // them; the same order is used for the geothermal wells.
        hydro.power.invalidate();
        tick(hydro);
        StructureVisualState live = StructureVisualState.snapshot(hydro);
        // Exact values are required: a head of 12 and 4608 generated in one tick.
        h.m_246336_(hydro.power.head == 12 && hydro.lastEnergy == 4608
                        && live.active()
                        && live.profile() == MachineWorkEffects.Profile.HYDRO,
                "Actual head generation did not enable hydropower surfaces");

        // Places a block next to the controller; afterwards status must be 8 with no output, which
        // the failure message calls a redstone stop.
        h.m_177100_().m_46597_(pos.m_122012_(), Blocks.f_50330_.m_49966_());
        tick(hydro);
        h.m_246336_(hydro.power.status == 8
                        && hydro.lastEnergy == 0
                        && !StructureVisualState.snapshot(hydro).active(),
                "Redstone stop left hydro work geometry running");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void geothermalStructuralSnapshotRequiresRealWellsHeatAndCoolant(GameTestHelper h) {
        BlockPos abs = h.m_177449_(new BlockPos(40, 8, 20));
        // Keeps the test's x and z but moves the controller to the fixed height -32.
        BlockPos pos = new BlockPos(abs.m_123341_(), -32, abs.m_123343_());
        MachineEntity thermal = build(h.m_177100_(), pos, "geothermal_station", Direction.NORTH);
        FrontierPowerGameTests.geothermalWells(h.m_177100_(), pos);
        thermal.power.invalidate();
        tick(thermal);
        // With wells in place but no coolant, status must be 7 and the snapshot inactive.
        h.m_246336_(thermal.power.status == 7
                        && !StructureVisualState.snapshot(thermal).active(),
                "Hot but uncooled geothermal station rendered active separation");

        // 1000 units of coolant are loaded, and one tick must leave 998, so exactly 2 are
        // consumed.
        water(thermal, 1000);
        tick(thermal);
        StructureVisualState live = StructureVisualState.snapshot(thermal);
        h.m_246336_(thermal.lastEnergy > 0 && thermal.coolant == 998
                        && live.active()
                        && live.profile() == MachineWorkEffects.Profile.GEOTHERMAL,
                "Real deep-well generation did not drive geothermal surfaces");

        h.m_177100_().m_7471_(pos, false);
        h.m_246336_(!StructureVisualState.snapshot(thermal).active(),
                "Destroyed geothermal controller retained an active snapshot");
        h.m_177412_();
    }

    /** Places the machine, or its whole plant layout when it has one, and returns the controller. */
    public static MachineEntity build(ServerLevel level, BlockPos origin, String machineId, Direction facing) {
        PlantLayouts.Plant plant = PlantLayouts.get(machineId);
        // Machines without a plant layout are placed as a single block carrying the facing.
        if (plant == null) {
            level.m_46597_(origin, Axiom.BLOCK_MAP.get(machineId).get()
                    .m_49966_().m_61124_(MachineBlock.FACING, facing));
        } else {
            for (PlantLayouts.Cell cell : plant.cells()) {
                BlockState state = cell.id().equals("air")
                        ? Blocks.f_50016_.m_49966_()
                        : PlantLayouts.state(cell.id());
                if (cell.id().equals(machineId)) state = state.m_61124_(MachineBlock.FACING, facing);
                level.m_46597_(PlantLayouts.world(origin, facing, cell), state);
            }
        }
        // The cast requires a MachineEntity at origin; this holds when machineId names the
        // controller of its own layout or is a plain machine.
        return (MachineEntity) level.m_7702_(origin);
    }

    /** Loads the ingredients for the given number of batches of the current recipe, plus energy and fuel. */
    public static void feedProcess(MachineEntity machine, int batches) {
        ProcessRecipe recipe = machine.recipe();
        // Fails at once if the machine has no current recipe, instead of loading nothing.
        if (recipe == null) throw new AssertionError("No actual recipe for " + machine.machineId());
        int slot = 0;
        for (Map.Entry<String, Integer> entry : recipe.ingredients().entrySet()) {
            // Amount equals the ingredient quantity times the difficulty multiplier times batches;
            // for example 3 × 2 × 4 gives 24, split into stacks by item maximum.
            int remaining = entry.getValue() * Axiom.difficulty().materialMultiplierFor(recipe.machine()) * batches;
            while (remaining > 0) {
                ItemStack stack = MachineEntity.stack(entry.getKey(), 1);
                int amount = Math.min(remaining, stack.m_41741_());
                stack.m_41764_(amount);
                machine.inventory.setStackInSlot(slot++, stack);
                remaining -= amount;
            }
        }
        // Energy is set to CAPACITY, and only machines reporting usesFuel also get 16 fuel items
        // in the fuel slot.
        machine.energy = MachineEntity.CAPACITY;
        if (machine.usesFuel()) machine.inventory.setStackInSlot(MachineEntity.FUEL, new ItemStack(Items.f_42413_, 16));
    }

    /** Load a processor's real coolant tank through its exposed capability. */
    public static void water(MachineEntity processor, int amount) {
        // The tank is reached through the north side; a partial fill is treated as failure, so
        // amount must fit completely.
        IFluidHandler tank = processor.getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.NORTH)
                .orElseThrow(() -> new AssertionError("No real coolant input"));
        if (tank.fill(new FluidStack(Fluids.f_76193_, amount), IFluidHandler.FluidAction.EXECUTE) != amount) {
            throw new AssertionError("Fixture coolant was not accepted");
        }
    }

    /** Places a cable and a claimed, exporting grid meter in front of the machine; both spots must be free. */
    public static void exportLoad(MachineEntity machine, ServerPlayer owner) {
        ServerLevel level = (ServerLevel) machine.m_58904_();
        Direction front = machine.m_58900_().m_61143_(MachineBlock.FACING);
        BlockPos cable = machine.m_58899_().m_121945_(front);
        // Both the cell in front and the one after it must be air, so the load never overwrites
        // plant geometry.
        if (!level.m_8055_(cable).m_60795_() || !level.m_8055_(cable.m_121945_(front)).m_60795_()) {
            throw new AssertionError("Power load would replace plant geometry");
        }
        level.m_46597_(cable, Axiom.BLOCK_MAP.get("energy_cable").get().m_49966_());
        level.m_46597_(cable.m_121945_(front), Axiom.BLOCK_MAP.get("grid_export_meter").get()
                .m_49966_());
        // The meter is claimed for the owner's UUID, set to rate index 3 and enabled for export.
        var meter = (TradeBlockEntity) level.m_7702_(cable.m_121945_(front));
        meter.claim(owner.m_20148_());
        meter.rateIndex = 3;
        meter.exportEnabled = true;
    }

    /**
     * Private constructor: the class only holds static tests and fixtures.
     */
    private StructuralEffectsGameTests() {}
}
