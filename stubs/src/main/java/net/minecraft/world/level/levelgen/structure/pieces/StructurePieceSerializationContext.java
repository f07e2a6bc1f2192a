// Stand-in for Minecraft net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext: members this mod calls, plain behaviour.
package net.minecraft.world.level.levelgen.structure.pieces;

public record StructurePieceSerializationContext() {
}
