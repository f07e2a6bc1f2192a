// Stand-in for Minecraft MoverType: members this mod calls, plain behaviour.
package net.minecraft.world.entity;

public enum MoverType { SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER }
