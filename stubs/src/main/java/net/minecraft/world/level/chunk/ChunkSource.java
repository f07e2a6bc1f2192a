// Stand-in for Minecraft net.minecraft.world.level.chunk.ChunkSource: members this mod calls, plain behaviour.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class ChunkSource {
    private final Level level;

    public ChunkSource(Level level) { this.level = level; }

    public ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean load) {
        return level.m_6522_(x, z, status, load);
    }
}
