// Stand-in for Minecraft CropBlock: members this mod calls, plain behaviour.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CropBlock extends Block implements BonemealableBlock {
    public static final IntegerProperty f_52244_ = BlockStateProperties.f_61409_;

    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_52244_, 0));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_52244_); }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Block.m_49796_(0.0, 0.0, 0.0, 16.0, 2.0 + 2.0 * m_52305_(state), 16.0);
    }

    @Override public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.m_83040_(); }

    public int m_52305_(BlockState state) { return state.m_61143_(f_52244_); }

    public int m_7419_() { return 7; }

    public BlockState m_52289_(int age) { return m_49966_().m_61124_(f_52244_, age); }

    public boolean m_52307_(BlockState state) { return m_52305_(state) >= m_7419_(); }

    protected ItemLike m_6404_() { return Items.f_42404_; }

    /** Crops stand on farmland only. */
    @Override public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // Minecraft also requires raw light 8 or sky view to survive; this stub checks the block
        // below only.
        return level.m_8055_(pos.m_7495_()).m_60734_() instanceof FarmBlock;
    }

    @Override public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return direction == Direction.DOWN && !m_7898_(state, level, pos) ? Blocks.f_50016_.m_49966_() : state;
    }

    @Override public boolean m_6724_(BlockState state) { return !m_52307_(state); }

    /** Grows one stage now and then while not yet ripe. */
    @Override public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Minecraft needs light 9 and derives the chance from nearby farmland moisture and crop
        // layout; this stub grows at a fixed one in five per random tick, in any light.
        if (!m_52307_(state) && random.m_188503_(5) == 0) level.m_7731_(pos, m_52289_(m_52305_(state) + 1), 2);
    }

    public void m_52263_(Level level, BlockPos pos, BlockState state) {
        int age = Math.min(m_7419_(), m_52305_(state) + 2 + level.f_46441_.m_188503_(4));
        level.m_7731_(pos, m_52289_(age), 2);
    }

    @Override public boolean m_7370_(LevelReader level, BlockPos pos, BlockState state, boolean client) { return !m_52307_(state); }

    @Override public boolean m_214167_(Level level, RandomSource random, BlockPos pos, BlockState state) { return true; }

    @Override public void m_214148_(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) { m_52263_(level, pos, state); }
}
