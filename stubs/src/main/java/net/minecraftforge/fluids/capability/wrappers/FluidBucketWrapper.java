// Stand-in for Forge FluidBucketWrapper: members this mod calls, plain behaviour.
package net.minecraftforge.fluids.capability.wrappers;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;

/** A vanilla bucket as a 1000 mB fluid container: filling swaps in the filled bucket, draining gives the empty one. */
public class FluidBucketWrapper implements IFluidHandlerItem, ICapabilityProvider {
    private final LazyOptional<IFluidHandlerItem> holder = LazyOptional.of(() -> this);
    protected ItemStack container;

    public FluidBucketWrapper(ItemStack container) {
        this.container = container;
    }

    @Override
    public ItemStack getContainer() {
        return container;
    }

    public FluidStack getFluid() {
        // A milk bucket is not a BucketItem and reads as empty here, while Forge reports it as its
        // milk fluid when that fluid is enabled.
        Fluid fluid = container.m_41720_() instanceof BucketItem bucket ? bucket.getFluid() : Fluids.f_76191_;
        return fluid == Fluids.f_76191_ ? FluidStack.EMPTY : new FluidStack(fluid, 1000);
    }

    protected void setFluid(FluidStack fluid) {
        if (fluid.isEmpty()) {
            container = new ItemStack(Items.f_42446_);
        } else if (fluid.getFluid() == Fluids.f_76193_) {
            container = new ItemStack(Items.f_42447_);
        } else {
            // Finds the filled bucket by registry name, which is the fluid's id with "_bucket"
            // added in the same namespace; Forge asks the fluid for its own bucket item, so a
            // bucket registered under another name is not found by this stub.
            ResourceLocation id = BuiltInRegistries.f_257020_.m_7981_(fluid.getFluid());
            container = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id.m_135827_(), id.m_135815_() + "_bucket")));
        }
    }

    private boolean canHold(Fluid fluid) {
        if (fluid == Fluids.f_76193_) return true;
        ResourceLocation id = BuiltInRegistries.f_257020_.m_7981_(fluid);
        return BuiltInRegistries.f_257033_.m_7804_(new ResourceLocation(id.m_135827_(), id.m_135815_() + "_bucket"));
    }

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        return getFluid();
    }

    @Override
    public int getTankCapacity(int tank) {
        return 1000;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return true;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        // Besides the checks Forge makes, the held item must be the plain empty bucket; Forge only
        // needs getFluid to read as empty.
        if (container.m_41613_() != 1 || resource.getAmount() < 1000 || !getFluid().isEmpty()
                || container.m_41720_() != Items.f_42446_ || !canHold(resource.getFluid())) return 0;
        if (action.execute()) setFluid(resource);
        return 1000;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !resource.isFluidEqual(getFluid())) return FluidStack.EMPTY;
        return drain(resource.getAmount(), action);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        if (container.m_41613_() != 1 || maxDrain < 1000) return FluidStack.EMPTY;
        FluidStack contained = getFluid();
        if (!contained.isEmpty() && action.execute()) setFluid(FluidStack.EMPTY);
        return contained;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        return cap == ForgeCapabilities.FLUID_HANDLER_ITEM ? holder.cast() : LazyOptional.empty();
    }
}
