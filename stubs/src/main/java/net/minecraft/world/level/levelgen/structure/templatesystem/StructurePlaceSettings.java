// Stand-in for Minecraft net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings: members this mod calls, plain behaviour.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** How a template is placed; the default is as saved (no rotation, mirror or processors). */
public class StructurePlaceSettings {
}
