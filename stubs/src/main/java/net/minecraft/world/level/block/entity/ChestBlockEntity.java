// Stand-in for Minecraft ChestBlockEntity: members this mod calls, plain behaviour.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.wrapper.InvWrapper;

public class ChestBlockEntity extends RandomizableContainerBlockEntity implements MenuProvider {
    private NonNullList<ItemStack> items = NonNullList.m_122780_(27, ItemStack.f_41583_);
    private LazyOptional<IItemHandler> itemHandler = LazyOptional.of(() -> new InvWrapper(this));

    public ChestBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.f_58918_, pos, state); }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        items = NonNullList.m_122780_(m_6643_(), ItemStack.f_41583_);
        if (!m_59631_(tag)) ContainerHelper.m_18980_(tag, items);
    }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (!m_59634_(tag)) ContainerHelper.m_18973_(tag, items);
    }

    @Override public int m_6643_() { return 27; }

    @Override public boolean m_7983_() {
        for (ItemStack stack : items) if (!stack.m_41619_()) return false;
        return true;
    }

    /**
     * Slot access here never fills the chest from its loot table first, while the game's getter,
     * setter and remover do, so hoppers and item handlers see an unfilled loot chest here and only
     * opening the menu fills it.
     */
    @Override public ItemStack m_8020_(int slot) { return items.get(slot); }

    @Override public ItemStack m_7407_(int slot, int amount) {
        ItemStack taken = ContainerHelper.m_18969_(items, slot, amount);
        if (!taken.m_41619_()) m_6596_();
        return taken;
    }

    @Override public ItemStack m_8016_(int slot) { return ContainerHelper.m_18966_(items, slot); }

    @Override public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
        if (stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }

    /**
     * Only removal is checked here, while the game also closes the menu once the player is more
     * than 8 blocks away.
     */
    @Override public boolean m_6542_(Player player) { return !m_58901_(); }

    @Override public void m_6211_() { items.clear(); }

    /**
     * This always gives the plain chest title, while the game shows a custom name when one is set
     * and a large-chest title for double chests.
     */
    @Override public Component m_5446_() { return Component.m_237115_("container.chest"); }

    /** The chest's menu (both halves of a double chest); each half first fills from its loot table. */
    @Override public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        ChestBlockEntity other = otherHalf();
        m_59640_(player);
        if (other != null) other.m_59640_(player);
        return new ChestMenu(id, inventory, other == null ? this : doubleChest());
    }

    @Override public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        if (capability == ForgeCapabilities.ITEM_HANDLER && !m_58901_()) {
            Container combined = doubleChest();
            return combined == null ? itemHandler.cast() : LazyOptional.of(() -> new InvWrapper(combined)).cast();
        }
        return super.getCapability(capability, side);
    }

    /** Both halves of a double chest as one container, right half first; null for a single chest. */
    private Container doubleChest() {
        ChestBlockEntity otherChest = otherHalf();
        if (otherChest == null) return null;
        return m_58900_().m_61143_(ChestBlock.f_51479_) == ChestType.RIGHT ? new CompoundContainer(this, otherChest) : new CompoundContainer(otherChest, this);
    }

    /** The other half of a double chest; null for a single chest. */
    private ChestBlockEntity otherHalf() {
        BlockState state = m_58900_();
        if (f_58857_ == null || !state.m_61138_(ChestBlock.f_51479_)) return null;
        ChestType type = state.m_61143_(ChestBlock.f_51479_);
        if (type == ChestType.SINGLE) return null;
        BlockPos otherPos = f_58858_.m_121945_(ChestBlock.m_51584_(state));
        BlockState other = f_58857_.m_8055_(otherPos);
        if (!other.m_60713_(state.m_60734_()) || other.m_61143_(ChestBlock.f_51479_) != (type == ChestType.LEFT ? ChestType.RIGHT : ChestType.LEFT)
                || other.m_61143_(ChestBlock.f_51478_) != state.m_61143_(ChestBlock.f_51478_)
                || !(f_58857_.m_7702_(otherPos) instanceof ChestBlockEntity otherChest)) return null;
        return otherChest;
    }

    @Override public void invalidateCaps() {
        super.invalidateCaps();
        itemHandler.invalidate();
    }

    @Override public void reviveCaps() {
        super.reviveCaps();
        itemHandler = LazyOptional.of(() -> new InvWrapper(this));
    }
}
