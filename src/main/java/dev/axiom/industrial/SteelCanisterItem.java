/*
 * Fluid container item holding up to 4000 mB in a stack-bound tank that accepts water, lava and
 * fluids known to IndustrialFluids or EngineeringFluids. Use on an enabled engineering machine
 * trades with its manual port on a copy of the held stack; other fluid blocks get Forge's generic
 * exchange. Use in the air picks up a source or pours exactly 1000 mB of water or lava. Bar and
 * tooltip read the tank through contents.
 */
package dev.axiom.industrial;

import dev.axiom.industrial.engineering.EngineeringFluids;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.fluids.FluidActionResult;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.fluids.capability.templates.FluidHandlerItemStack;

/** Single-stack fluid canister for water, lava and mod fluids; exchanges with sources, tanks and machine ports. */
public final class SteelCanisterItem extends Item {
    public static final int CAPACITY = 4000;

    public SteelCanisterItem() {
        super(new Properties().m_41487_(1).m_41486_());
    }

    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, CompoundTag tag) {
        return new FluidHandlerItemStack(stack, CAPACITY) {
            // Filling and the validity check share this predicate.
            @Override public boolean canFillFluidType(FluidStack fluid) {
                return fluid.getFluid().m_6212_(Fluids.f_76193_) || fluid.getFluid().m_6212_(Fluids.f_76195_)
                        || IndustrialFluids.id(fluid.getFluid()) != null || EngineeringFluids.id(fluid.getFluid()) != null;
            }

            @Override public boolean isFluidValid(int tank, FluidStack stack) { return canFillFluidType(stack); }
        };
    }

    private static FluidStack contents(ItemStack stack) {
        // A stack without a fluid handler reads as empty.
        return FluidUtil.getFluidHandler(stack).map(handler -> handler.getFluidInTank(0)).orElse(FluidStack.EMPTY);
    }

    @Override public net.minecraft.world.InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        // Routes the early hook into the block-use handler so the canister acts before the clicked
        // block's own use.
        return m_6225_(context);
    }

    @Override public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        Level level = context.m_43725_();
        if (player == null || !level.m_7966_(player, context.m_8083_())) return InteractionResult.PASS;
        if (!FluidUtil.getFluidHandler(level, context.m_8083_(), context.m_43719_()).isPresent()) return InteractionResult.PASS;
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (level.m_7702_(context.m_8083_()) instanceof MachineEntity machine && machine.engineering.enabled()) {
            IFluidHandler port = machine.engineering.manualPort(context.m_43719_());
            ItemStack held = player.m_21120_(context.m_43724_());
            // Changes are made on a copy and placed in the hand only after a successful exchange,
            // so a failed attempt leaves the hand unchanged.
            ItemStack working = held.m_41777_();
            IFluidHandlerItem can = FluidUtil.getFluidHandler(working).orElse(null);
            if (can == null) return InteractionResult.FAIL;
            FluidStack held_fluid = can.getFluidInTank(0);
            // A filled can empties into the port unless in the Shift state the tooltip names; an
            // empty can always drains.
            if (!held_fluid.isEmpty() && !player.m_6144_()) {
                int moved = port.fill(held_fluid, IFluidHandler.FluidAction.SIMULATE);
                if (moved <= 0) return InteractionResult.FAIL;
                FluidStack request = held_fluid.copy(); request.setAmount(moved);
                int filled = port.fill(request, IFluidHandler.FluidAction.EXECUTE);
                can.drain(filled, IFluidHandler.FluidAction.EXECUTE);
            } else {
                // Asks for the full capacity, then trims to what the can accepts: a port with 5000
                // mB and a can holding 3000 of the same fluid yields 1000; a different fluid makes
                // the simulated fill 0 and the use fails.
                FluidStack request = port.drain(CAPACITY, IFluidHandler.FluidAction.SIMULATE);
                int filled = can.fill(request, IFluidHandler.FluidAction.SIMULATE);
                if (filled <= 0) return InteractionResult.FAIL;
                request.setAmount(filled);
                FluidStack moved = port.drain(request, IFluidHandler.FluidAction.EXECUTE);
                can.fill(moved, IFluidHandler.FluidAction.EXECUTE);
            }
            player.m_21008_(context.m_43724_(), can.getContainer());
            return InteractionResult.CONSUME;
        }
        return FluidUtil.interactWithFluidHandler(player, context.m_43724_(), level,
                context.m_8083_(), context.m_43719_()) ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // In the Shift state fluids are ignored by the ray; otherwise only sources count.
        BlockHitResult hit = m_41435_(level, player, player.m_6144_()
                ? ClipContext.Fluid.NONE : ClipContext.Fluid.SOURCE_ONLY);
        if (hit.m_6662_() != HitResult.Type.BLOCK) return InteractionResultHolder.m_19098_(held);
        BlockPos source = hit.m_82425_();
        BlockPos target = source.m_121945_(hit.m_82434_());
        // Permission checks cover the hit block and the neighbour that would receive poured fluid.
        if (!level.m_7966_(player, source) || !player.m_36204_(target, hit.m_82434_(), held)) {
            return InteractionResultHolder.m_19100_(held);
        }
        if (level.f_46443_) return InteractionResultHolder.m_19090_(held);
        FluidActionResult result = FluidActionResult.FAILURE;
        if (!player.m_6144_()) {
            result = FluidUtil.tryPickUpFluid(held, player, level, source, hit.m_82434_());
        }
        if (!result.isSuccess()) {
            // Pouring is tried only in the Shift state or when the hit block holds no fluid, so a
            // failed pickup from a source never pours onto it.
            if (player.m_6144_() || level.m_6425_(source).m_76178_()) {
                FluidStack fluid = contents(held);
                // A can with 2500 mB of water pours one 1000 mB source, leaving 1500.
                if (fluid.getAmount() >= 1000 && (fluid.getFluid().m_6212_(Fluids.f_76193_) || fluid.getFluid().m_6212_(Fluids.f_76195_))) {
                    fluid = fluid.copy(); fluid.setAmount(1000);
                    result = FluidUtil.tryPlaceFluid(player, level, hand, target, held, fluid);
                }
            }
        }
        if (!result.isSuccess()) return InteractionResultHolder.m_19100_(held);
        ItemStack updated = result.getResult();
        player.m_21008_(hand, updated);
        return InteractionResultHolder.m_19096_(updated);
    }

    @Override public boolean m_142522_(ItemStack stack) { return !contents(stack).isEmpty(); }
    /**
     * 2000 of 4000 mB gives 6.5, rounded to 7.
     */
    @Override public int m_142158_(ItemStack stack) { return Math.round(13f * contents(stack).getAmount() / CAPACITY); }
    @Override public int m_142159_(ItemStack stack) {
        return contents(stack).getFluid().m_6212_(Fluids.f_76195_) ? 0xFF842B : 0x38C9E5;
    }

    /**
     * The usage lines are literals rather than translation keys.
     */
    @Override public void m_7373_(ItemStack stack, Level level, List<Component> text, TooltipFlag flag) {
        FluidStack fluid = contents(stack);
        String name = fluid.isEmpty() ? "Пусто" : fluid.getDisplayName().getString();
        text.add(Component.m_237113_(name + " · " + fluid.getAmount() + " / " + CAPACITY + " mB"));
        text.add(Component.m_237113_("ПКМ по источнику или резервуару: перелить жидкость."));
        text.add(Component.m_237113_("Shift + ПКМ по порту: забрать остаток. В мир выливаются только вода и лава."));
    }
}
