// Stand-in for Minecraft net.minecraft.world.level.levelgen.placement.PlacedFeature: members this mod calls, plain behaviour.
package net.minecraft.world.level.levelgen.placement;

/** A configured feature with its placement; only its registry is named. */
public class PlacedFeature {
}
