/*
 * Builds nine short conduit rows side by side, each of three conduit blocks on a floor, with water
 * placed two blocks above, then checks later that the water flowed around them without removing or
 * waterlogging them. Each row is kept in a local Row record with its dry collision shape.
 * Depending on the conduit kind, a row may also hold a drum-pump-drum chain, a hot/cold crusher
 * pair or a generator/assembler pair. The deferred callback revisits every Row, compares block,
 * fluid and shape state with what was recorded, and checks that fluid, heat or FE moved along the
 * row without being created or lost.
 */
package dev.axiom.industrial.testing;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.IndustrialFluids;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.logistics.LogisticsBlock;
import dev.axiom.industrial.logistics.LogisticsEntity;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** External water may flow around conduits, but must not wash them or their networks away. */
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class ConduitWaterGameTests {
    /**
     * Throws on a false condition, so the first failed check aborts the callback it runs in.
     */
    private static void check(boolean good, String message) {
        if (!good) throw new GameTestAssertException(message);
    }

    @GameTest(m_177046_ = "test_plant", m_177042_ = 100)
    public static void externalWaterFlowsAroundMetalConduitsWithoutWashingOutTheirNetworks(GameTestHelper h) {
        // Endpoint fields stay null for rows with no transfer setup, and the later checks branch
        // on them: a non-null sink marks a fluid row and a non-null hot marks a heat or energy
        // row.
        record Row(String id, BlockPos pos, VoxelShape shape, LogisticsEntity source, LogisticsEntity pump,
                LogisticsEntity sink, MachineEntity hot, MachineEntity cold) {}
        ServerLevel l = h.m_177100_();
        var rows = new ArrayList<Row>();
        String[] ids = {"fluid_pipe","pressure_pipe","pressure_valve","thermal_duct","energy_cable",
                "heavy_energy_cable","busbar_cable","signal_cable","item_pipe"};
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            // Rows are 7 blocks apart along z. Row i is centred at relative (20, 8, 8 + 7i), so
            // the last row (i = 8) sits at z = 64.
            BlockPos c = h.m_177449_(new BlockPos(20, 8, 8 + i * 7));
            // Lays an 11 by 5 floor one block below the row centre, spanning offsets -5..5 and
            // -2..2, so the endpoints at offsets 2 and 3 and the water have footing.
            for (BlockPos p : BlockPos.m_121940_(c.m_7918_(-5, -1, -2), c.m_7918_(5, -1, 2)))
                l.m_46597_(p, Blocks.f_50069_.m_49966_());
            LogisticsEntity source = null, pump = null, sink = null;
            MachineEntity hot = null, cold = null;
            // Indices 0 to 2 are the three fluid conduits. Each gets a source drum and a pump on
            // one side and a sink drum on the other.
            if (i < 3) {
                source = fluid(h, c.m_122025_(3), "industrial_drum");
                pump = fluid(h, c.m_122025_(2), "fluid_pump");
                sink = fluid(h, c.m_122030_(2), "industrial_drum");
                // The 5000 of oxygen seeded here is the exact total that the conservation check
                // expects across source, pump and sink.
                source.fluidBuffer.fill(new FluidStack(
                        IndustrialFluids.SOURCES.get("oxygen").get(), 5000),
                        IFluidHandler.FluidAction.EXECUTE);
            } else if (id.equals("thermal_duct")) {
                hot = machine(h, c.m_122025_(2), "crusher"); cold = machine(h, c.m_122030_(2), "crusher");
                // 1,000,000 is also the cap the final check puts on hot plus cold, so heat may be
                // lost but never gained.
                hot.engineering.heat.add(1_000_000.0);
            } else if (id.endsWith("energy_cable") || id.equals("busbar_cable")) {
                hot = machine(h, c.m_122025_(2), "coal_generator"); cold = machine(h, c.m_122030_(2), "circuit_assembler");
                // 5000 likewise caps hot.energy + cold.energy in the final check.
                hot.energy = 5000;
            }
            // Conduit blocks fill offsets -1, 0 and +1, so the endpoints at offset 2 on each side
            // touch the outer ones.
            for (int x = -1; x <= 1; x++) l.m_46597_(c.m_122030_(x), Axiom.BLOCK_MAP.get(id).get().m_49966_());
            // The shape is captured before any water arrives, so the later comparison is against
            // the dry shape.
            var shape = l.m_8055_(c).m_60812_(l, c);
            check(!shape.equals(Shapes.m_83144_()),
                    "Spill protection filled the conduit collision cube: " + id);
            rows.add(new Row(id, c, shape, source, pump, sink, hot, cold));
            // Water source two blocks above the conduit row
            l.m_46597_(c.m_6630_(2), Blocks.f_49990_.m_49966_());
        }
        // Rows are checked in order; the first failing check throws, so later rows go unreported
        // in that run.
        h.m_177306_(70L, () -> {
            for (Row r : rows) {
                for (int x = -1; x <= 1; x++) check(l.m_8055_(r.pos.m_122030_(x))
                        .m_60713_(Axiom.BLOCK_MAP.get(r.id).get()),
                        "External water washed away " + r.id + " at " + r.pos.m_122030_(x));
                // Fluid tagged FluidTags.f_13131_ must be on both neighbours of the centre block,
                // so the test cannot pass without water actually reaching the row.
                check(l.m_6425_(r.pos.m_122012_()).m_205070_(FluidTags.f_13131_)
                        && l.m_6425_(r.pos.m_122019_()).m_205070_(FluidTags.f_13131_),
                        "No real flowing water reached both sides of " + r.id);
                check(l.m_6425_(r.pos).m_76178_(),
                        "Spill silently introduced waterlogging state: " + r.id);
                // The dry and current shapes are combined with BooleanOp.f_82687_, and a true
                // result fails, so water must leave the arm collision unchanged.
                check(!Shapes.m_83157_(r.shape,
                        l.m_8055_(r.pos).m_60812_(l, r.pos),
                        BooleanOp.f_82687_),
                        "Water protection changed collision arms: " + r.id);
                if (r.sink != null) {
                    check(r.sink.fluidBuffer.getFluidAmount() > 0 && r.sink.fluidBuffer.getFluid().getFluid()
                            == IndustrialFluids.SOURCES.get("oxygen").get(),
                            "Flooded pipe stopped the native pump or mixed external water into its sealed oxygen");
                    // Worked number: if the pump holds 200 and the sink 1800, the source must hold
                    // exactly 3000; any other sum fails.
                    check(r.source.fluidBuffer.getFluidAmount() + r.pump.fluidBuffer.getFluidAmount()
                            + r.sink.fluidBuffer.getFluidAmount() == 5000,
                            "Spill duplicated/lost native pipe fluid");
                } else if (r.id.equals("thermal_duct")) {
                    // Cold heat must be positive and the sum may not exceed the seeded amount. For
                    // example, 600,000 + 300,000 passes, but 700,000 + 400,000 fails.
                    check(r.cold.engineering.heat.energyJ() > 0
                            && r.hot.engineering.heat.energyJ() + r.cold.engineering.heat.energyJ() <= 1_000_000.0,
                            "Flooded thermal duct stopped conducting or created heat");
                } else if (r.hot != null) {
                    // Only the three energy-cable rows reach here; signal_cable and item_pipe rows
                    // leave hot null and get only the shared checks.
                    check(r.cold.energy > 0 && r.hot.energy + r.cold.energy <= 5000,
                            "Flooded cable stopped real FE transfer or created energy");
                }
            }
            h.m_177412_();
        });
    }

    /**
     * Sets FACING to EAST on every fluid endpoint and casts the block entity, which throws if the
     * id's entity is not a LogisticsEntity.
     */
    private static LogisticsEntity fluid(GameTestHelper h, BlockPos p, String id) {
        h.m_177100_().m_46597_(p, Axiom.BLOCK_MAP.get(id).get().m_49966_()
                .m_61124_(LogisticsBlock.FACING, Direction.EAST));
        return (LogisticsEntity) h.m_177100_().m_7702_(p);
    }

    private static MachineEntity machine(GameTestHelper h, BlockPos p, String id) {
        h.m_177100_().m_46597_(p, Axiom.BLOCK_MAP.get(id).get().m_49966_());
        return (MachineEntity) h.m_177100_().m_7702_(p);
    }

    private ConduitWaterGameTests() {}
}
