// Stand-in for Minecraft FluidState: members this mod calls, plain behaviour.
package net.minecraft.world.level.material;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

public final class FluidState extends StateHolder<Fluid, FluidState> {
    public FluidState(Fluid owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

    public Fluid m_76152_() { return f_61112_; }

    public boolean m_76170_() { return f_61112_.m_7444_(this); }

    public boolean m_76178_() { return f_61112_.m_6759_(); }

    public int m_76186_() { return f_61112_.m_7430_(this); }

    public boolean m_205070_(TagKey<Fluid> tag) { return f_61112_.m_205067_(tag); }

    public BlockState m_76188_() { return f_61112_.m_5804_(this); }

    public float m_76182_() { return m_76186_() / 9.0F; }

    /** Full height when the same fluid stands above, else the height of its own amount. */
    public float m_76155_(BlockGetter level, BlockPos pos) {
        return f_61112_.m_6212_(level.m_6425_(pos.m_7494_()).m_76152_()) ? 1.0F : m_76182_();
    }
}
