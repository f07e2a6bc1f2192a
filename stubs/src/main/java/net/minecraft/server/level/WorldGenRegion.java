// Stand-in for Minecraft net.minecraft.server.level.WorldGenRegion: members this mod calls, plain behaviour.
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ProtoChunk;

/** The square of generating chunks around a centre chunk that one decoration step may touch. */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final List<ChunkAccess> cache;
    private final ChunkPos center;
    private final int size;
    private final ChunkPos first;

    public WorldGenRegion(ServerLevel level, List<ChunkAccess> cache, ChunkStatus status, int radius) {
        this.level = level;
        this.cache = cache;
        this.size = (int) Math.floor(Math.sqrt(cache.size()));
        this.center = cache.get(cache.size() / 2).m_7697_();
        this.first = cache.get(0).m_7697_();
    }

    public ChunkPos m_143488_() { return center; }

    @Override
    public ServerLevel m_6018_() { return level; }

    /** A chunk of the region; null outside it. */
    @Override
    public ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean load) {
        int dx = x - first.f_45578_, dz = z - first.f_45579_;
        // Outside the square this gives null even when load is true, where Minecraft fails with a
        // crash report.
        if (dx < 0 || dz < 0 || dx >= size || dz >= size) return null;
        return cache.get(dz * size + dx);
    }

    private ChunkAccess chunk(BlockPos pos) { return m_6522_(pos.m_123341_() >> 4, pos.m_123343_() >> 4, ChunkStatus.f_62314_, false); }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return chunk(pos) instanceof ProtoChunk proto ? proto.m_8055_(pos) : Blocks.f_50016_.m_49966_();
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return chunk(pos) instanceof ProtoChunk proto ? proto.m_7702_(pos) : null;
    }

    /** Writes into the region's chunk and gives a new block its block entity; no neighbour updates. */
    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // Any chunk of the square takes writes here. Minecraft limits writes to the write radius
        // around the centre, and the constructor ignores that radius along with the status.
        if (!(chunk(pos) instanceof ProtoChunk proto) || outside(pos)) return false;
        BlockState old = proto.m_6978_(pos, state, false);
        if (old != state && state.m_60734_() instanceof EntityBlock block) {
            BlockEntity entity = block.m_142194_(pos.m_7949_(), state);
            if (entity != null) proto.m_142169_(entity);
        }
        return true;
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) { return m_6933_(pos, state, flags, 512); }

    @Override
    public Difficulty m_46791_() { return level.m_46791_(); }

    private boolean outside(BlockPos pos) { return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_(); }
}
