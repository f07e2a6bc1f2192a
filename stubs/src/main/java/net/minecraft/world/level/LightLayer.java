// Stand-in for Minecraft net.minecraft.world.level.LightLayer: members this mod calls, plain behaviour.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
