// Stand-in for Minecraft net.minecraft.world.level.WorldGenLevel: members this mod calls, plain behaviour.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
}
