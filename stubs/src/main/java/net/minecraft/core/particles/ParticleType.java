// Stand-in for Minecraft net.minecraft.core.particles.ParticleType: members this mod calls, plain behaviour.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    /**
     * The flag is discarded, unlike Minecraft, which stores it.
     */
    protected ParticleType(boolean overrideLimiter) {
    }
}
