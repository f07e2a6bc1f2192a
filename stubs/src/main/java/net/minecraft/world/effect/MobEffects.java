// Stand-in for Minecraft MobEffects: members this mod calls, plain behaviour.
package net.minecraft.world.effect;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class MobEffects {
    public static final MobEffect f_19613_ = register("weakness", new MobEffect(MobEffectCategory.HARMFUL, 4738376));
    public static final MobEffect f_19614_ = register("poison", new MobEffect(MobEffectCategory.HARMFUL, 5149489));

    private MobEffects() {}

    private static MobEffect register(String id, MobEffect effect) {
        return Registry.m_122965_(BuiltInRegistries.f_256974_, id, effect);
    }
}
