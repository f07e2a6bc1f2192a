/*
 * Game tests that build a plant in the world, lay service connections along a row through the
 * controller, and check that these neither break the plant's layout check nor sit idle. `phase`
 * handles one facing at a time. It builds the plant, places cables and pipes, and asserts the
 * layout. After 15 ticks it checks that the plant ran, swaps a structural cell for a cable to
 * prove it is rejected, restores that cell, clears the row, and recurses with the next entry of
 * FACINGS. The thermal flag chooses between a power station fed by a pump and exporting power, and
 * a factory drawing cable power from a charged neighbour. A third test keeps required air cells
 * and ordinary obstructions strict.
 */
package dev.axiom.industrial.testing;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.MachineTuning;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.ProcessRecipe;
import dev.axiom.industrial.ReactorStructure;
import dev.axiom.industrial.logistics.LogisticsBlock;
import dev.axiom.industrial.logistics.LogisticsEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class ServiceConnectionsGameTests {
    /**
     * Order in which `phase` visits the facings; reaching its length ends the recursion.
     */
    private static final Direction[] FACINGS = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST
    };

    /**
     * Offsets are right, up and forward relative to the facing; every connection below uses up 0
     * and forward 0 and varies only the right offset.
     */
    private static BlockPos at(BlockPos origin, Direction facing, int right, int up, int forward) {
        return ReactorStructure.at(origin, facing, right, up, forward);
    }

    /**
     * Places each layout cell rotated by the facing, turning "air" cells into air and applying the
     * facing only to the cell whose id equals plantId; the cast on return needs the controller's
     * block entity to sit at origin.
     */
    private static MachineEntity build(GameTestHelper h, BlockPos origin, String plantId, Direction facing) {
        h.m_177100_().m_46597_(origin, Blocks.f_50016_.m_49966_());
        for (PlantLayouts.Cell cell : PlantLayouts.get(plantId).cells()) {
            BlockState state = cell.id().equals("air") ? Blocks.f_50016_.m_49966_() : PlantLayouts.state(cell.id());
            if (cell.id().equals(plantId)) state = state.m_61124_(MachineBlock.FACING, facing);
            h.m_177100_().m_46597_(PlantLayouts.world(origin, facing, cell), state);
        }
        return (MachineEntity) h.m_177100_().m_7702_(origin);
    }

    /**
     * Places the block registered under id on the controller's row, x cells to the right of the
     * origin (negative x is to the left).
     */
    private static void block(GameTestHelper h, BlockPos origin, Direction facing, int x, String id) {
        h.m_177100_().m_46597_(at(origin, facing, x, 0, 0), Axiom.BLOCK_MAP.get(id).get().m_49966_());
    }

    /**
     * Fills input slots from 0 upward with each ingredient's amount scaled by the difficulty
     * multiplier, split into stacks no larger than the item's maximum; for example 100 of an item
     * stacking to 64 fills slot 0 with 64 and slot 1 with 36.
     */
    private static void prepareProcess(MachineEntity machine) {
        ProcessRecipe recipe = machine.recipe();
        int slot = 0;
        for (var required : recipe.ingredients().entrySet()) {
            int remaining = required.getValue() * Axiom.difficulty().materialMultiplierFor(recipe.machine());
            while (remaining > 0) {
                ItemStack stack = MachineEntity.stack(required.getKey(), 1);
                int amount = Math.min(stack.m_41741_(), remaining);
                stack.m_41764_(amount);
                machine.inventory.setStackInSlot(slot++, stack);
                remaining -= amount;
            }
        }
        // The tuning fields are written directly, with regulation set to the recipe's own target
        // value.
        machine.tuning.commissioned = true;
        machine.tuning.manual = true;
        machine.tuning.precision = 100;
        machine.tuning.regulation = MachineTuning.target(recipe);
    }

    /**
     * Each of the four phases waits 15 ticks, so the 60 ticks of waiting fit inside the 160-tick
     * limit.
     */
    @GameTest(m_177046_ = "test_plant", m_177042_ = 160)
    public static void commercialPlantReceivesPumpedWaterAndExportsCablePowerInFourDirections(GameTestHelper h) {
        phase(h, true, 0);
    }

    @GameTest(m_177046_ = "test_plant", m_177042_ = 160)
    public static void factoryProcessesUsingExternalCablesInFourDirections(GameTestHelper h) {
        phase(h, false, 0);
    }

    /**
     * The same origin is reused for every facing, which is why the row is cleared before
     * recursing.
     */
    private static void phase(GameTestHelper h, boolean thermal, int index) {
        // All four facings passed, so the test succeeds here.
        if (index == FACINGS.length) {
            h.m_177412_();
            return;
        }
        Direction facing = FACINGS[index];
        BlockPos origin = h.m_177449_(new BlockPos(40, 8, 40));
        String plantId = thermal ? "commercial_power_station" : "military_factory";
        var machine = build(h, origin, plantId, facing);

        // Cables fill right offsets -1 to -3 and the neighbour machine sits at -4; the thermal
        // plant must push power into a crusher, while the factory must pull it from a generator.
        for (int x = -1; x >= -3; x--) block(h, origin, facing, x, "energy_cable");
        block(h, origin, facing, -4, thermal ? "crusher" : "coal_generator");
        var other = (MachineEntity) h.m_177100_()
                .m_7702_(at(origin, facing, -4, 0, 0));

        // Thermal layout on the right side: pipes at +1 and +2, the pump at +3 and a drum at +4
        // holding 4000 units of fluid as the only coolant source.
        if (thermal) {
            block(h, origin, facing, 1, "pressure_pipe");
            block(h, origin, facing, 2, "pressure_pipe");
            BlockPos pumpPos = at(origin, facing, 3, 0, 0);
            // Opposite, then clockwise, then opposite again. That comes out as the
            // clockwise turn of the facing, which points the pump's output back along the
            // pipe toward the controller.
            Direction output = facing.m_122424_().m_122427_().m_122424_();
            h.m_177100_().m_46597_(pumpPos, Axiom.BLOCK_MAP.get("fluid_pump").get()
                    .m_49966_().m_61124_(LogisticsBlock.FACING, output));
            block(h, origin, facing, 4, "industrial_drum");
            var source = (LogisticsEntity) h.m_177100_()
                    .m_7702_(at(origin, facing, 4, 0, 0));
            // Throws AssertionError if the drum exposes no fluid handler, rather than letting the
            // test run without a source.
            source.getCapability(ForgeCapabilities.FLUID_HANDLER).orElseThrow(AssertionError::new)
                    .fill(new FluidStack(Fluids.f_76193_, 4000), IFluidHandler.FluidAction.EXECUTE);
            machine.inventory.setStackInSlot(MachineEntity.FUEL, new ItemStack(Axiom.ITEM_MAP.get("fuel_canister").get()));
        } else {
            // The generator is charged directly, so any energy it loses later can only have gone
            // through the cables.
            other.energy = 1_000_000;
            prepareProcess(machine);
        }

        // The layout must still be valid and match every cell right after the connections are
        // placed, so connections next to the controller may not count as mismatches.
        var assembled = PlantLayouts.inspect(h.m_177100_(), origin, facing, plantId);
        h.m_246336_(assembled.valid() && assembled.matched() == PlantLayouts.get(plantId).count(),
                "Installed communications broke " + plantId + " " + facing + ": "
                        + assembled.diagnostic());
        // Checks run 15 ticks later, and the next phase starts only from inside this callback.
        h.m_177306_(15L, () -> {
            h.m_246336_(PlantLayouts.inspect(h.m_177100_(), origin, facing, plantId).valid(),
                    "Operating connection invalidated " + plantId + " " + facing);
            if (thermal) {
                var source = (LogisticsEntity) h.m_177100_()
                        .m_7702_(at(origin, facing, 4, 0, 0));
                // Burn strictly between 0 and 3200 shows that the canister was lit and partly
                // used.
                h.m_246336_(machine.power.status == 10
                                && machine.burn > 0 && machine.burn < 3200,
                        "Fueled, piped CHP failed to run " + facing);
                // Less than 4000 in the drum and positive coolant show that the pump drew from the
                // drum into the plant.
                h.m_246336_(source.fluidBuffer.getFluidAmount() < 4000 && machine.coolant > 0,
                        "Pump failed to deliver real stored water " + facing);
                h.m_246336_(other.energy > 0, "Generated FE did not cross the service-air cable " + facing);
            } else {
                // The factory passes only if the generator lost energy, progress advanced and
                // lastEnergy is negative.
                h.m_246336_(other.energy < 1_000_000 && machine.progress > 0 && machine.lastEnergy < 0,
                        "Factory did not advance a real recipe with cable energy " + facing);
            }

            // Takes the first layout cell that is neither air nor the controller, replaces it with
            // a cable, expects the layout to fail, then puts back that cell's default block state.
            PlantLayouts.Cell solid = PlantLayouts.get(plantId).cells().stream()
                    .filter(c -> !c.id().equals("air") && !c.id().equals(plantId)).findFirst().orElseThrow();
            BlockPos part = PlantLayouts.world(origin, facing, solid);
            h.m_177100_().m_46597_(part, Axiom.BLOCK_MAP.get("energy_cable").get().m_49966_());
            h.m_246336_(!PlantLayouts.inspect(h.m_177100_(), origin, facing, plantId).valid(),
                    "Service whitelist replaced a required structural part");
            h.m_177100_().m_46597_(part, Axiom.BLOCK_MAP.get(solid.id()).get().m_49966_());

            // Clears offsets -4 to 4 except the controller at 0, so the next facing starts on an
            // empty row; `build` rewrites the plant itself.
            for (int x = -4; x <= 4; x++) {
                if (x != 0) h.m_177100_().m_46597_(at(origin, facing, x, 0, 0), Blocks.f_50016_.m_49966_());
            }
            phase(h, thermal, index + 1);
        });
    }

    @GameTest(m_177046_ = "test_plant", m_177042_ = 100)
    public static void reactorAirAndOrdinaryObstructionsRemainStrict(GameTestHelper h) {
        BlockPos origin = h.m_177449_(new BlockPos(40, 8, 40));
        build(h, origin, "reactor_controller", Direction.NORTH);
        // Uses the first air cell of the reactor layout: a pipe there must fail
        // ReactorStructure.inspect, and air put back must pass.
        PlantLayouts.Cell cell = PlantLayouts.get("reactor_controller").cells().stream()
                .filter(c -> c.id().equals("air")).findFirst().orElseThrow();
        BlockPos pos = PlantLayouts.world(origin, Direction.NORTH, cell);
        h.m_177100_().m_46597_(pos, Axiom.BLOCK_MAP.get("pressure_pipe").get().m_49966_());
        h.m_246336_(!ReactorStructure.inspect(h.m_177100_(), origin, Direction.NORTH).valid(),
                "Reactor accepted a pipe in required air");
        h.m_177100_().m_46597_(pos, Blocks.f_50016_.m_49966_());
        h.m_246336_(ReactorStructure.inspect(h.m_177100_(), origin, Direction.NORTH).valid(),
                "Restored reactor air was rejected");
        // matchesAirCell must return false for both blocks, one solid and one fluid, in both
        // plants.
        h.m_246336_(!PlantLayouts.matchesAirCell("military_factory", Blocks.f_50069_.m_49966_())
                        && !PlantLayouts.matchesAirCell("commercial_power_station", Blocks.f_49990_.m_49966_()),
                "Ordinary solid/fluid obstruction was whitelisted");
        h.m_177412_();
    }
}
