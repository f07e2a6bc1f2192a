// Stand-in for Minecraft net.minecraft.client.resources.model.ModelBakery: members this mod calls, plain behaviour.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public class ModelBakery {
    public static final ModelResourceLocation f_119230_ =
        new ModelResourceLocation(new ResourceLocation("minecraft", "builtin/missing"), "missing");
}
