// Stand-in for Minecraft net.minecraft.world.level.levelgen.structure.StructureSet: members this mod calls, plain behaviour.
package net.minecraft.world.level.levelgen.structure;

/** Structures with their spacing; only its registry is named. */
public class StructureSet {
}
