/*
 * A desk block with a facing direction, whose owner is kept in its StreamerDeskEntity. When a
 * player places the desk, that player claims it. On use, the server side claims an unowned desk
 * for the user, refuses anyone the entity does not permit with an overlay message, and otherwise
 * toggles the desk and shows its status. Ticking is bound only when level.f_46443_ is false, and
 * the outline shape follows FACING.
 */
package dev.axiom.industrial.adventure;

import dev.axiom.industrial.BlockModelShapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class StreamerDeskBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public StreamerDeskBlock(BlockBehaviour.Properties properties) {
        super(properties.m_60955_());
        // The default state faces NORTH until placement sets a direction.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    /**
     * Rotation and mirroring change only FACING, so the shape lookup follows the turned desk.
     */
    @Override public BlockState m_6843_(BlockState state, Rotation rotation) { return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING))); }
    @Override public BlockState m_6943_(BlockState state, Mirror mirror) { return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING))); }
    /**
     * The shape is looked up per facing from BlockModelShapes under the streamer_desk key.
     */
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return BlockModelShapes.get("streamer_desk", state.m_61143_(FACING)); }

    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new StreamerDeskEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns no ticker when level.f_46443_ is true; otherwise StreamerDeskEntity.tick is
        // bound only for the AdventureRegistry.STREAMER entity type.
        return level.f_46443_ ? null : m_152132_(type, AdventureRegistry.STREAMER.get(),
                (tickLevel, pos, tickedState, desk) -> StreamerDeskEntity.tick(tickLevel, pos, tickedState, desk));
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Only a Player placer claims the desk; with any other placer the desk stays unowned until
        // someone first uses it.
        if (!level.f_46443_ && placer instanceof Player player && level.m_7702_(pos) instanceof StreamerDeskEntity desk) {
            desk.claim(player.m_20148_());
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Block items pass through so they can still be placed against the desk.
        if (player.m_21120_(hand).m_41720_() instanceof BlockItem) return InteractionResult.PASS;
        // Claiming, permission checks and toggling happen only when level.f_46443_ is false.
        if (!level.f_46443_ && level.m_7702_(pos) instanceof StreamerDeskEntity desk) {
            // An unowned desk goes to its first user, who is then checked by permits like anyone
            // else.
            if (desk.owner() == null) desk.claim(player.m_20148_());
            if (!desk.permits(player)) player.m_5661_(Component.m_237115_("message.axiom.streamer.owner"), true);
            else {
                // Using the desk while player.m_6144_() is true shows the status without toggling.
                if (!player.m_6144_()) desk.toggle(player);
                player.m_5661_(desk.status(), false);
            }
        }
        // The result comes from InteractionResult.m_19078_ with the side flag and is the same for
        // a refused player as for a permitted one.
        return InteractionResult.m_19078_(level.f_46443_);
    }

}
