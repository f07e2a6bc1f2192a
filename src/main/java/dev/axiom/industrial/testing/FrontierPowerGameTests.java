/*
 * Game tests for the hydroelectric and geothermal stations, run against the "test_plant" template.
 * Each test builds a station facing north at a fixed offset, edits the world around it, and then
 * calls MachineEntity.tick directly rather than waiting for the server to tick it. After each tick
 * it checks energy, lastEnergy and the power status code. Once the station is built, the entity's
 * power data is invalidated after any later world edit, before the tick that should react to it.
 */
package dev.axiom.industrial.testing;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.ReactorStructure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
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
public final class FrontierPowerGameTests {
    /**
     * Clears the origin, then places every layout cell turned to face north, with "air" cells
     * placed as air. Only a cell whose id equals the station id gets the FACING property set. The
     * cast fails if the block at the origin holds no MachineEntity.
     */
    public static MachineEntity build(ServerLevel level, BlockPos origin, String id) {
        level.m_46597_(origin, Blocks.f_50016_.m_49966_());
        for (PlantLayouts.Cell c : PlantLayouts.get(id).cells()) {
            BlockState state = c.id().equals("air") ? Blocks.f_50016_.m_49966_() : PlantLayouts.state(c.id());
            if (c.id().equals(id)) state = state.m_61124_(MachineBlock.FACING, Direction.NORTH);
            level.m_46597_(PlantLayouts.world(origin, Direction.NORTH, c), state);
        }
        return (MachineEntity) level.m_7702_(origin);
    }

    /**
     * Turns plant-local x, y, z into a world position for a north-facing plant, matching the
     * orientation that build uses.
     */
    public static net.minecraft.core.BlockPos local(BlockPos p, int x, int y, int z) {
        return ReactorStructure.at(p, Direction.NORTH, x, y, z);
    }

    // Places the headrace and tailrace water sources, each walled in so they stay put.
    public static void hydroWater(ServerLevel level, BlockPos p) {
        // These are the upper pool at local height 13 and the lower pool at height 1, so the
        // expected head is 13 - 1 = 12.
        for (BlockPos water : new BlockPos[]{local(p, 0, 13, 27), local(p, 8, 1, 0)}) {
            level.m_46597_(water.m_7495_(), Blocks.f_50470_.m_49966_());
            for (Direction side : Direction.Plane.HORIZONTAL)
                if (level.m_8055_(water.m_121945_(side)).m_60795_())
                    level.m_46597_(water.m_121945_(side), Blocks.f_50470_.m_49966_());
            // The water goes in last, after its floor and walls are in place.
            level.m_46597_(water, Blocks.f_49990_.m_49966_());
        }
    }

    // Sinks two casing columns below the plant and puts lava beside the bottom of one of them.
    public static void geothermalWells(ServerLevel level, BlockPos p) {
        // The columns go at least 12 blocks deep, or deeper for a higher plant. For the test's
        // plant at y = -32, depth = max(12, -32 + 48) = 16, the well depth the test expects.
        int depth = Math.max(12, p.m_123342_() + 48);
        for (int x : new int[]{-12, 12})
            for (int y = 1; y <= depth; y++)
                level.m_46597_(local(p, x, -y, 4), Axiom.BLOCK_MAP.get("well_casing").get().m_49966_());
        // The heat source sits west of the bottom block of the x = -12 column only.
        net.minecraft.core.BlockPos heat = local(p, -12, -depth, 4).m_121945_(Direction.WEST);
        level.m_46597_(heat, Blocks.f_49991_.m_49966_());
    }

    @GameTest(m_177046_ = "test_plant")
    public static void hydroRequiresBothWaterLevelsAndGeneratesExactHeadPower(GameTestHelper h) {
        BlockPos p = h.m_177449_(new BlockPos(40, 8, 20));
        MachineEntity m = build(h.m_177100_(), p, "hydroelectric_station");
        MachineEntity.tick(h.m_177100_(), p, m.m_58900_(), m);
        // Status 2 is the code this test expects for a station with no water.
        h.m_246336_(m.energy == 0 && m.power.status == 2, "Dry hydro station produced energy");
        hydroWater(h.m_177100_(), p);
        m.power.invalidate();
        MachineEntity.tick(h.m_177100_(), p, m.m_58900_(), m);
        // The head of 12 comes from the two pool heights set by hydroWater.
        h.m_246336_(m.power.head == 12 && m.lastEnergy == 4608 && m.energy == 4608,
                "Head did not determine hydropower");
        // Removing only the lower pool must stop output with status 3.
        h.m_177100_().m_46597_(local(p, 8, 1, 0), Blocks.f_50016_.m_49966_());
        m.power.invalidate();
        int before = m.energy;
        MachineEntity.tick(h.m_177100_(), p, m.m_58900_(), m);
        h.m_246336_(m.energy == before && m.power.status == 3, "No tailrace interlock");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void geothermalRequiresTwoDeepWellsHeatAndSeparateCoolingWater(GameTestHelper h) {
        BlockPos a = h.m_177449_(new BlockPos(40, 8, 20));
        // Lowering the plant to y = -32 makes geothermalWells dig 16 blocks.
        BlockPos p = new BlockPos(a.m_123341_(), -32, a.m_123343_());
        MachineEntity m = build(h.m_177100_(), p, "geothermal_station");
        MachineEntity.tick(h.m_177100_(), p, m.m_58900_(), m);
        h.m_246336_(m.energy == 0 && m.power.status == 5, "No-well station generated");
        geothermalWells(h.m_177100_(), p);
        m.power.invalidate();
        MachineEntity.tick(h.m_177100_(), p, m.m_58900_(), m);
        // The wells and heat are present, but no cooling water has been added yet, so status 7 is
        // expected.
        h.m_246336_(m.energy == 0 && m.power.status == 7, "Dry secondary loop generated");
        IFluidHandler cooling = m.getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.NORTH).orElseThrow(
                () -> new AssertionError("No geothermal fluid input"));
        cooling.fill(new FluidStack(Fluids.f_76193_, 1000), IFluidHandler.FluidAction.EXECUTE);
        MachineEntity.tick(h.m_177100_(), p, m.m_58900_(), m);
        // After the 1000-unit fill and one tick, 998 units of coolant should remain.
        h.m_246336_(m.lastEnergy > 0 && m.coolant == 998 && m.power.wellDepth == 16,
                "Geothermal cooling/rate incorrect");
        // Removing one block, 5 down the x = 12 column, breaks that well and should bring back
        // status 5, the same code as having no wells.
        h.m_177100_().m_46597_(local(p, 12, -5, 4), Blocks.f_50016_.m_49966_());
        m.power.invalidate();
        int before = m.energy;
        MachineEntity.tick(h.m_177100_(), p, m.m_58900_(), m);
        h.m_246336_(m.energy == before && m.power.status == 5, "Broken injection casing generated");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void renewableRedstoneAndFullBufferStopGeneration(GameTestHelper h) {
        BlockPos p = h.m_177449_(new BlockPos(40, 8, 20));
        MachineEntity m = build(h.m_177100_(), p, "hydroelectric_station");
        hydroWater(h.m_177100_(), p);
        // With a full buffer, the station should generate nothing that tick and report status 9.
        m.energy = MachineEntity.CAPACITY;
        MachineEntity.tick(h.m_177100_(), p, m.m_58900_(), m);
        h.m_246336_(m.lastEnergy == 0 && m.power.status == 9, "Full renewable buffer generated");
        m.energy = 0;
        // Places a block north of the controller so that the status 8 redstone stop can be
        // checked, with the buffer emptied first.
        h.m_177100_().m_46597_(p.m_122012_(), Blocks.f_50330_.m_49966_());
        MachineEntity.tick(h.m_177100_(), p, m.m_58900_(), m);
        h.m_246336_(m.energy == 0 && m.power.status == 8, "Redstone failed to stop power plant");
        h.m_177412_();
    }
}
