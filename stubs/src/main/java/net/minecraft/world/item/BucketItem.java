// Stand-in for Minecraft BucketItem: members this mod calls, plain behaviour.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.fluids.capability.wrappers.FluidBucketWrapper;

/**
 * Using a bucket moves no fluid here, unlike Minecraft.
 */
public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
    }

    /** Forge: the fluid this bucket holds (EMPTY for the empty bucket). */
    public Fluid getFluid() { return content; }

    @Override public ICapabilityProvider initCapabilities(ItemStack stack, CompoundTag tag) { return new FluidBucketWrapper(stack); }
}
