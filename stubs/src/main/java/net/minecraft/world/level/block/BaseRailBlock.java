// Stand-in for Minecraft BaseRailBlock: members this mod calls, plain behaviour.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BaseRailBlock extends Block {
    private static final VoxelShape FLAT = Block.m_49796_(0.0, 0.0, 0.0, 16.0, 2.0, 16.0);
    private static final VoxelShape HALF = Block.m_49796_(0.0, 0.0, 0.0, 16.0, 8.0, 16.0);

    /**
     * Minecraft stores isStraight for its straight-only check; this stub drops it.
     */
    protected BaseRailBlock(boolean isStraight, BlockBehaviour.Properties properties) {
        super(properties);
    }

    public abstract Property<RailShape> m_7978_();

    public RailShape getRailDirection(BlockState state, BlockGetter level, BlockPos pos, AbstractMinecart cart) {
        return state.m_61143_(m_7978_());
    }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.m_60713_(this) && state.m_61143_(m_7978_()).m_61745_() ? HALF : FLAT;
    }

    /** Lays the rail along the placer's horizontal look direction. */
    @Override public BlockState m_5573_(BlockPlaceContext context) {
        // Minecraft also sets waterlogged from the fluid there; this stub sets only the shape.
        Direction.Axis axis = context.m_8125_().m_122434_();
        return m_49966_().m_61124_(m_7978_(), axis == Direction.Axis.X ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH);
    }
}
