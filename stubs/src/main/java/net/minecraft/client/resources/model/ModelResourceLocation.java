// Stand-in for Minecraft net.minecraft.client.resources.model.ModelResourceLocation: members this mod calls, plain behaviour.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/** A model id plus its variant ("inventory", or a block state's property string). */
public class ModelResourceLocation extends ResourceLocation {
    private final String variant;

    public ModelResourceLocation(ResourceLocation location, String variant) {
        super(location.m_135827_(), location.m_135815_());
        // The variant is kept as given; Minecraft lower-cases it.
        this.variant = variant;
    }

    public String m_119448_() {
        return variant;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModelResourceLocation other && super.equals(other) && variant.equals(other.variant);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + variant.hashCode();
    }

    @Override
    public String toString() {
        return super.toString() + "#" + variant;
    }
}
