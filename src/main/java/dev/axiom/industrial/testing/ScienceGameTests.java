/*
 * Checks plant multiblocks and machine behaviour by building layouts into the test level and
 * calling MachineEntity.tick directly. build lays a plant's blueprint cells at a fixed offset in a
 * given facing and returns the controller's MachineEntity. The tests cover blueprint consistency
 * and inspection in four facings, a lab that must stall with a missing frame and resume once
 * repaired, a turbine's energy and exhaust from one steam cell, and loading of a ReactorVersion 2
 * tag.
 */
package dev.axiom.industrial.testing;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.engineering.EngineeringFluids;

import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Science-specific contracts: exact multiblocks, turbine conservation and mixed-generation world data. */
@GameTestHolder("axiom") @PrefixGameTestTemplate(false)
public final class ScienceGameTests {
    /**
     * Each cell goes to PlantLayouts.world(origin, direction, cell); the air id becomes
     * Blocks.f_50016_'s default state, and only the cell whose id equals the plant id gets FACING.
     * The final cast reads the block entity at origin, so it relies on the controller cell sitting
     * at (0,0,0), which the first test asserts for every layout.
     */
    private static MachineEntity build(GameTestHelper h, String id, Direction direction) {
        var origin = h.m_177449_(new BlockPos(40, 8, 40));
        for (var c : PlantLayouts.get(id).cells()) {
            var state = c.id().equals("air") ? Blocks.f_50016_.m_49966_() : PlantLayouts.state(c.id());
            if (c.id().equals(id)) state = state.m_61124_(MachineBlock.FACING, direction);
            h.m_177100_().m_46597_(PlantLayouts.world(origin, direction, c), state);
        }
        return (MachineEntity) h.m_177100_().m_7702_(origin);
    }

    @GameTest(m_177046_ = "test_plant", m_177042_ = 200)
    public static void allScienceStructuresBuildInFourDirections(GameTestHelper h) {
        // A lower bound on the registry size, not an exact count.
        h.m_246336_(PlantLayouts.ALL.size() >= 450, "Expected expanded frontier complexes");
        for (var plant : PlantLayouts.ALL.values()) {
            var unique = new HashSet<BlockPos>();
            int count = 0, controllers = 0;
            for (var c : plant.cells()) {
                // HashSet.add returns false for a repeated position, which catches two cells at
                // the same blueprint coordinate.
                h.m_246336_(unique.add(new BlockPos(c.x(), c.y(), c.z())), "Overlapping blueprint cells");
                if (!c.id().equals("air")) count++;
                if (c.id().equals(plant.id())) { controllers++; h.m_246336_(c.x() == 0 && c.y() == 0 && c.z() == 0, "Controller not at origin"); }
            }
            // count excludes air cells and must equal the plant's declared count, and exactly one
            // cell may carry the plant's own id.
            h.m_246336_(count == plant.count() && controllers == 1, "Invalid construction bill");
            for (var facing : new Direction[]{Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
                // All four facings are built at the same origin without clearing between builds.
                var m = build(h, plant.id(), facing);
                var report = PlantLayouts.inspect(h.m_177100_(), m.m_58899_(), facing, plant.id());
                h.m_246336_(report.valid() && report.matched() == plant.count(), plant.id() + " " + facing + ": " + report.diagnostic());
            }
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void unfinishedLabCannotConsumeOrProduceAndRepairResumes(GameTestHelper h) {
        var origin = h.m_177449_(new BlockPos(40, 8, 40));
        h.m_177100_().m_46597_(origin, Axiom.BLOCK_MAP.get("research_lab").get().m_49966_());
        var m = (MachineEntity) h.m_177100_().m_7702_(origin); m.energy = 100_000;
        MachineEntity.tick(h.m_177100_(), origin, m.m_58900_(), m);
        // A lone controller given 100_000 energy must end its tick at processStatus 5 without
        // spending any energy.
        h.m_246336_(m.processStatus == 5 && m.energy == 100_000, "Single controller operated without a hall");

        m = build(h, "research_lab", Direction.NORTH); m.energy = 1_000_000;
        var recipe = m.recipes().get(0); int slot = 0;
        // Ingredients fill slots 0, 1, 2 and onward in the map's iteration order, one stack per
        // ingredient.
        for (var e : recipe.ingredients().entrySet()) m.inventory.setStackInSlot(slot++, MachineEntity.stack(e.getKey(), e.getValue()));
        m.progress = 1; m.targetTicks = 1;
        MachineEntity.tick(h.m_177100_(), origin, m.m_58900_(), m);
        var c = PlantLayouts.get("research_lab").cells().stream().filter(x -> x.id().equals("structural_frame")).findFirst().orElseThrow();
        var hole = PlantLayouts.world(origin, Direction.NORTH, c);
        h.m_177100_().m_46597_(hole, Blocks.f_50016_.m_49966_());
        // progress is set one short of targetTicks as the previous tick left it, so the next tick
        // would finish if the broken structure were accepted; energy is recorded to prove none is
        // spent.
        m.progress = m.targetTicks - 1; int energy = m.energy;
        MachineEntity.tick(h.m_177100_(), origin, m.m_58900_(), m);
        h.m_246336_(m.processStatus == 5 && m.energy == energy && m.inventory.getStackInSlot(MachineEntity.OUTPUT).m_41619_(), "Broken lab completed a recipe");
        h.m_177100_().m_46597_(hole, PlantLayouts.state(c.id()));
        // After the hole is refilled, one tick must output exactly recipe.count() items, showing
        // the progress held through the broken tick was kept.
        MachineEntity.tick(h.m_177100_(), origin, m.m_58900_(), m);
        h.m_246336_(m.inventory.getStackInSlot(MachineEntity.OUTPUT).m_41613_() == recipe.count(), "Repaired lab did not resume exact batch");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void turbineConsumesOneCapsuleForExactEnergy(GameTestHelper h) {
        var m = build(h, "steam_turbine", Direction.NORTH);
        m.inventory.setStackInSlot(0, MachineEntity.stack("steam_cell", 1));
        // Ticks at most 1_600 times until 1000 mB has been processed; the cap ends the loop if
        // processing stalls, so the assertions fail instead of hanging.
        for (int i = 0; i < 1_600 && m.engineering.processedMassMb() < 1000L; i++) MachineEntity.tick(h.m_177100_(), m.m_58899_(), m.m_58900_(), m);
        // 647_680 is 25% of 2_590_720, the enthalpy the message ties to 1000 mB of steam, or
        // 647.68 energy per processed mB.
        h.m_246336_(m.energy == 647_680 && m.burn == 0
                && m.inventory.getStackInSlot(0).m_41619_() && m.engineering.tank(0).isEmpty(),
                "Paid legacy capsule did not release exactly 25% of its1000mB steam enthalpy");
        // All 1000 mB must leave as exhaust_steam in tank 2, so the working fluid's mass is
        // conserved.
        h.m_246336_(m.engineering.tank(2).getFluidAmount() == 1000
                && m.engineering.tank(2).getFluid().getFluid() == EngineeringFluids.fluid("exhaust_steam"),
                "Turbine discarded the capsule's working-fluid mass");
        // One more tick with nothing left to process must change neither energy nor exhaust.
        MachineEntity.tick(h.m_177100_(), m.m_58899_(), m.m_58900_(), m);
        h.m_246336_(m.energy == 647_680 && m.engineering.tank(2).getFluidAmount() == 1000, "Unfuelled turbine created energy or exhaust");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void previousReactorVersionMigratesWithoutLosingPaidFuel(GameTestHelper h) {
        var m = build(h, "reactor_controller", Direction.NORTH);
        var saved = m.m_187482_();
        // Marks the saved data as ReactorVersion 2 with a hot, commissioned reactor; loading must
        // reset temperature to 20.0 and leave it uncommissioned and not running, while keeping
        // FuelRemaining at 999.
        saved.m_128405_("ReactorVersion", 2);
        saved.m_128347_("Temperature", 700.0); saved.m_128405_("FuelRemaining", 999); saved.m_128379_("Commissioned", true);
        m.m_142466_(saved);
        h.m_246336_(m.reactor.temperature == 20.0 && m.reactor.fuelRemaining == 999 && !m.commissioned && !m.reactor.running, "Unsafe R-7 migration");
        h.m_177412_();
    }
}
