// Stand-in for Minecraft RenderShape: members this mod calls, plain behaviour.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL
}
