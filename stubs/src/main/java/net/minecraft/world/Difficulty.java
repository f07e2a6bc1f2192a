// Stand-in for Minecraft net.minecraft.world.Difficulty: members this mod calls, plain behaviour.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
