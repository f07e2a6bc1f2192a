// Stand-in for Minecraft net.minecraft.core.particles.ParticleOptions: members this mod calls, plain behaviour.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> m_6012_();
}
