// Stand-in for Minecraft DetectorRailBlock: members this mod calls, plain behaviour.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.AABB;

public class DetectorRailBlock extends BaseRailBlock {
    public static final EnumProperty<RailShape> f_52427_ = BlockStateProperties.f_61558_;
    public static final BooleanProperty f_52428_ = BlockStateProperties.f_61448_;

    public DetectorRailBlock(BlockBehaviour.Properties properties) {
        super(true, properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_52427_, RailShape.NORTH_SOUTH).m_61124_(f_52428_, false));
    }

    @Override public Property<RailShape> m_7978_() { return f_52427_; }

    /**
     * Only shape and powered are registered here, while the game's rails also carry a waterlogged
     * property.
     */
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_52427_, f_52428_); }

    @Override public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!level.f_46443_ && !state.m_61143_(f_52428_)) checkPressed(level, pos, state);
    }

    @Override public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (state.m_61143_(f_52428_)) checkPressed(level, pos, state);
    }

    /** Powered while a minecart stands on the rail; rechecked every 20 ticks until it leaves. */
    private void checkPressed(Level level, BlockPos pos, BlockState state) {
        AABB box = new AABB(pos.m_123341_() + 0.2, pos.m_123342_(), pos.m_123343_() + 0.2,
                pos.m_123341_() + 0.8, pos.m_123342_() + 0.8, pos.m_123343_() + 0.8);
        boolean pressed = !level.m_6443_(AbstractMinecart.class, box, cart -> true).isEmpty();
        // A change only sets the state with flag 3 here, while the game's detector rail also
        // notifies neighbours at the rail and the block below it and updates comparators.
        if (pressed != state.m_61143_(f_52428_)) level.m_7731_(pos, state.m_61124_(f_52428_, pressed), 3);
        if (pressed) level.m_186460_(pos, this, 20);
    }

    @Override public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return state.m_61143_(f_52428_) ? 15 : 0;
    }
}
