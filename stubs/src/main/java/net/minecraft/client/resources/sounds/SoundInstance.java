// Stand-in for Minecraft SoundInstance: members this mod calls, plain behaviour.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation m_7904_();

    float m_7769_();

    float m_7783_();

    default boolean m_7784_() {
        return false;
    }

    enum Attenuation {
        NONE,
        LINEAR
    }
}
