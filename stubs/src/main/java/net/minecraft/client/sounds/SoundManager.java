// Stand-in for Minecraft SoundManager: members this mod calls, plain behaviour.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

/** Plays nothing: it keeps the sounds that are playing and records every sound started. */
public class SoundManager {
    public final List<SoundInstance> played = new ArrayList<>();
    private final List<SoundInstance> playing = new ArrayList<>();

    public void m_120367_(SoundInstance sound) {
        played.add(sound);
        // Only tickable sounds count as playing; Minecraft reports any started sound as active.
        if (sound instanceof TickableSoundInstance tickable) {
            if (!tickable.m_7801_()) playing.add(sound);
        }
    }

    public boolean m_120403_(SoundInstance sound) {
        return playing.contains(sound);
    }

    public void m_120399_(SoundInstance sound) {
        playing.remove(sound);
    }

    /** One client tick: tickable sounds tick and the stopped ones end. */
    public void m_120389_(boolean paused) {
        if (paused) return;
        for (SoundInstance sound : List.copyOf(playing)) {
            TickableSoundInstance tickable = (TickableSoundInstance) sound;
            tickable.m_7788_();
            if (tickable.m_7801_()) playing.remove(sound);
        }
    }
}
