// Stand-in for Minecraft FlowingFluid: members this mod calls, plain behaviour.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public abstract class FlowingFluid extends Fluid {
    public static final BooleanProperty f_75947_ = BlockStateProperties.f_61434_;
    public static final IntegerProperty f_75948_ = BlockStateProperties.f_61420_;

    public abstract Fluid m_5615_();

    public abstract Fluid m_5613_();

    @Override public boolean m_6212_(Fluid other) { return other == m_5613_() || other == m_5615_(); }

    public FluidState m_76068_(boolean falling) { return m_5613_().m_76145_().m_61124_(f_75947_, falling); }

    public FluidState m_75953_(int amount, boolean falling) {
        return m_5615_().m_76145_().m_61124_(f_75948_, amount).m_61124_(f_75947_, falling);
    }
}
