// Stand-in for Minecraft RailBlock: members this mod calls, plain behaviour.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RailShape;

public class RailBlock extends BaseRailBlock {
    public static final EnumProperty<RailShape> f_55392_ = BlockStateProperties.f_61557_;

    public RailBlock(BlockBehaviour.Properties properties) {
        super(false, properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_55392_, RailShape.NORTH_SOUTH));
    }

    @Override public Property<RailShape> m_7978_() { return f_55392_; }

    /**
     * Only the shape is registered here, while the game's rails also carry a waterlogged property.
     */
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_55392_); }
}
