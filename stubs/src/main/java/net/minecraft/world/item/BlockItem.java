// Stand-in for Minecraft BlockItem: members this mod calls, plain behaviour.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        f_41373_.put(block, this);
    }

    public Block m_40614_() { return block; }

    @Override public InteractionResult m_6225_(UseOnContext context) { return m_40576_(new BlockPlaceContext(context)); }

    public InteractionResult m_40576_(BlockPlaceContext context) {
        if (!context.m_7059_()) return InteractionResult.FAIL;
        BlockState state = block.m_5573_(context);
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        // Only survival is checked; Minecraft also refuses spots blocked by entities.
        if (state == null || !state.m_60710_(level, pos)) return InteractionResult.FAIL;
        BlockState replaced = level.m_8055_(pos);
        if (!level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;
        Player player = context.m_43723_();
        // Forge: a server-side placement is announced and undone when a listener cancels it.
        if (!level.f_46443_ && MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(BlockSnapshot.create(level.m_46472_(), level, pos, 11),
                level.m_8055_(pos.m_121945_(context.m_43719_().m_122424_())), player))) {
            level.m_7731_(pos, replaced, 11);
            return InteractionResult.FAIL;
        }
        ItemStack stack = context.m_43722_();
        // Unlike Minecraft, no BlockStateTag is applied and no place sound plays.
        BlockState placed = level.m_8055_(pos);
        if (placed.m_60713_(block)) {
            applyBlockEntityTag(level, pos, stack);
            block.m_6402_(level, pos, placed, player, stack);
        }
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    private static void applyBlockEntityTag(Level level, BlockPos pos, ItemStack stack) {
        CompoundTag tag = stack.m_41737_("BlockEntityTag");
        // Minecraft skips operator-only block entities here for players without that right; this
        // stub doesn't.
        BlockEntity entity = tag == null ? null : level.m_7702_(pos);
        if (entity == null) return;
        CompoundTag data = entity.m_187482_();
        data.m_128391_(tag);
        entity.m_142466_(data);
        entity.m_6596_();
    }

    @Override public String m_5524_() { return block.m_7705_(); }
}
