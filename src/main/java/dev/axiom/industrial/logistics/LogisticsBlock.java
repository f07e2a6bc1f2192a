/*
 * Base block for logistics machines: it stores a string id that picks the shape and that other
 * code tests to decide connections, and it keeps one FACING property. FACING is set on placement
 * and remapped on rotation and mirroring. Each block gets a LogisticsEntity, which is ticked only
 * through the ticker returned here and is handed player interactions. When broken, the block
 * entity's item buffer is spilled into the world, and fluid contents are copied onto the dropped
 * block item.
 */
package dev.axiom.industrial.logistics;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.BlockModelShapes;
import dev.axiom.industrial.EngineeringWrenchItem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LogisticsBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    /**
     * The id is compared as text elsewhere, so it must match the literal ids used by
     * ConduitConnections and PipeBlock.
     */
    public final String logisticsId;

    public LogisticsBlock(BlockBehaviour.Properties properties, String id) {
        super(properties.m_60955_());
        this.logisticsId = id;
        // The default state points NORTH until placement picks a facing.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // FACING is derived from the placement context's direction through m_122424_, not used as
        // is.
        Direction facing = ctx.m_7820_().m_122424_();
        return this.m_49966_().m_61124_(FACING, facing);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rot) {
        return state.m_61124_(FACING, rot.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is turned into a Rotation of the current facing, which m_60717_ then applies
        // to the whole state.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Per-machine shape, chosen by id and facing.
        return BlockModelShapes.get(this.logisticsId, state.m_61143_(FACING));
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new LogisticsEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // When f_46443_ is set no ticker is returned, so LogisticsEntity.tick runs only where the
        // flag is clear.
        if (level.f_46443_) return null;
        // The helper yields a ticker only if the requested type is the registered LOGISTICS type.
        return m_152132_(type, Axiom.LOGISTICS.get(), (l, p, s, e) -> LogisticsEntity.tick(l, p, s, e));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        // Held block items and the wrench are left to their own use.
        if (player.m_21120_(hand).m_41720_() instanceof BlockItem) return InteractionResult.PASS;
        if (player.m_21120_(hand).m_41720_() instanceof EngineeringWrenchItem) {
            return InteractionResult.PASS;
        }
        // Only with the flag clear does the entity handle the click; with the flag set the click
        // is still answered through m_19078_.
        if (!level.f_46443_ && level.m_7702_(pos) instanceof LogisticsEntity be) {
            be.interact(player, hand);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        List<ItemStack> drops = super.m_49635_(state, params);
        BlockEntity entity = params.m_287159_(LootContextParams.f_81462_);
        // Only one drop, the first matching this block's item, receives the fluid data under
        // BlockEntityTag, so extra matching stacks stay plain.
        if (entity instanceof LogisticsEntity machine && machine.hasFluidStorage()) {
            for (ItemStack drop : drops) {
                if (drop.m_150930_(this.m_5456_())) {
                    drop.m_41700_("BlockEntityTag", machine.portableFluidData());
                    break;
                }
            }
        }
        return drops;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Contents spill only when the block becomes a different block; a state change of the same
        // block keeps the buffer.
        if (!state.m_60713_(newState.m_60734_())) {
            if (!level.f_46443_ && level.m_7702_(pos) instanceof LogisticsEntity be) {
                for (int i = 0; i < be.itemBuffer.getSlots(); i++) {
                    // Extracting Integer.MAX_VALUE with simulate false empties each slot whatever
                    // its size.
                    ItemStack stack = be.itemBuffer.extractItem(i, Integer.MAX_VALUE, false);
                    if (!stack.m_41619_()) {
                        Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), stack);
                    }
                }
            }
            // super runs after the spill, while the block entity can still be looked up at pos.
            super.m_6810_(state, level, pos, newState, moved);
        }
    }
}
