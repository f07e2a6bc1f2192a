// Stand-in for Minecraft net.minecraft.world.level.levelgen.RandomState: members this mod calls, plain behaviour.
package net.minecraft.world.level.levelgen;

public class RandomState {
}
