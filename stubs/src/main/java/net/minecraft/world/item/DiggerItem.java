// Stand-in for Minecraft DiggerItem: members this mod calls, plain behaviour.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class DiggerItem extends TieredItem {
    private final TagKey<Block> blocks;
    private final float speed;

    /**
     * Damage and speed are unused here; Minecraft makes attack modifiers from them.
     */
    public DiggerItem(float attackDamage, float attackSpeed, Tier tier, TagKey<Block> blocks, Properties properties) {
        super(tier, properties);
        this.blocks = blocks;
        this.speed = tier.m_6624_();
    }

    @Override public float m_8102_(ItemStack stack, BlockState state) { return state.m_204336_(blocks) ? speed : 1.0F; }

    /** Mining a block that is not instantly broken wears the tool by one. */
    @Override public boolean m_6813_(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity entity) {
        // The break callback is empty, whereas Minecraft broadcasts a break event.
        if (!level.f_46443_ && state.m_60800_(level, pos) != 0.0F) stack.m_41622_(1, entity, e -> {});
        return true;
    }

    @Override public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        int level = m_43314_().m_6604_();
        if (level < 3 && state.m_204336_(BlockTags.f_144284_)) return false;
        if (level < 2 && state.m_204336_(BlockTags.f_144285_)) return false;
        if (level < 1 && state.m_204336_(BlockTags.f_144286_)) return false;
        return state.m_204336_(blocks);
    }
}
