// Stand-in for Minecraft net.minecraft.world.level.biome.Biome: members this mod calls, plain behaviour.
package net.minecraft.world.level.biome;

/** A biome; only its registry is named (no climate or features are rebuilt). */
public class Biome {
}
