// Stand-in for Forge FluidStack: members this mod calls, plain behaviour.
package net.minecraftforge.fluids;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** An amount (mB) of one fluid, with an optional tag; saved as {FluidName, Amount, Tag}. */
public class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.f_76191_, 0);

    private final Fluid fluid;
    private int amount;
    private CompoundTag tag;

    /**
     * A null or unregistered fluid is accepted here, where Forge's constructor throws
     * IllegalArgumentException.
     */
    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public FluidStack(FluidStack stack, int amount) {
        this(stack.getFluid(), amount);
        if (stack.tag != null) tag = stack.tag.m_6426_();
    }

    public static FluidStack loadFluidStackFromNBT(CompoundTag nbt) {
        if (nbt == null || !nbt.m_128441_("FluidName")) return EMPTY;
        Fluid fluid = BuiltInRegistries.f_257020_.m_7745_(new ResourceLocation(nbt.m_128461_("FluidName")));
        if (fluid == null || fluid == Fluids.f_76191_) return EMPTY;
        FluidStack stack = new FluidStack(fluid, nbt.m_128451_("Amount"));
        if (nbt.m_128441_("Tag")) stack.tag = nbt.m_128469_("Tag");
        return stack;
    }

    public CompoundTag writeToNBT(CompoundTag nbt) {
        nbt.m_128359_("FluidName", BuiltInRegistries.f_257020_.m_7981_(getFluid()).toString());
        nbt.m_128405_("Amount", amount);
        if (tag != null) nbt.m_128365_("Tag", tag);
        return nbt;
    }

    public Fluid getFluid() {
        return amount <= 0 || fluid == null ? Fluids.f_76191_ : fluid;
    }

    public boolean isEmpty() {
        return amount <= 0 || fluid == null || fluid == Fluids.f_76191_;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(int amount) {
        if (this == EMPTY) throw new IllegalStateException("Can't modify the empty stack.");
        this.amount = amount;
    }

    public void grow(int amount) {
        setAmount(this.amount + amount);
    }

    public void shrink(int amount) {
        setAmount(this.amount - amount);
    }

    public boolean hasTag() {
        return tag != null;
    }

    public Component getDisplayName() {
        return Component.m_237115_(getTranslationKey());
    }

    public String getTranslationKey() {
        // Only ForgeFlowingFluid asks its FluidType; any other fluid gets
        // block.<namespace>.<path>, whereas Forge asks every fluid's FluidType for the key.
        if (getFluid() instanceof ForgeFlowingFluid forge) return forge.getFluidType().getDescriptionId();
        ResourceLocation id = BuiltInRegistries.f_257020_.m_7981_(getFluid());
        return "block." + id.m_135827_() + "." + id.m_135815_();
    }

    public FluidStack copy() {
        return new FluidStack(this, getAmount());
    }

    public boolean isFluidEqual(FluidStack other) {
        return getFluid() == other.getFluid() && java.util.Objects.equals(tag, other.tag);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FluidStack other && isFluidEqual(other);
    }

    @Override
    public int hashCode() {
        // Only the fluid is hashed; Forge also mixes in the tag's hash.
        return getFluid().hashCode();
    }

    @Override
    public String toString() {
        return getAmount() + "mB " + BuiltInRegistries.f_257020_.m_7981_(getFluid());
    }
}
