// Stand-in for Minecraft net.minecraft.world.level.LevelReader: members this mod calls, plain behaviour.
package net.minecraft.world.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

public interface LevelReader extends BlockAndTintGetter {
    ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean load);
}
