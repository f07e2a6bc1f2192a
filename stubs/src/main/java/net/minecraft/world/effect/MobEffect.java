// Stand-in for Minecraft MobEffect: members this mod calls, plain behaviour.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public void m_6742_(LivingEntity entity, int amplifier) {
        if (this == MobEffects.f_19614_ && entity.m_21223_() > 1.0F) {
            // Generic damage here; Minecraft's poison tick deals magic damage.
            entity.m_6469_(entity.m_269291_().m_269264_(), 1.0F);
        }
    }

    public boolean m_6584_(int duration, int amplifier) {
        if (this == MobEffects.f_19614_) {
            int interval = 25 >> amplifier;
            return interval <= 0 || duration % interval == 0;
        }
        return false;
    }
}
