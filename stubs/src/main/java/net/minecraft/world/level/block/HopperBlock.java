// Stand-in for Minecraft HopperBlock: members this mod calls, plain behaviour.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Containers;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class HopperBlock extends BaseEntityBlock {
    public static final DirectionProperty f_54021_ = BlockStateProperties.f_61373_;

    public HopperBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // This hopper has no enabled property, so redstone never locks it, while the game's hopper
        // has one and stops moving items while powered.
        m_49959_(f_49792_.m_61090_().m_61124_(f_54021_, Direction.DOWN));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_54021_); }

    /** Points into the clicked block's face, or down when placed on a top or bottom face. */
    @Override public BlockState m_5573_(BlockPlaceContext context) {
        Direction face = context.m_43719_().m_122424_();
        return m_49966_().m_61124_(f_54021_, face == Direction.UP ? Direction.DOWN : face);
    }

    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new HopperBlockEntity(pos, state); }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        return level.f_46443_ ? null : m_152132_(type, BlockEntityType.f_58933_, HopperBlockEntity::m_155573_);
    }

    @Override public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof HopperBlockEntity hopper) {
            for (int i = 0; i < hopper.m_6643_(); i++)
                Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), hopper.m_8020_(i));
        }
        super.m_6810_(state, level, pos, newState, moving);
    }
}
