/*
 * Game tests for the machine content: recipe catalogue references, powered processing in a built
 * plant, blocked output and automation access, saving and loading reactor state, and reactor
 * multiblock validation with its port capabilities. The helpers place a single machine block or a
 * whole plant layout facing north and return the block entity at the plant origin. tick calls the
 * static machine tick directly, so a test runs an exact number of ticks without waiting for the
 * server. Ingredient counts are scaled by the current difficulty's material multiplier so they
 * match what a recipe consumes.
 */
package dev.axiom.industrial.testing;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.Content;
import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.ProcessRecipe;
import dev.axiom.industrial.ReactorPortEntity;
import dev.axiom.industrial.ReactorStructure;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.items.IItemHandler;

@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public class AxiomGameTests {
    /**
     * Places the default state of the block registered under id and casts the block entity at that
     * spot. The cast fails if that block has no MachineEntity.
     */
    private static MachineEntity place(GameTestHelper helper, String id, BlockPos relative) {
        BlockPos pos = helper.m_177449_(relative);
        helper.m_177100_().m_46597_(pos, Axiom.BLOCK_MAP.get(id).get().m_49966_());
        return (MachineEntity) helper.m_177100_().m_7702_(pos);
    }

    /**
     * Both paths return the block entity at relative (40, 8, 20). With a layout, that is the
     * entity the layout puts at origin, and with no layout it is a lone block.
     */
    private static MachineEntity buildProcessPlant(GameTestHelper helper, String id) {
        BlockPos origin = helper.m_177449_(new BlockPos(40, 8, 20));
        PlantLayouts.Plant plant = PlantLayouts.get(id);
        if (plant == null) return place(helper, id, new BlockPos(40, 8, 20));
        for (PlantLayouts.Cell cell : plant.cells()) {
            // "air" cells are placed as real air to clear the footprint. Only the cell whose id
            // matches the machine gets FACING north, so the controller's state agrees with the
            // north-facing layout.
            BlockState state = cell.id().equals("air") ? Blocks.f_50016_.m_49966_() : PlantLayouts.state(cell.id());
            if (cell.id().equals(id)) state = state.m_61124_(MachineBlock.FACING, Direction.NORTH);
            helper.m_177100_().m_46597_(PlantLayouts.world(origin, Direction.NORTH, cell), state);
        }
        return (MachineEntity) helper.m_177100_().m_7702_(origin);
    }

    private static void tick(MachineEntity machine, int times) {
        // Calls the machine's static tick with its own level, position and state. No server time
        // passes between calls.
        for (int i = 0; i < times; i++) MachineEntity.tick(machine.m_58904_(), machine.m_58899_(), machine.m_58900_(), machine);
    }

    @GameTest(m_177046_ = "test_empty")
    public static void catalogueAndRecipeLoading(GameTestHelper helper) {
        for (ProcessRecipe recipe : Content.PROCESSES) {
            // Every process must name an output and ingredients that exist in the built-in
            // registry. Its machine id must also find at least one recipe through Content.recipes.
            helper.m_246336_(BuiltInRegistries.f_257033_.m_7804_(new ResourceLocation(recipe.output())), "Unknown output " + recipe.id());
            helper.m_246336_(!Content.recipes(recipe.machine()).isEmpty(), "Missing machine " + recipe.machine());
            for (String input : recipe.ingredients().keySet()) helper.m_246336_(BuiltInRegistries.f_257033_.m_7804_(new ResourceLocation(input)), "Unknown ingredient " + input);
        }
        // Counts loaded recipes whose id namespace is "axiom". Fewer than 30 means the crafting
        // and smelting data did not load.
        long crafting = helper.m_177100_().m_7465_().m_44051_().stream().filter(r -> r.m_6423_().m_135827_().equals("axiom")).count();
        helper.m_246336_(crafting >= 30, "Vanilla crafting/smelting recipes did not load: " + crafting);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void processingConsumesExactBatchAndNeedsPower(GameTestHelper helper) {
        MachineEntity machine = buildProcessPlant(helper, "crusher");
        ProcessRecipe recipe = machine.recipe();
        int factor = Axiom.difficulty().materialMultiplierFor(recipe.machine());
        // slot carries over between ingredients, so every stack goes into its own slot. For
        // example, 150 of one ingredient fills slots 0, 1 and 2 with 64, 64 and 22.
        int slot = 0;
        for (Map.Entry<String, Integer> input : recipe.ingredients().entrySet()) {
            int count = input.getValue() * factor;
            while (count > 0) {
                int batch = Math.min(64, count);
                machine.inventory.setStackInSlot(slot++, MachineEntity.stack(input.getKey(), batch));
                count -= batch;
            }
        }

        // With no energy, 50 ticks must leave progress at 0 and the output slot empty.
        tick(machine, 50);
        helper.m_246336_(machine.progress == 0 && machine.inventory.getStackInSlot(MachineEntity.OUTPUT).m_41619_(), "A powerless machine produced items");
        machine.energy = MachineEntity.CAPACITY;
        long paid = 0;
        // The loop stops as soon as output appears, or after three times the recipe's base ticks.
        // That bound leaves room for a slower difficulty.
        for (int i = 0; i < recipe.ticks() * 3 && machine.inventory.getStackInSlot(MachineEntity.OUTPUT).m_41619_(); i++) {
            tick(machine, 1);
            // lastEnergy is subtracted, so paid grows while the tick drains energy. The check
            // below compares it to the recipe's full cost.
            paid -= machine.lastEnergy;
        }
        helper.m_246336_(machine.inventory.getStackInSlot(MachineEntity.OUTPUT).m_150930_(MachineEntity.stack(recipe.output(), 1).m_41720_()), "Wrong process output");
        helper.m_246336_(machine.inventory.getStackInSlot(MachineEntity.OUTPUT).m_41613_() == recipe.count(), "Output count mismatch");
        for (int i = 0; i < MachineEntity.INPUTS; i++) helper.m_246336_(machine.inventory.getStackInSlot(i).m_41619_(), "Input was not fully consumed");
        // Energy used must cover at least ticks times fe for every tick. The stored energy must
        // also equal capacity minus exactly what was counted, so nothing leaves unrecorded.
        helper.m_246336_(paid >= recipe.ticks() * recipe.fe() && machine.energy == MachineEntity.CAPACITY - paid, "Paid work disappeared or produced free output");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void blockedOutputAndAutomationAreSafe(GameTestHelper helper) {
        MachineEntity machine = buildProcessPlant(helper, "primitive_kiln");
        ProcessRecipe recipe = machine.recipe();
        int slot = 0;
        for (Map.Entry<String, Integer> input : recipe.ingredients().entrySet()) {
            machine.inventory.setStackInSlot(slot++, MachineEntity.stack(input.getKey(), input.getValue() * Axiom.difficulty().materialMultiplierFor(recipe.machine())));
        }
        // The output slot is filled with a full stack of something else so the kiln output has
        // nowhere to go, and the fuel slot holds a full stack of coal.
        machine.inventory.setStackInSlot(MachineEntity.OUTPUT, new ItemStack(Items.f_41829_, 64));
        machine.inventory.setStackInSlot(MachineEntity.FUEL, new ItemStack(Items.f_42413_, 64));
        // This runs one tick past the full difficulty-scaled recipe time, enough to finish the
        // batch if the output had room.
        tick(machine, recipe.ticks() * Axiom.difficulty().timeMultiplier + 1);
        // Progress must stay at 0 and slot 0 must still hold ingredients. A blocked output must
        // stall the recipe before it consumes anything.
        helper.m_246336_(machine.progress == 0 && machine.inventory.getStackInSlot(0).m_41613_() > 0, "Blocked output consumed ingredients");

        IItemHandler cap = machine.getCapability(ForgeCapabilities.ITEM_HANDLER).orElseThrow(IllegalStateException::new);
        // Automation must not be able to extract from an input slot.
        helper.m_246336_(cap.extractItem(0, 64, false).m_41619_(), "Automation drained an input");
        // insertItem returns the remainder. A count of 1 means the output slot refused the item.
        helper.m_246336_(cap.insertItem(MachineEntity.OUTPUT, new ItemStack(Items.f_42329_), false).m_41613_() == 1, "Automation inserted into output");
        // Taking from the output must still work, giving one item from the blocking stack.
        helper.m_246336_(cap.extractItem(MachineEntity.OUTPUT, 1, false).m_41613_() == 1, "Automation cannot extract output");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void reactorStateSurvivesSave(GameTestHelper helper) {
        // The controller is placed without its structure, since only persistence is checked here.
        MachineEntity machine = place(helper, "reactor_controller", new BlockPos(3, 3, 3));
        // Each field gets a distinct value. The doubles 612.5 and 0.75 are exact in binary, so ==
        // after loading is reliable.
        machine.reactor.temperature = 612.5;
        machine.reactor.decayHeat = 0.75;
        machine.reactor.severeTicks = 17;
        machine.reactor.scrammed = true;
        machine.reactor.fuelRemaining = 423;
        machine.coolant = 75_430;
        machine.energy = 1_723_456;
        machine.inventory.setStackInSlot(2, MachineEntity.stack("fuel_rod", 3));
        CompoundTag saved = machine.m_187482_();

        // A new entity with the same position and state loads the saved tag, so any match comes
        // only from the serialized data.
        MachineEntity copy = new MachineEntity(machine.m_58899_(), machine.m_58900_());
        copy.m_142466_(saved);
        helper.m_246336_(copy.reactor.temperature == 612.5 && copy.reactor.decayHeat == 0.75 && copy.reactor.severeTicks == 17, "Reactor heat history lost");
        helper.m_246336_(copy.reactor.scrammed && copy.reactor.fuelRemaining == 423 && copy.coolant == 75_430 && copy.energy == 1_723_456, "Persistent state mismatch");
        helper.m_246336_(copy.inventory.getStackInSlot(2).m_41613_() == 3, "Inventory lost on load");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void reactorShapeAndBreach(GameTestHelper helper) {
        MachineEntity machine = ReactorFixtures.build(helper.m_177100_(), helper.m_177449_(new BlockPos(40, 8, 40)), Direction.NORTH);
        BlockPos origin = machine.m_58899_();
        Direction.SOUTH.m_122427_();
        // Validation must pass, and the matched block count must equal ReactorStructure.BLOCKS
        // exactly.
        helper.m_246336_(machine.validateStructure() && machine.structureMatched == ReactorStructure.BLOCKS, "Complete R-13 reactor rejected: " + machine.structureDiagnostic);

        // The first reactor_casing cell of the layout is mapped to world space and briefly
        // replaced with air. Validation must then fail with at least one error, and pass again
        // once the casing is back.
        BlockPos hole = PlantLayouts.world(origin, Direction.NORTH,
                PlantLayouts.get("reactor_controller").cells().stream()
                        .filter(c -> c.id().equals("reactor_casing")).findFirst().orElseThrow());
        helper.m_177100_().m_46597_(hole, Blocks.f_50016_.m_49966_());
        helper.m_246336_(!machine.validateStructure() && machine.structureErrors > 0, "A shell hole was accepted");
        helper.m_177100_().m_46597_(hole, Axiom.BLOCK_MAP.get("reactor_casing").get().m_49966_());
        helper.m_246336_(machine.validateStructure(), "Repaired shell rejected");

        ReactorFixtures.ready(machine);
        // Slot 1 holds 64 coolant cells that must stay untouched. The reactor draws water from its
        // coolant tank, not from cells.
        machine.inventory.setStackInSlot(0, MachineEntity.stack("fuel_rod", 1));
        machine.inventory.setStackInSlot(1, MachineEntity.stack("coolant_cell", 64));
        machine.reactor.rods = 60;
        machine.reactor.flow = 80;
        machine.reactor.running = true;
        machine.runRequested = true;
        tick(machine, 100);
        // Fuel must fall by exactly one per tick over the 100 ticks, counted from the difficulty's
        // fuelTicks.
        helper.m_246336_(machine.energy > 0 && machine.reactor.fuelRemaining == Axiom.difficulty().fuelTicks - 100, "Fuel/internal circulation integration failed");
        // These exact figures require 20 coolant used, the cells unchanged and nothing in the
        // secondary coolant.
        helper.m_246336_(machine.coolant == 98_000 && machine.secondaryCoolant == 0 && machine.inventory.getStackInSlot(1).m_41613_() == 64 && machine.coolantUsed == 20,
                "Reactor failed exact real-water consumption or consumed obsolete coolant cells");

        // With one unit of fuel left, a single tick must empty the rod and put a depleted rod in
        // the output slot.
        machine.reactor.fuelRemaining = 1;
        tick(machine, 1);
        helper.m_246336_(machine.inventory.getStackInSlot(MachineEntity.OUTPUT).m_150930_(MachineEntity.stack("depleted_fuel_rod", 1).m_41720_()), "Spent fuel missing");
        // The port is found at the layout's first reactor_port cell. It must resolve to this very
        // controller, not to a copy.
        ReactorPortEntity port = (ReactorPortEntity) helper.m_177100_().m_7702_(PlantLayouts.world(origin, Direction.NORTH,
                PlantLayouts.get("reactor_controller").cells().stream().filter(c -> c.id().equals("reactor_port")).findFirst().orElseThrow()));
        helper.m_246336_(port.tryFindController() == machine, "Port link failed");
        IItemHandler items = port.getCapability(ForgeCapabilities.ITEM_HANDLER).orElseThrow(IllegalStateException::new);
        // The port's item handler uses the controller's slot numbers, so the depleted rod is taken
        // from OUTPUT through the port.
        helper.m_246336_(items.extractItem(MachineEntity.OUTPUT, 1, false).m_150930_(MachineEntity.stack("depleted_fuel_rod", 1).m_41720_()), "Port did not extract waste");
        IEnergyStorage energyHandler = port.getCapability(ForgeCapabilities.ENERGY).orElseThrow(IllegalStateException::new);
        int stored = machine.energy;
        // Energy taken through the port must come out of the controller's store exactly: 100 taken
        // lowers energy by 100.
        helper.m_246336_(energyHandler.extractEnergy(100, false) == 100 && machine.energy == stored - 100, "Port energy not conserved");
        IFluidHandler fluid = port.getCapability(ForgeCapabilities.FLUID_HANDLER).orElseThrow(IllegalStateException::new);
        int before = machine.coolant;
        // Filling 1,000 through the port must be fully accepted and must raise the controller's
        // coolant by the same 1,000.
        helper.m_246336_(fluid.fill(new FluidStack(Fluids.f_76193_, 1_000), IFluidHandler.FluidAction.EXECUTE) == 1_000 && machine.coolant == before + 1_000,
                "Port water fill failed");
        helper.m_177412_();
    }
}
