// Stand-in for Minecraft net.minecraft.world.level.chunk.ChunkGenerator: members this mod calls, plain behaviour.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/** A flat generator: solid ground up to a fixed surface height. */
public class ChunkGenerator {
    private final int surface;

    public ChunkGenerator(int surface) { this.surface = surface; }

    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return Math.max(level.m_141937_(), Math.min(surface, level.m_151558_() - 1));
    }
}
