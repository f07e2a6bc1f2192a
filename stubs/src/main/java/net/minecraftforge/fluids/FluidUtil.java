// Stand-in for Forge FluidUtil: members this mod calls, plain behaviour.
package net.minecraftforge.fluids;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.items.ItemHandlerHelper;

public class FluidUtil {
    private FluidUtil() {}

    /** Fills the held container from, or empties it into, the handler at the position. */
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, Level level, BlockPos pos, Direction side) {
        return getFluidHandler(level, pos, side).map(handler -> interactWithFluidHandler(player, hand, handler)).orElse(false);
    }

    /**
     * Unlike Forge, creative players still lose the container, and the result is handed out
     * directly rather than stowed through the player's item handler; Forge also plays fill and
     * empty sounds.
     */
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, IFluidHandler handler) {
        ItemStack held = player.m_21120_(hand);
        if (held.m_41619_()) return false;
        FluidActionResult result = tryFillContainer(held, handler, Integer.MAX_VALUE, true);
        if (!result.isSuccess()) result = tryEmptyContainer(held, handler, Integer.MAX_VALUE, true);
        if (!result.isSuccess()) return false;
        if (held.m_41613_() == 1) {
            player.m_21008_(hand, result.getResult());
        } else {
            held.m_41774_(1);
            ItemHandlerHelper.giveItemToPlayer(player, result.getResult());
        }
        return true;
    }

    /**
     * No player is taken, so no fill sound plays, unlike Forge, which plays one when a player is
     * given.
     */
    public static FluidActionResult tryFillContainer(ItemStack container, IFluidHandler source, int maxAmount, boolean doFill) {
        ItemStack single = ItemHandlerHelper.copyStackWithSize(container, 1);
        return getFluidHandler(single).map(target -> {
            FluidStack moved = tryFluidTransfer(target, source, maxAmount, doFill);
            return moved.isEmpty() ? FluidActionResult.FAILURE : new FluidActionResult(target.getContainer());
        }).orElse(FluidActionResult.FAILURE);
    }

    public static FluidActionResult tryEmptyContainer(ItemStack container, IFluidHandler target, int maxAmount, boolean doDrain) {
        ItemStack single = ItemHandlerHelper.copyStackWithSize(container, 1);
        return getFluidHandler(single).map(source -> {
            FluidStack moved = tryFluidTransfer(target, source, maxAmount, doDrain);
            return moved.isEmpty() ? FluidActionResult.FAILURE : new FluidActionResult(source.getContainer());
        }).orElse(FluidActionResult.FAILURE);
    }

    /** Moves up to maxAmount from source to destination; returns what moved (or would move). */
    public static FluidStack tryFluidTransfer(IFluidHandler destination, IFluidHandler source, int maxAmount, boolean doTransfer) {
        FluidStack drainable = source.drain(maxAmount, IFluidHandler.FluidAction.SIMULATE);
        if (drainable.isEmpty()) return FluidStack.EMPTY;
        int fillable = destination.fill(drainable, IFluidHandler.FluidAction.SIMULATE);
        if (fillable <= 0) return FluidStack.EMPTY;
        FluidStack drained = source.drain(new FluidStack(drainable, fillable), IFluidHandler.FluidAction.SIMULATE);
        if (drained.isEmpty() || !doTransfer) return drained;
        drained = source.drain(new FluidStack(drainable, fillable), IFluidHandler.FluidAction.EXECUTE);
        int filled = destination.fill(drained, IFluidHandler.FluidAction.EXECUTE);
        return new FluidStack(drained, filled);
    }

    public static LazyOptional<IFluidHandlerItem> getFluidHandler(ItemStack stack) {
        return stack.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM);
    }

    public static LazyOptional<IFluidHandler> getFluidHandler(Level level, BlockPos pos, Direction side) {
        BlockEntity entity = level.m_7702_(pos);
        return entity == null ? LazyOptional.empty() : entity.getCapability(ForgeCapabilities.FLUID_HANDLER, side);
    }

    /** Takes the fluid source block at the position into the container (1000 mB), leaving air. */
    public static FluidActionResult tryPickUpFluid(ItemStack empty, Player player, Level level, BlockPos pos, Direction side) {
        // Forge goes through the block's own pickup handling (IFluidBlock or BucketPickup), which
        // for a waterlogged block removes only the water; here any source fluid is taken and the
        // block is always replaced by air.
        FluidState state = level.m_6425_(pos);
        if (empty.m_41619_() || !state.m_76170_()) return FluidActionResult.FAILURE;
        FluidStack source = new FluidStack(state.m_76152_(), 1000);
        ItemStack single = ItemHandlerHelper.copyStackWithSize(empty, 1);
        return getFluidHandler(single).map(handler -> {
            if (handler.fill(source, IFluidHandler.FluidAction.SIMULATE) != source.getAmount()) return FluidActionResult.FAILURE;
            handler.fill(source, IFluidHandler.FluidAction.EXECUTE);
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 11);
            return new FluidActionResult(handler.getContainer());
        }).orElse(FluidActionResult.FAILURE);
    }

    /** Places the resource (a source block's worth) from the container at the position, if it is replaceable. */
    public static FluidActionResult tryPlaceFluid(Player player, Level level, InteractionHand hand, BlockPos pos, ItemStack container, FluidStack resource) {
        ItemStack single = ItemHandlerHelper.copyStackWithSize(container, 1);
        return getFluidHandler(single).map(handler -> {
            FluidStack drainable = handler.drain(resource, IFluidHandler.FluidAction.SIMULATE);
            if (drainable.isEmpty() || drainable.getAmount() < resource.getAmount()) return FluidActionResult.FAILURE;
            BlockState target = level.m_8055_(pos);
            if (!target.m_60795_() && !target.m_247087_()) return FluidActionResult.FAILURE;
            // Unlike Forge, there is no vaporising on placement, such as water in the Nether, and
            // no waterlogging or empty sound.
            level.m_7731_(pos, resource.getFluid().m_76145_().m_76188_(), 11);
            handler.drain(resource, IFluidHandler.FluidAction.EXECUTE);
            return new FluidActionResult(handler.getContainer());
        }).orElse(FluidActionResult.FAILURE);
    }
}
