// Stand-in for Minecraft net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType: members this mod calls, plain behaviour.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public interface StructurePieceType {
    StructurePiece m_214035_(StructurePieceSerializationContext context, CompoundTag tag);
}
