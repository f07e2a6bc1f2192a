// Stand-in for Minecraft EmptyFluid: members this mod calls, plain behaviour.
package net.minecraft.world.level.material;

public class EmptyFluid extends Fluid {
    @Override protected boolean m_6759_() { return true; }

    @Override public boolean m_7444_(FluidState state) { return false; }

    @Override public int m_7430_(FluidState state) { return 0; }
}
