// Stand-in for Minecraft net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext: members this mod calls, plain behaviour.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.server.level.ServerLevel;

public record StructurePieceSerializationContext() {
    /**
     * Ignores the level, which Minecraft reads for registries and templates.
     */
    public static StructurePieceSerializationContext m_192770_(ServerLevel level) { return new StructurePieceSerializationContext(); }
}
