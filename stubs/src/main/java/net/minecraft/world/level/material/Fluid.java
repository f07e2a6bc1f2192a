// Stand-in for Minecraft Fluid: members this mod calls, plain behaviour.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public abstract class Fluid {
    protected final StateDefinition<Fluid, FluidState> f_76104_;
    private FluidState defaultState;

    protected Fluid() {
        StateDefinition.Builder<Fluid, FluidState> builder = new StateDefinition.Builder<>(this);
        m_7180_(builder);
        f_76104_ = builder.m_61101_(FluidState::new);
        m_76142_(f_76104_.m_61090_());
    }

    protected void m_7180_(StateDefinition.Builder<Fluid, FluidState> builder) {}

    protected final void m_76142_(FluidState state) { defaultState = state; }

    public final FluidState m_76145_() { return defaultState; }

    public boolean m_6212_(Fluid other) { return other == this; }

    public boolean m_205067_(TagKey<Fluid> tag) { return BuiltInRegistries.f_257020_.m_204297_(this).m_203656_(tag); }

    /**
     * Minecraft declares this abstract; here any fluid that does not override it gives air, as
     * Minecraft's EmptyFluid does.
     */
    protected BlockState m_5804_(FluidState state) { return Blocks.f_50016_.m_49966_(); }

    protected boolean m_6759_() { return false; }

    public abstract boolean m_7444_(FluidState state);

    public abstract int m_7430_(FluidState state);

    @Override public String toString() { return "Fluid{" + BuiltInRegistries.f_257020_.m_7981_(this) + "}"; }
}
