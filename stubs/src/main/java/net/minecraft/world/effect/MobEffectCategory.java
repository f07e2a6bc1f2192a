// Stand-in for Minecraft MobEffectCategory: members this mod calls, plain behaviour.
package net.minecraft.world.effect;

public enum MobEffectCategory { BENEFICIAL, HARMFUL, NEUTRAL }
