// Stand-in for Minecraft HopperBlockEntity: members this mod calls, plain behaviour.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

public class HopperBlockEntity extends RandomizableContainerBlockEntity {
    private NonNullList<ItemStack> items = NonNullList.m_122780_(5, ItemStack.f_41583_);
    private int cooldownTime = -1;

    public HopperBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.f_58933_, pos, state); }

    /** Every 8 ticks moves one item into the handler it faces, then takes one from the handler above. */
    public static void m_155573_(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        if (--hopper.cooldownTime > 0) return;
        hopper.cooldownTime = 0;
        Direction facing = state.m_61143_(HopperBlock.f_54021_);
        boolean moved = hopper.push(level, pos, facing);
        moved |= hopper.pull(level, pos);
        if (moved) {
            hopper.cooldownTime = 8;
            hopper.m_6596_();
        }
    }

    /**
     * Only block entities are looked up here, while the game's hopper also feeds and drains entity
     * containers such as chest minecarts and block containers such as composters.
     */
    private static IItemHandler handler(Level level, BlockPos pos, Direction side) {
        BlockEntity entity = level.m_7702_(pos);
        return entity == null ? null : entity.getCapability(ForgeCapabilities.ITEM_HANDLER, side).orElse(null);
    }

    private boolean push(Level level, BlockPos pos, Direction facing) {
        IItemHandler target = handler(level, pos.m_121945_(facing), facing.m_122424_());
        if (target == null) return false;
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (stack.m_41619_()) continue;
            ItemStack rest = ItemHandlerHelper.insertItem(target, ItemHandlerHelper.copyStackWithSize(stack, 1), false);
            if (rest.m_41619_()) {
                stack.m_41774_(1);
                return true;
            }
        }
        return false;
    }

    private boolean pull(Level level, BlockPos pos) {
        // Item entities lying above are never picked up here, while the game's hopper also
        // collects dropped items in the space above it.
        IItemHandler source = handler(level, pos.m_7494_(), Direction.DOWN);
        if (source == null) return false;
        for (int slot = 0; slot < source.getSlots(); slot++) {
            ItemStack simulated = source.extractItem(slot, 1, true);
            if (simulated.m_41619_()) continue;
            for (int own = 0; own < items.size(); own++) {
                ItemStack here = items.get(own);
                if (here.m_41619_() || ItemHandlerHelper.canItemStacksStack(here, simulated) && here.m_41613_() < here.m_41741_()) {
                    ItemStack taken = source.extractItem(slot, 1, false);
                    if (here.m_41619_()) items.set(own, taken);
                    else here.m_41769_(1);
                    return true;
                }
            }
        }
        return false;
    }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        items = NonNullList.m_122780_(m_6643_(), ItemStack.f_41583_);
        if (!m_59631_(tag)) ContainerHelper.m_18980_(tag, items);
        cooldownTime = tag.m_128451_("TransferCooldown");
    }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (!m_59634_(tag)) ContainerHelper.m_18973_(tag, items);
        tag.m_128405_("TransferCooldown", cooldownTime);
    }

    @Override public int m_6643_() { return 5; }

    @Override public boolean m_7983_() {
        for (ItemStack stack : items) if (!stack.m_41619_()) return false;
        return true;
    }

    @Override public ItemStack m_8020_(int slot) { return items.get(slot); }

    @Override public ItemStack m_7407_(int slot, int amount) { return ContainerHelper.m_18969_(items, slot, amount); }

    @Override public ItemStack m_8016_(int slot) { return ContainerHelper.m_18966_(items, slot); }

    @Override public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
        if (stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
    }

    /**
     * As in the chest, there is no check of the 8-block distance that the game applies.
     */
    @Override public boolean m_6542_(Player player) { return !m_58901_(); }

    @Override public void m_6211_() { items.clear(); }
}
