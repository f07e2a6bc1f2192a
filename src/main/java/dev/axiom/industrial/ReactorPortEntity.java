/*
 * Block entity for a reactor shell port that forwards item, energy and fluid capability calls to a
 * controller recorded by bindController. tryFindController serves that record from cache for 20
 * ticks after it was stamped, then rechecks it with validateStructure and restamps. Any failed
 * check clears the record, and only bindController sets it again. Each proxy resolves the
 * controller on every call, so capabilities already handed out keep answering but fall back to
 * zero or empty results once the link is gone.
 */
package dev.axiom.industrial;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

/** Reactor shell port that proxies items, energy and coolant to its bound controller. */
public final class ReactorPortEntity extends BlockEntity {
    /**
     * Ticks during which a cached controller is trusted without validateStructure: a link stamped
     * at tick 100 is served from cache through tick 119 and rechecked at 120.
     */
    private static final int LINK_TTL = 20;
    private BlockPos cachedController;
    /**
     * Long.MIN_VALUE means never stamped and sends the next lookup down the revalidation path.
     */
    private long lastSearchTick = Long.MIN_VALUE;

    /**
     * A slot outside the controller handler's current range yields empty stacks, a zero limit or
     * false, and insertItem hands the offered stack back, meaning nothing was inserted.
     */
    private final IItemHandler itemProxy = new IItemHandler() {
        @Override public int getSlots() { IItemHandler t = items(); return t == null ? 0 : t.getSlots(); }
        @Override public ItemStack getStackInSlot(int slot) { IItemHandler t = items(); return validSlot(t, slot) ? t.getStackInSlot(slot).m_41777_() : ItemStack.f_41583_; }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { IItemHandler t = items(); return validSlot(t, slot) ? t.insertItem(slot, stack, simulate) : stack; }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { IItemHandler t = items(); return validSlot(t, slot) ? t.extractItem(slot, amount, simulate) : ItemStack.f_41583_; }
        @Override public int getSlotLimit(int slot) { IItemHandler t = items(); return validSlot(t, slot) ? t.getSlotLimit(slot) : 0; }
        @Override public boolean isItemValid(int slot, ItemStack stack) { IItemHandler t = items(); return validSlot(t, slot) && t.isItemValid(slot, stack); }
    };
    private final IEnergyStorage energyProxy = new IEnergyStorage() {
        // Negative amounts are clamped to zero before forwarding.
        @Override public int receiveEnergy(int maximum, boolean simulate) { IEnergyStorage t = energy(); return t == null ? 0 : t.receiveEnergy(Math.max(0, maximum), simulate); }
        @Override public int extractEnergy(int maximum, boolean simulate) { IEnergyStorage t = energy(); return t == null ? 0 : t.extractEnergy(Math.max(0, maximum), simulate); }
        @Override public int getEnergyStored() { IEnergyStorage t = energy(); return t == null ? 0 : t.getEnergyStored(); }
        @Override public int getMaxEnergyStored() { IEnergyStorage t = energy(); return t == null ? 0 : t.getMaxEnergyStored(); }
        @Override public boolean canExtract() { IEnergyStorage t = energy(); return t != null && t.canExtract(); }
        @Override public boolean canReceive() { IEnergyStorage t = energy(); return t != null && t.canReceive(); }
    };
    private final IFluidHandler fluidProxy = new IFluidHandler() {
        private IFluidHandler target() {
            MachineEntity m = tryFindController();
            // coolingAt receives this port's position, so the controller decides which coolant
            // handler this port reaches.
            return m == null ? null : m.coolingAt(f_58858_);
        }
        // Reports one tank whenever a handler is reachable, whatever that handler's own tank count
        // is.
        @Override public int getTanks() { return target() == null ? 0 : 1; }
        @Override public FluidStack getFluidInTank(int tank) { IFluidHandler h = target(); return h == null ? FluidStack.EMPTY : h.getFluidInTank(tank).copy(); }
        @Override public int getTankCapacity(int tank) { IFluidHandler h = target(); return h == null ? 0 : h.getTankCapacity(tank); }
        @Override public boolean isFluidValid(int tank, FluidStack s) { IFluidHandler h = target(); return h != null && h.isFluidValid(tank, s); }
        @Override public int fill(FluidStack r, IFluidHandler.FluidAction a) { IFluidHandler h = target(); return h == null ? 0 : h.fill(r, a); }
        @Override public FluidStack drain(FluidStack r, IFluidHandler.FluidAction a) { IFluidHandler h = target(); return h == null ? FluidStack.EMPTY : h.drain(r, a); }
        @Override public FluidStack drain(int m, IFluidHandler.FluidAction a) { IFluidHandler h = target(); return h == null ? FluidStack.EMPTY : h.drain(m, a); }
    };

    /**
     * getCapability hands out these same wrappers until reviveCaps replaces the invalidated ones.
     */
    private LazyOptional<IFluidHandler> fluidCapability = LazyOptional.of(() -> fluidProxy);
    private LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> itemProxy);
    private LazyOptional<IEnergyStorage> energyCapability = LazyOptional.of(() -> energyProxy);

    public ReactorPortEntity(BlockPos position, BlockState state) { super(Axiom.PORT.get(), position, state); }

    /** Returns the bound controller; once the cached link has expired its structure is validated again. */
    public MachineEntity tryFindController() {
        // A failed guard returns null, which every proxy treats as no controller.
        if (f_58857_ == null || m_58901_() || !f_58857_.m_46805_(f_58858_)
                || f_58857_.m_7702_(f_58858_) != this) return null;
        long now = f_58857_.m_46467_();
        // The window holds only while now lies in [lastSearchTick, lastSearchTick + 20); a clock
        // reading earlier than the stamp counts as expired.
        boolean active = lastSearchTick != Long.MIN_VALUE && now >= lastSearchTick
                && now - lastSearchTick < LINK_TTL;
        if (active) {
            // A cleared cache stays cleared here; no search is made.
            if (cachedController == null) return null;
            MachineEntity m = controllerAt(cachedController);
            // Inside the window only presence and the shell position are checked, not the whole
            // structure.
            if (m != null && liesOnShell(m)) return m;
            cachedController = null;
            return null;
        }
        // Restamped before checking, so after a failed revalidation the next 20 ticks return null
        // straight away.
        lastSearchTick = now;
        if (cachedController != null) {
            MachineEntity m = controllerAt(cachedController);
            if (m != null && liesOnShell(m) && m.validateStructure()) return m;
            cachedController = null;
        }
        return null;
    }

    public void bindController(BlockPos pos) {
        cachedController = pos.m_7949_();
        // With no level the stamp stays at Long.MIN_VALUE, so the first lookup revalidates.
        lastSearchTick = f_58857_ == null ? Long.MIN_VALUE : f_58857_.m_46467_();
    }

    private MachineEntity controllerAt(BlockPos position) {
        if (f_58857_ == null || !f_58857_.m_46805_(position)) return null;
        BlockEntity candidate = f_58857_.m_7702_(position);
        // Anything other than a MachineEntity passing all three follow-up checks, including
        // isReactor, counts as absent.
        return candidate instanceof MachineEntity machine && !machine.m_58901_()
                && machine.isReactor() && machine.m_58904_() == f_58857_ ? machine : null;
    }

    private boolean liesOnShell(MachineEntity controller) {
        // Without FACING the layout cannot be oriented, so the port is treated as off the shell.
        if (!controller.m_58900_().m_61138_(MachineBlock.FACING)) return false;
        Direction inward = controller.m_58900_().m_61143_(MachineBlock.FACING).m_122424_();
        Direction side = inward.m_122427_();
        BlockPos center = controller.m_58899_();
        // The offset from the controller is projected onto the side axis for layout x and the
        // inward axis for layout z, with y unchanged; ReactorStructure.at maps the same axes back
        // to world positions.
        int dx = f_58858_.m_123341_() - center.m_123341_();
        int dy = f_58858_.m_123342_() - center.m_123342_();
        int dz = f_58858_.m_123343_() - center.m_123343_();
        String expected = PlantLayouts.get("reactor_controller").at(
                dx * side.m_122429_() + dz * side.m_122431_(), dy,
                dx * inward.m_122429_() + dz * inward.m_122431_());
        // A null id means the block lies outside the layout; calling equals on the literals
        // tolerates it.
        return "reactor_port".equals(expected) || "coolant_manifold".equals(expected);
    }

    private IItemHandler items() {
        MachineEntity c = tryFindController(); return c == null ? null : c.getCapability(ForgeCapabilities.ITEM_HANDLER).resolve().orElse(null);
    }
    private IEnergyStorage energy() {
        MachineEntity c = tryFindController(); return c == null ? null : c.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
    }
    /**
     * Also rejects a null handler, so callers need no separate null test.
     */
    private static boolean validSlot(IItemHandler h, int slot) { return h != null && slot >= 0 && slot < h.getSlots(); }

    @Override public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        // Without a controller at query time the query falls through to the default capabilities.
        if ((capability == ForgeCapabilities.ITEM_HANDLER || capability == ForgeCapabilities.ENERGY
                || capability == ForgeCapabilities.FLUID_HANDLER) && tryFindController() != null) {
            if (capability == ForgeCapabilities.FLUID_HANDLER) return fluidCapability.cast();
            return capability == ForgeCapabilities.ITEM_HANDLER ? itemCapability.cast() : energyCapability.cast();
        }
        return super.getCapability(capability, side);
    }
    /**
     * A revived port answers as unbound until bindController runs again.
     */
    @Override public void invalidateCaps() { super.invalidateCaps(); itemCapability.invalidate(); fluidCapability.invalidate(); energyCapability.invalidate(); cachedController = null; lastSearchTick = Long.MIN_VALUE; }
    @Override public void reviveCaps() { super.reviveCaps(); itemCapability = LazyOptional.of(() -> itemProxy); fluidCapability = LazyOptional.of(() -> fluidProxy); energyCapability = LazyOptional.of(() -> energyProxy); cachedController = null; lastSearchTick = Long.MIN_VALUE; }
}
