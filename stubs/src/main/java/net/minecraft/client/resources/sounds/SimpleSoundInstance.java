// Stand-in for Minecraft SimpleSoundInstance: members this mod calls, plain behaviour.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random,
                               double x, double y, double z, boolean relative) {
        super(sound, source, random);
        this.f_119573_ = volume;
        this.f_119574_ = pitch;
        this.f_119575_ = x;
        this.f_119576_ = y;
        this.f_119577_ = z;
        this.f_119582_ = relative;
    }

    /** A user-interface sound: master volume, not positioned in the world. */
    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        // A fixed-seed source makes every call sample the same; Minecraft gives UI sounds an
        // unseeded random source.
        SimpleSoundInstance instance = new SimpleSoundInstance(sound, SoundSource.MASTER, volume, pitch,
                RandomSource.m_216335_(0L), 0.0, 0.0, 0.0, true);
        instance.f_119580_ = SoundInstance.Attenuation.NONE;
        return instance;
    }
}
