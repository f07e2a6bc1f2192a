/*
 * Checks that copper in plant layouts matches by shape, regardless of age or wax, and that nothing
 * else matches. The first test compares every pair of copper names through PlantMaterials, for
 * both placed block states and item stacks, then probes non-copper and unknown requirements. The
 * second builds four copper machines, swaps every copper cell through the eight finishes in
 * COPPER, and checks structure inspection, the assembly visual state, blueprint matching and that
 * the placed block is left as it was. The third runs a commissioned wire mill through the same
 * finishes and then removes one copper cell.
 */
package dev.axiom.industrial.testing;

import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.MachineTuning;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.PlantMaterials;
import dev.axiom.industrial.construction.BlueprintGuide;
import dev.axiom.industrial.effects.StructureVisualState;
import dev.axiom.industrial.engineering.EngineeringDefinitions;
import dev.axiom.industrial.engineering.HeatBody;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Proves every age and wax state of a copper shape has identical assembly semantics without
 * changing the physical world, and that each machine retains both its assembly and every
 * individual correct blueprint through natural oxidation and waxing on the real deployed blocks.
 */
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class CopperStructureGameTests {
    /**
     * Eight copper block finishes used by the machine tests; every required copper cell is
     * overwritten with each one in turn.
     */
    private static final Block[] COPPER = {
            Blocks.f_152504_, Blocks.f_152503_, Blocks.f_152502_, Blocks.f_152501_,
            Blocks.f_152571_, Blocks.f_152573_, Blocks.f_152572_, Blocks.f_152574_
    };

    @GameTest(m_177046_ = "test_empty")
    public static void copperFinishesAcceptOnlyTheSameVanillaShapeAndCountRealBlockItems(GameTestHelper h) {
        // There are 4 shapes, 4 ages and 2 wax states, giving 32 required names, and each is
        // compared with all 32 actual names (1024 pairs). The bare copper shape with no age is
        // named copper_block; for example waxed with no age gives minecraft:waxed_copper_block,
        // while exposed unwaxed gives minecraft:exposed_copper.
        List<String> forms = List.of("copper", "cut_copper", "cut_copper_stairs", "cut_copper_slab");
        List<String> ages = List.of("", "exposed_", "weathered_", "oxidized_");
        for (String shape : forms) for (String age : ages) for (boolean waxed : List.of(false, true)) {
            String required = "minecraft:" + (waxed ? "waxed_" : "") + age +
                    (shape.equals("copper") && age.isEmpty() ? "copper_block" : shape);
            for (String otherShape : forms) for (String otherAge : ages) for (boolean otherWaxed : List.of(false, true)) {
                String actual = "minecraft:" + (otherWaxed ? "waxed_" : "") + otherAge +
                        (otherShape.equals("copper") && otherAge.isEmpty() ? "copper_block" : otherShape);
                BlockState state = PlantLayouts.state(actual);
                boolean sameShape = shape.equals(otherShape);
                // A match is expected exactly when the shapes are equal, so age and wax must never
                // change the result and a different shape must never match.
                h.m_246336_(PlantMaterials.matches(required, state) == sameShape,
                        "Copper validation confused material forms: " + required + " / " + actual);
                // The item check must give the same answer as the block check, or the guide's
                // inventory count would disagree with structure validation.
                h.m_246336_(PlantMaterials.matchesItem(required, new ItemStack(state.m_60734_())) == sameShape,
                        "Guide inventory count differs from structure validation: " + required + " / " + actual);
            }
        }
        // Five blocks that are not required copper must all fail the copper_block requirement.
        for (Block other : List.of(Blocks.f_50074_, Blocks.f_50075_, Blocks.f_152599_, Blocks.f_152505_, Blocks.f_50016_))
            h.m_246336_(!PlantMaterials.matches("minecraft:copper_block", other.m_49966_()),
                    "Copper requirement accepted a different material: " + other);
        // A stack of nine of another item and the empty stack must both fail the item check for
        // copper_block.
        h.m_246336_(!PlantMaterials.matchesItem("minecraft:copper_block", new ItemStack(Items.f_151052_, 9))
                && !PlantMaterials.matchesItem("minecraft:copper_block", ItemStack.f_41583_),
                "Copper inventory count accepted ingots or an empty stack");
        // The shape relaxation applies to copper only: stone_bricks must still match its own block
        // exactly and reject a different one.
        h.m_246336_(PlantMaterials.matches("minecraft:stone_bricks", Blocks.f_50222_.m_49966_())
                && !PlantMaterials.matches("minecraft:stone_bricks", Blocks.f_50224_.m_49966_()),
                "Unrelated exact materials were relaxed");
        // An unknown requirement id must not match the block checked here.
        h.m_246336_(!PlantMaterials.matches("axiom:missing_blueprint_material", Blocks.f_50016_.m_49966_()),
                "Unknown requirement silently became air");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void allCopperMachinesRetainAssemblyAndCorrectBlueprintsThroughOxidationAndWax(GameTestHelper h) {
        // The machines sit at four separate corners, each with a different facing, so rotated
        // layout mapping is exercised for all four directions.
        List<String> ids = List.of("wire_mill", "electrolysis", "blast_furnace", "chemical_reactor");
        List<Direction> facings = List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
        List<BlockPos> origins = List.of(new BlockPos(16, 8, 16), new BlockPos(56, 8, 16),
                new BlockPos(56, 8, 56), new BlockPos(16, 8, 56));
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i); Direction facing = facings.get(i); BlockPos origin = h.m_177449_(origins.get(i));
            PlantLayouts.Plant plant = PlantLayouts.get(id);
            MachineEntity machine = StructuralEffectsGameTests.build(h.m_177100_(), origin, id, facing);
            List<PlantLayouts.Cell> copper = plant.cells().stream().filter(c -> c.id().equals("minecraft:copper_block")).toList();
            h.m_246336_(!copper.isEmpty(), "Fixture has no required copper: " + id);
            // For each finish, every required copper cell is replaced, then the full report, the
            // machine's own inspection and the visual snapshot must all still show a complete
            // assembly.
            for (Block finish : COPPER) {
                for (PlantLayouts.Cell cell : copper)
                    h.m_177100_().m_46597_(PlantLayouts.world(origin, facing, cell), finish.m_49966_());
                PlantLayouts.Report report = PlantLayouts.inspect(h.m_177100_(), origin, facing, id);
                // A valid report must also have matched every cell of the plant, not just enough
                // to pass.
                h.m_246336_(report.valid() && report.matched() == plant.count() && machine.inspectPlantNow(),
                        "Natural copper finish broke a complete machine: " + id + " " + finish);
                h.m_246336_(StructureVisualState.snapshot(machine).assembled(),
                        "Copper finish removed the assembly presentation: " + id + " " + finish);
                for (PlantLayouts.Cell cell : copper) {
                    BlockPos pos = PlantLayouts.world(origin, facing, cell);
                    h.m_246336_(BlueprintGuide.match(h.m_177100_(), plant, origin, facing, cell) == BlueprintGuide.Match.CORRECT,
                            "Blueprint rejected a valid copper finish: " + id + " " + finish);
                    // After validation each cell must still hold the finish that was placed, so
                    // inspection does not alter blocks in the world.
                    h.m_246336_(h.m_177100_().m_8055_(pos).m_60713_(finish),
                            "Validation rewrote or unwaxed physical copper");
                }
            }
            PlantLayouts.Cell cell = copper.get(0); BlockPos pos = PlantLayouts.world(origin, facing, cell);
            // Uses the first copper cell to probe four wrong blocks; each must break both the
            // inspection and the assembly visual.
            for (Block invalid : List.of(Blocks.f_50016_, Blocks.f_50074_, Blocks.f_152507_, Blocks.f_152583_)) {
                h.m_177100_().m_46597_(pos, invalid.m_49966_());
                h.m_246336_(!machine.inspectPlantNow() && !StructureVisualState.snapshot(machine).assembled(),
                        "Missing or wrong copper retained a complete assembly: " + id + " " + invalid);
                // The first probe block is expected to be reported as missing, and the other three
                // as wrong.
                BlueprintGuide.Match expected = invalid == Blocks.f_50016_
                        ? BlueprintGuide.Match.MISSING : BlueprintGuide.Match.WRONG;
                h.m_246336_(BlueprintGuide.match(h.m_177100_(), plant, origin, facing, cell) == expected,
                        "Blueprint lost its missing/wrong distinction: " + id + " " + invalid);
            }
            // Placing the finish named in the message back into the probed cell must restore both
            // the inspection and the visual assembly.
            h.m_177100_().m_46597_(pos, Blocks.f_152572_.m_49966_());
            h.m_246336_(machine.inspectPlantNow() && StructureVisualState.snapshot(machine).assembled(),
                    "Repair with waxed weathered copper did not restore the assembly");
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void paidWireDrawingContinuesAfterCopperAgesAndStopsOnAMissingPart(GameTestHelper h) {
        BlockPos origin = h.m_177449_(new BlockPos(40, 8, 40)); Direction facing = Direction.NORTH;
        MachineEntity machine = StructuralEffectsGameTests.build(h.m_177100_(), origin, "wire_mill", facing);
        // Prepares real production: process inputs fed, tuning commissioned, regulation set to the
        // recipe target, and heat added to lift the body to the spec temperature. The added energy
        // is the gap from ambient times the heat capacity in J/K.
        StructuralEffectsGameTests.feedProcess(machine, 4); machine.tuning.commissioned = true;
        machine.tuning.regulation = MachineTuning.target(machine.recipe());
        EngineeringDefinitions.Spec spec = machine.engineering.spec(machine.recipe());
        machine.engineering.heat.add((spec.temperatureC() - HeatBody.AMBIENT_C) * machine.engineering.heat.capacityJPerK());
        List<PlantLayouts.Cell> cells = PlantLayouts.get("wire_mill").cells().stream()
                .filter(c -> c.id().equals("minecraft:copper_block")).toList();
        // For each finish all copper cells are swapped, then four machine ticks must keep status
        // 2, advance motion and draw energy.
        for (Block finish : COPPER) {
            for (PlantLayouts.Cell cell : cells)
                h.m_177100_().m_46597_(PlantLayouts.world(origin, facing, cell), finish.m_49966_());
            h.m_246336_(machine.inspectPlantNow(), "Copper ageing prevented real wire drawing");
            double turns = machine.engineering.motionTurns; int energy = machine.energy;
            for (int tick = 0; tick < 4; tick++) MachineEntity.tick(h.m_177100_(), origin, machine.m_58900_(), machine);
            h.m_246336_(machine.processStatus == 2 && machine.engineering.motionTurns > turns && machine.energy < energy,
                    "Ageing halted paid physical production: " + finish);
        }
        // Removing one copper cell and re-inspecting before the tick means the machine already
        // knows the structure is incomplete when it runs.
        h.m_177100_().m_7471_(PlantLayouts.world(origin, facing, cells.get(0)), false);
        machine.inspectPlantNow(); double turns = machine.engineering.motionTurns; int progress = machine.progress;
        MachineEntity.tick(h.m_177100_(), origin, machine.m_58900_(), machine);
        // With the part missing, one tick must give status 5 and leave both progress and motion
        // exactly as they were.
        h.m_246336_(machine.processStatus == 5 && machine.progress == progress && machine.engineering.motionTurns == turns,
                "A genuinely missing structural block did not stop production");
        h.m_177412_();
    }

    /**
     * Holds only static tests, so no instances are created.
     */
    private CopperStructureGameTests() {
    }
}
