// Stand-in for Minecraft MobEffectInstance: members this mod calls, plain behaviour.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private int amplifier;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public MobEffectInstance(MobEffect effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier);
    }

    public MobEffect m_19544_() { return effect; }

    /** Takes the stronger amplifier, or the longer duration at the same amplifier. */
    public boolean m_19558_(MobEffectInstance other) {
        boolean changed = false;
        // Unlike Minecraft, an effect that is displaced is dropped, not kept as a hidden effect
        // that resumes later.
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && other.duration > duration) {
            duration = other.duration;
            changed = true;
        }
        return changed;
    }

    /** One tick on the entity; false once the effect has run out. */
    public boolean m_19552_(LivingEntity entity, Runnable onExpire) {
        if (duration > 0) {
            if (effect.m_6584_(duration, amplifier)) effect.m_6742_(entity, amplifier);
            duration--;
        }
        // Runs onExpire whenever duration is 0 or less, on every such call; Minecraft calls it
        // only when a hidden effect takes over.
        if (duration <= 0) onExpire.run();
        return duration > 0;
    }

    public CompoundTag m_19555_(CompoundTag tag) {
        tag.m_128359_("Id", String.valueOf(BuiltInRegistries.f_256974_.m_7981_(effect)));
        tag.m_128405_("Amplifier", amplifier);
        tag.m_128405_("Duration", duration);
        return tag;
    }

    public static MobEffectInstance m_19560_(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Id"));
        MobEffect effect = id == null || !BuiltInRegistries.f_256974_.m_7804_(id) ? null : BuiltInRegistries.f_256974_.m_7745_(id);
        return effect == null ? null : new MobEffectInstance(effect, tag.m_128451_("Duration"), tag.m_128451_("Amplifier"));
    }
}
