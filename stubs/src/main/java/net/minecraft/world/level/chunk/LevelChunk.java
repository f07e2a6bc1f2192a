// Stand-in for Minecraft net.minecraft.world.level.chunk.LevelChunk: members this mod calls, plain behaviour.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    /** The level keeps every block state, so the chunk reads its own positions from there. */
    public BlockState m_8055_(BlockPos pos) { return level.m_8055_(pos); }

    @Override
    public ChunkStatus m_6415_() { return ChunkStatus.f_62326_; }
}
