// Stand-in for Minecraft ParticleEngine: members this mod calls, plain behaviour.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

/** Renders nothing: it keeps the live particles, which tick until their lifetime ends. */
public class ParticleEngine {
    public final List<Particle> particles = new ArrayList<>();
    private ClientLevel level;

    public void m_107342_(ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    public Particle m_107370_(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        Particle particle = new Particle(level, options, x, y, z, xd, yd, zd);
        particles.add(particle);
        return particle;
    }

    public void m_107388_() {
        for (Particle particle : List.copyOf(particles)) {
            particle.m_5989_();
            if (!particle.m_107276_()) particles.remove(particle);
        }
    }
}
