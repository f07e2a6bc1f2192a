// Stand-in for Minecraft net.minecraft.world.level.chunk.LevelChunk: members this mod calls, plain behaviour.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class LevelChunk extends ChunkAccess {
    public LevelChunk(ChunkPos pos) {
        super(pos);
    }

    @Override
    public ChunkStatus m_6415_() { return ChunkStatus.f_62326_; }
}
