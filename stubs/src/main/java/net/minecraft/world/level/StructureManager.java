// Stand-in for Minecraft net.minecraft.world.level.StructureManager: members this mod calls, plain behaviour.
package net.minecraft.world.level;

public class StructureManager {
}
