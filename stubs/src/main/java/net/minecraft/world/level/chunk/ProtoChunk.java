// Stand-in for Minecraft net.minecraft.world.level.chunk.ProtoChunk: members this mod calls, plain behaviour.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A chunk still being generated: its own block states and block entities, apart from any live level. */
public class ProtoChunk extends ChunkAccess {
    private final Map<BlockPos, BlockState> states = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private ChunkStatus status = ChunkStatus.f_62314_;

    public ProtoChunk(ChunkPos pos, UpgradeData upgrade, LevelHeightAccessor height, Registry<Biome> biomes, Object blending) {
        // The upgrade data, height accessor, biomes and blending are ignored here, though
        // Minecraft's ProtoChunk keeps them.
        super(pos);
    }

    @Override
    public ChunkStatus m_6415_() { return status; }

    public void m_7150_(ChunkStatus status) { this.status = status; }

    public BlockState m_8055_(BlockPos pos) {
        BlockState state = states.get(pos);
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    /** Stores the state; a block entity there goes when the state changes. Returns the old state. */
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
        BlockPos at = pos.m_7949_();
        BlockState old = m_8055_(at);
        if (state.m_60795_()) states.remove(at);
        else states.put(at, state);
        if (old != state) blockEntities.remove(at);
        return old;
    }

    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }

    public void m_142169_(BlockEntity entity) { blockEntities.put(entity.m_58899_().m_7949_(), entity); }

    public Map<BlockPos, BlockState> states() { return states; }

    public Map<BlockPos, BlockEntity> blockEntities() { return blockEntities; }
}
