/*
 * Defines the battery block: it creates a BatteryEntity, ticks it only when level.f_46443_ is
 * false, and opens the battery menu on right-click. A CHARGE block-state property from 0 to 4
 * carries the fill level, and BatteryEntity.tick writes it. When the block drops, the entity's
 * energy, mode and reserve go onto the dropped item's BlockEntityTag, so the item can carry them.
 */
package dev.axiom.industrial.energy;

import dev.axiom.industrial.BlockModelShapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

public final class BatteryBlock extends BaseEntityBlock {
    /**
     * Fill level from 0 to 4. Only BatteryEntity.tick changes it, so the block model can reflect
     * the stored energy.
     */
    public static final IntegerProperty CHARGE = IntegerProperty.m_61631_("charge", 0, 4);

    public BatteryBlock(BlockBehaviour.Properties properties) {
        super(properties.m_60955_());
        // A freshly placed battery starts with CHARGE at 0 until the first tick computes the real
        // level.
        m_49959_(f_49792_.m_61090_().m_61124_(CHARGE, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(CHARGE);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same shape is returned for every state, position and context, so charge changes
        // never alter the outline.
        return BlockModelShapes.get("energy_battery_0", Direction.NORTH);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new BatteryEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level,
            BlockState state,
            BlockEntityType<T> type) {
        // On the side where level.f_46443_ is true, no ticker is returned, so BatteryEntity.tick
        // runs only on the other side. m_152132_ attaches the ticker only when the requested type
        // matches the registered battery type.
        return level.f_46443_ ? null : m_152132_(
                type,
                BatteryRegistry.BATTERY.get(),
                (blockLevel, blockPos, blockState, entity) -> BatteryEntity.tick(
                        blockLevel,
                        blockPos,
                        blockState,
                        entity));
    }

    @Override
    public InteractionResult m_6227_(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit) {
        if (!level.f_46443_ && level.m_7702_(pos) instanceof BatteryEntity battery) {
            // Passing pos writes the position into the opening buffer, which the BatteryMenu
            // buffer constructor reads back to find this entity.
            NetworkHooks.openScreen((ServerPlayer) player, battery, pos);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        List<ItemStack> drops = super.m_49635_(state, builder);
        // The block entity comes from the loot context. Each drop that is this block's item gets
        // portableTag() under BlockEntityTag, so the charge, mode and reserve travel with the
        // item. Drops of other items are left untouched.
        if (builder.m_287159_(LootContextParams.f_81462_) instanceof BatteryEntity battery) {
            for (ItemStack stack : drops) {
                if (stack.m_150930_(m_5456_())) {
                    stack.m_41700_("BlockEntityTag", battery.portableTag());
                }
            }
        }
        return drops;
    }
}
