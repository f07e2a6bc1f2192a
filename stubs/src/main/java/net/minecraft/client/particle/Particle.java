// Stand-in for Minecraft Particle: members this mod calls, plain behaviour.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

/** A particle the engine records: its options, position, motion, scale and lifetime. */
public class Particle {
    protected final ClientLevel f_107208_;
    protected final ParticleOptions options;
    protected double f_107212_;
    protected double f_107213_;
    protected double f_107214_;
    protected double f_107215_;
    protected double f_107216_;
    protected double f_107217_;
    protected int f_107224_;
    protected int f_107225_;
    protected float scale = 1.0F;
    private boolean removed;

    public Particle(ClientLevel level, ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        this.f_107208_ = level;
        this.options = options;
        this.f_107212_ = x;
        this.f_107213_ = y;
        this.f_107214_ = z;
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        this.f_107225_ = 20;
    }

    public Particle m_6569_(float scale) {
        this.scale *= scale;
        return this;
    }

    public void m_107257_(int lifetime) {
        this.f_107225_ = lifetime;
    }

    public boolean m_107276_() {
        return !removed;
    }

    public void m_107274_() {
        removed = true;
    }

    /** One tick: moves by its motion and ends when its lifetime is over. */
    public void m_5989_() {
        if (f_107224_++ >= f_107225_) {
            m_107274_();
            return;
        }
        f_107212_ += f_107215_;
        f_107213_ += f_107216_;
        f_107214_ += f_107217_;
    }
}
