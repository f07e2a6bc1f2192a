/*
 * Horizontal-facing block shared by the trade terminal and the export meter, holding a
 * TradeBlockEntity. On the server it attaches the entity's ticker and claims the terminal for
 * whoever places it. Otherwise the first player to use an unowned terminal claims it. Use opens
 * the trade screen only for permitted players and shows others a notice that the terminal belongs
 * to another player. When the block is replaced by a different block, it drops every stack in the
 * entity's inventory.
 */
package dev.axiom.industrial.commerce;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraftforge.network.NetworkHooks;

public final class TradeBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /**
     * Chosen per registered block. It selects the meter variant of the shared behaviour.
     */
    public final boolean meter;

    public TradeBlock(BlockBehaviour.Properties properties, boolean meter) {
        super(properties.m_60955_()); this.meter = meter;
        // Blocks default to facing north until placement picks a direction.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(FACING); }
    /**
     * Faces opposite the placer's horizontal direction, so the front turns toward the player.
     */
    @Override public BlockState m_5573_(BlockPlaceContext context) { return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_()); }
    @Override public BlockState m_6843_(BlockState state, Rotation rotation) { return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING))); }
    @Override public BlockState m_6943_(BlockState state, Mirror mirror) { return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING))); }
    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new TradeBlockEntity(pos, state); }
    @Override public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker. On the server the ticker runs only when the requested type is the
        // shared commerce type.
        return level.f_46443_ ? null : m_152132_(type, CommerceRegistry.TRADE.get(), (lvl, pos, st, entity) -> TradeBlockEntity.tick(lvl, pos, st, entity));
    }
    @Override public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack item) {
        // Placement by a player claims ownership right away. Other placers, such as non-player
        // entities, leave it unowned.
        if (!level.f_46443_ && placer instanceof Player player && level.m_7702_(pos) instanceof TradeBlockEntity trade) trade.claim(player.m_20148_());
    }
    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!level.f_46443_ && level.m_7702_(pos) instanceof TradeBlockEntity trade) {
            // Covers terminals that were never claimed at placement: the first player to use one
            // becomes its owner before the permission check.
            if (trade.owner() == null) trade.claim(player.m_20148_());
            // The block position is sent along when the screen opens, so the client-side menu can
            // find the terminal.
            if (trade.permits(player)) NetworkHooks.openScreen((ServerPlayer) player, trade, pos);
            else player.m_5661_(Component.m_237113_("Этот терминал принадлежит другому игроку."), true);
        }
        // Returns a sided success result on both sides, so the interaction is consumed even when
        // the screen was refused.
        return InteractionResult.m_19078_(level.f_46443_);
    }
    @Override public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // A state change within the same block, such as rotating, keeps the inventory and the
        // block entity in place.
        if (!state.m_60713_(next.m_60734_())) {
            if (level.m_7702_(pos) instanceof TradeBlockEntity trade) for (int i = 0; i < trade.inventory.getSlots(); i++)
                Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), trade.inventory.getStackInSlot(i));
            // Called after the drops, since the parent removal may discard the block entity whose
            // inventory is read above.
            super.m_6810_(state, level, pos, next, moving);
        }
    }
}
