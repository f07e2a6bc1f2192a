/*
 * A block for plant parts that turns off occlusion and builds its shape once from the model shape
 * registered for its id, facing north.
 */
package dev.axiom.industrial;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Non-occluding plant part block whose shape comes from its model. */
public final class PlantPartBlock extends Block {
    private final VoxelShape shape;

    public PlantPartBlock(BlockBehaviour.Properties properties, String id) {
        super(properties.m_60955_());
        // Computed once, so every state of the block returns the same north-facing shape.
        this.shape = BlockModelShapes.get(id, Direction.NORTH);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape;
    }
}
