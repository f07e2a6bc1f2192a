// Stand-in for Minecraft net.minecraft.world.entity.ai.village.poi.PoiManager: members this mod calls, plain behaviour.
package net.minecraft.world.entity.ai.village.poi;

/** Points of interest (beds, workstations); none are tracked here. */
public class PoiManager {
}
