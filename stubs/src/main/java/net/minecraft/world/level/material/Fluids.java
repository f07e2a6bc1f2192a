// Stand-in for Minecraft Fluids: members this mod calls, plain behaviour.
package net.minecraft.world.level.material;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

public class Fluids {
    public static final Fluid f_76191_ = register("empty", new EmptyFluid());
    public static final FlowingFluid f_76192_ = register("flowing_water", new WaterFluid.Flowing());
    public static final FlowingFluid f_76193_ = register("water", new WaterFluid.Source());
    public static final FlowingFluid f_76194_ = register("flowing_lava", new LavaFluid.Flowing());
    public static final FlowingFluid f_76195_ = register("lava", new LavaFluid.Source());

    static {
        tag(FluidTags.f_13131_, f_76193_, f_76192_);
        tag(FluidTags.f_13132_, f_76195_, f_76194_);
    }

    private static <T extends Fluid> T register(String id, T fluid) { return Registry.m_122965_(BuiltInRegistries.f_257020_, id, fluid); }

    private static void tag(TagKey<Fluid> tag, Fluid... fluids) {
        for (Fluid fluid : fluids) ((MappedRegistry<Fluid>) BuiltInRegistries.f_257020_).addToTag(tag, fluid);
    }
}
