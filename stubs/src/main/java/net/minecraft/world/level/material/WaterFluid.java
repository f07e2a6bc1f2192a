// Stand-in for Minecraft WaterFluid: members this mod calls, plain behaviour.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public abstract class WaterFluid extends FlowingFluid {
    @Override public Fluid m_5615_() { return Fluids.f_76192_; }

    @Override public Fluid m_5613_() { return Fluids.f_76193_; }

    /** Source is level 0, falling is 8, flowing is 8 minus its amount. */
    @Override protected BlockState m_5804_(FluidState state) {
        // Minecraft adds 8 for falling on top of 8 minus the amount, so a falling state of amount
        // 3 is level 13 there; this stub gives every falling state level 8.
        int level = m_7444_(state) ? 0 : state.m_61143_(f_75947_) ? 8 : 8 - m_7430_(state);
        return Blocks.f_49990_.m_49966_().m_61124_(LiquidBlock.f_54688_, level);
    }

    public static class Source extends WaterFluid {
        @Override protected void m_7180_(StateDefinition.Builder<Fluid, FluidState> builder) { builder.m_61104_(f_75947_); }

        @Override public boolean m_7444_(FluidState state) { return true; }

        @Override public int m_7430_(FluidState state) { return 8; }
    }

    public static class Flowing extends WaterFluid {
        @Override protected void m_7180_(StateDefinition.Builder<Fluid, FluidState> builder) { builder.m_61104_(f_75947_, f_75948_); }

        @Override public boolean m_7444_(FluidState state) { return false; }

        @Override public int m_7430_(FluidState state) { return state.m_61143_(f_75948_); }
    }
}
