// Stand-in for Minecraft InteractionHand: members this mod calls, plain behaviour.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
