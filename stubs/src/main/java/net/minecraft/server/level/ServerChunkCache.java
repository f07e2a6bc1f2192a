// Stand-in for Minecraft net.minecraft.server.level.ServerChunkCache: members this mod calls, plain behaviour.
package net.minecraft.server.level;

import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

/** A server level's chunks, with its generator and points of interest. */
public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final PoiManager poiManager = new PoiManager();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        super(level);
        this.level = level;
        this.generator = generator;
    }

    public ChunkGenerator m_8481_() { return generator; }

    public PoiManager m_8484_() { return poiManager; }

    /** The chunk if it is loaded, without loading it. */
    public LevelChunk m_7131_(int x, int z) { return (LevelChunk) level.m_6522_(x, z, ChunkStatus.f_62326_, false); }
}
