// Stand-in for Minecraft net.minecraft.world.level.chunk.storage.ChunkSerializer: members this mod calls, plain behaviour.
package net.minecraft.world.level.chunk.storage;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;

/** Chunk NBT: position, status, every non-air block state and every block entity of a generating chunk. */
public final class ChunkSerializer {
    private static final ChunkStatus[] STATUSES = {ChunkStatus.f_62314_, ChunkStatus.f_62320_, ChunkStatus.f_62322_, ChunkStatus.f_62326_};

    private ChunkSerializer() {
    }

    public static CompoundTag m_63454_(ServerLevel level, ChunkAccess chunk) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("xPos", chunk.m_7697_().f_45578_);
        tag.m_128405_("zPos", chunk.m_7697_().f_45579_);
        tag.m_128359_("Status", chunk.m_6415_().toString());
        // Blocks go into one flat list with x, y and z here; Minecraft stores them per chunk
        // section as paletted containers.
        ListTag blocks = new ListTag();
        ListTag entities = new ListTag();
        // A LevelChunk gets empty lists here, while Minecraft saves the blocks and block entities
        // of any chunk.
        if (chunk instanceof ProtoChunk proto) {
            for (Map.Entry<BlockPos, BlockState> e : proto.states().entrySet()) {
                CompoundTag block = NbtUtils.m_129202_(e.getValue());
                block.m_128405_("x", e.getKey().m_123341_());
                block.m_128405_("y", e.getKey().m_123342_());
                block.m_128405_("z", e.getKey().m_123343_());
                blocks.add(block);
            }
            for (BlockEntity entity : proto.blockEntities().values()) entities.add(entity.m_187480_());
        }
        tag.m_128365_("blocks", blocks);
        tag.m_128365_("block_entities", entities);
        return tag;
    }

    public static ProtoChunk m_188230_(ServerLevel level, PoiManager poi, ChunkPos pos, CompoundTag tag) {
        ProtoChunk chunk = new ProtoChunk(pos, UpgradeData.f_63320_, level, null, null);
        for (ChunkStatus status : STATUSES) if (status.toString().equals(tag.m_128461_("Status"))) chunk.m_7150_(status);
        for (Tag t : tag.m_128437_("blocks", Tag.f_178203_)) {
            CompoundTag block = (CompoundTag) t;
            BlockState state = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), block);
            chunk.m_6978_(new BlockPos(block.m_128451_("x"), block.m_128451_("y"), block.m_128451_("z")), state, false);
        }
        for (Tag t : tag.m_128437_("block_entities", Tag.f_178203_)) {
            CompoundTag data = (CompoundTag) t;
            BlockPos at = new BlockPos(data.m_128451_("x"), data.m_128451_("y"), data.m_128451_("z"));
            BlockEntity entity = BlockEntity.m_155241_(at, chunk.m_8055_(at), data);
            if (entity != null) chunk.m_142169_(entity);
        }
        return chunk;
    }
}
