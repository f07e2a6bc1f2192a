/*
 * Helpers that place the reactor_controller layout at a position and facing, add optional water
 * supply lines, fill the controller tank through its fluid capability, and advance the controller
 * by calling its static tick directly. Tests call build first, then ready or water, then tick.
 */
package dev.axiom.industrial.testing;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.ReactorWater;
import dev.axiom.industrial.logistics.LogisticsBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

public final class ReactorFixtures {
    public static MachineEntity build(Level level, BlockPos origin, Direction facing) {
        // Air cells are written as air so leftover blocks cannot join the structure; only the
        // controller cell is turned to the requested facing.
        for (var cell : PlantLayouts.get("reactor_controller").cells()) {
            BlockState state = cell.id().equals("air") ? net.minecraft.world.level.block.Blocks.f_50016_.m_49966_() :
                    PlantLayouts.state(cell.id());
            if (cell.id().equals("reactor_controller")) {
                state = state.m_61124_(MachineBlock.FACING, facing);
            }
            level.m_46597_(PlantLayouts.world(origin, facing, cell), state);
        }
        // The cast assumes the layout places the controller at the origin cell.
        return (MachineEntity) level.m_7702_(origin);
    }

    /**
     * Runs n ticks at once with the entity's own level, position and state, so every effect is in
     * place when the call returns.
     */
    public static void tick(MachineEntity m, int n) { for (int i=0;i<n;i++) MachineEntity.tick(m.m_58904_(), m.m_58899_(), m.m_58900_(), m); }

    /**
     * Builds pipes, a valve, a pump and a walled water pool beside each
     * coolant manifold of the plant.
     */
    public static void supplyLines(MachineEntity m) {
        Level level = m.m_58904_();
        // side is derived from facing; manifolds with positive layout x build toward side and the
        // rest toward its opposite.
        Direction facing = m.m_58900_().m_61143_(MachineBlock.FACING), side = facing.m_122424_().m_122427_();
        for (var c : PlantLayouts.get("reactor_controller").cells()) if (c.id().equals("coolant_manifold")) {
            BlockPos port = PlantLayouts.world(m.m_58899_(), facing, c);
            Direction out = c.x() > 0 ? side : side.m_122424_();
            // Four blocks go outward from each manifold with the valve second; the pump sits at
            // five, facing back toward the port, and the pool starts at six.
            for (int i=1;i<=4;i++) level.m_46597_(port.m_5484_(out,i),
                    Axiom.BLOCK_MAP.get(i == 2 ? "pressure_valve" : "pressure_pipe").get().m_49966_());
            BlockPos pump = port.m_5484_(out,5), source = pump.m_121945_(out);
            level.m_46597_(pump, Axiom.BLOCK_MAP.get("fluid_pump").get().m_49966_().m_61124_(LogisticsBlock.FACING, out.m_122424_()));
            // The 4 × 4 ring of walls around the 2 × 2 pool skips the pump's spot, which is the
            // ring cell at i = -1, j = 0.
            for (int i=-1;i<=2;i++) for (int j=-1;j<=2;j++) if (i == -1 || i == 2 || j == -1 || j == 2) {
                BlockPos rim = source.m_5484_(out,i).m_5484_(facing,j);
                if (!rim.equals(pump)) level.m_46597_(rim, net.minecraft.world.level.block.Blocks.f_50470_.m_49966_());
            }
            for (int i=0;i<2;i++) for (int j=0;j<2;j++) {
                BlockPos water = source.m_5484_(out,i).m_5484_(facing,j);
                // Each water block gets a block placed beneath it before the water is set.
                level.m_46597_(water.m_7495_(), net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
                level.m_46597_(water, net.minecraft.world.level.block.Blocks.f_49990_.m_49966_());
            }
        }
        // Validation runs only after every line is placed, so it sees the finished plant.
        m.validateStructure();
    }


    /**
     * Requires a structurally valid plant and fills the controller tank
     * with water.
     */
    public static void ready(MachineEntity m) {
        // Fails the test with the structure diagnostic instead of running on an invalid plant.
        if (!m.validateStructure()) throw new AssertionError("Fixture assembly rejected: " + m.structureDiagnostic);
        water(m, ReactorWater.CAPACITY);
    }

    /** Adds water through the reactor's fluid handler. */
    public static void water(MachineEntity m, int amount) {
        var handler = m.getCapability(ForgeCapabilities.FLUID_HANDLER)
                .orElseThrow(() -> new AssertionError("Missing reactor fluid input"));
        // EXECUTE performs the fill rather than only simulating it.
        handler.fill(new FluidStack(Fluids.f_76193_, amount), IFluidHandler.FluidAction.EXECUTE);
    }

    /**
     * Kept as a plain alias of ready.
     */
    @Deprecated public static void commission(MachineEntity m) { ready(m); }
}
