// Stand-in for Minecraft net.minecraft.core.particles.ParticleTypes: members this mod calls, plain behaviour.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Only these ten particle types are registered; Minecraft's registry holds every vanilla particle
 * type, so a lookup of any other vanilla id finds nothing here.
 */
public final class ParticleTypes {
    public static final SimpleParticleType f_123744_ = simple("campfire_cosy_smoke");
    public static final SimpleParticleType f_123762_ = simple("smoke");
    public static final SimpleParticleType f_123769_ = simple("dripping_water");
    public static final ParticleType<BlockParticleOption> f_123794_ = Registry.m_122965_(BuiltInRegistries.f_257034_, "block", new ParticleType<>(false));
    public static final SimpleParticleType f_123796_ = simple("cloud");
    public static final SimpleParticleType f_123797_ = simple("large_smoke");
    public static final SimpleParticleType f_123804_ = simple("splash");
    public static final SimpleParticleType f_175827_ = simple("falling_water");
    public static final SimpleParticleType f_175830_ = simple("electric_spark");
    public static final SimpleParticleType f_175833_ = simple("flash");

    private ParticleTypes() {
    }

    private static SimpleParticleType simple(String id) {
        return Registry.m_122965_(BuiltInRegistries.f_257034_, id, new SimpleParticleType(false));
    }
}
