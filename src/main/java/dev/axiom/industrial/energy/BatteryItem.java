/*
 * Block item for the battery that stacks to 1. Its tooltip shows the energy stored in the stack's
 * BlockEntityTag, which BatteryBlock writes on drop, plus two fixed hint lines.
 */
package dev.axiom.industrial.energy;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class BatteryItem extends BlockItem {
    public BatteryItem(Block block) { super(block, new Item.Properties().m_41487_(1)); }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        super.m_7373_(stack, level, lines, flag);
        CompoundTag tag = stack.m_41737_("BlockEntityTag");
        // A stack without BlockEntityTag shows 0. Stored values are clamped to 0..CAPACITY as on
        // load.
        int energy = tag == null ? 0 : Mth.m_14045_(tag.m_128451_("Energy"), 0, BatteryEntity.CAPACITY);
        // Locale.ROOT gives comma grouping, so 1234567 shows as "1,234,567 / 2 000 000 FE".
        lines.add(Component.m_237113_(String.format(Locale.ROOT, "%,d / 2 000 000 FE", energy)).m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237113_("ПКМ: режим и резерв. Кабель — с любой стороны.").m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237113_("Сохраняет заряд при демонтаже.").m_130940_(ChatFormatting.GRAY));
    }
}
