// Stand-in for Minecraft PoweredRailBlock: members this mod calls, plain behaviour.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RailShape;

public class PoweredRailBlock extends BaseRailBlock {
    public static final EnumProperty<RailShape> f_55214_ = BlockStateProperties.f_61558_;
    public static final BooleanProperty f_55215_ = BlockStateProperties.f_61448_;
    private final boolean isPoweredRail;

    protected PoweredRailBlock(BlockBehaviour.Properties properties, boolean isPoweredRail) {
        super(true, properties);
        this.isPoweredRail = isPoweredRail;
        m_49959_(f_49792_.m_61090_().m_61124_(f_55214_, RailShape.NORTH_SOUTH).m_61124_(f_55215_, false));
    }

    public boolean isActivatorRail() { return !isPoweredRail; }

    @Override public Property<RailShape> m_7978_() { return f_55214_; }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_55214_, f_55215_); }

    @Override public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        updatePower(state, level, pos);
    }

    @Override public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighbour, BlockPos neighbourPos, boolean moving) {
        updatePower(state, level, pos);
    }

    /** Powered while a neighbour gives a redstone signal. */
    private void updatePower(BlockState state, Level level, BlockPos pos) {
        if (level.f_46443_ || !state.m_60713_(this)) return;
        // The game's powered and activator rails also take power passed along up to 8 connected
        // rails of their kind, while only redstone reaching this rail or the block under it counts
        // here.
        boolean powered = level.m_276867_(pos) || level.m_276867_(pos.m_7495_());
        if (powered != state.m_61143_(f_55215_)) level.m_7731_(pos, state.m_61124_(f_55215_, powered), 3);
    }
}
