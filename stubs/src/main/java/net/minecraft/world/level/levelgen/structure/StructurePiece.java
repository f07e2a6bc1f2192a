// Stand-in for Minecraft net.minecraft.world.level.levelgen.structure.StructurePiece: members this mod calls, plain behaviour.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public abstract class StructurePiece {
    protected final StructurePieceType f_73379_;
    protected int f_73380_;
    protected BoundingBox f_73383_;
    private Direction orientation;
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox box) {
        f_73379_ = type;
        f_73380_ = genDepth;
        f_73383_ = box;
    }

    protected StructurePiece(StructurePieceType type, CompoundTag tag) {
        this(type, tag.m_128451_("GD"), BoundingBox.fromArray(tag.m_128465_("BB")));
        int o = tag.m_128451_("O");
        m_73519_(o == -1 ? null : Direction.m_122407_(o));
    }

    public final CompoundTag m_192644_(StructurePieceSerializationContext context) {
        // No piece type id is written here, though Minecraft's tag includes one so that loading
        // can find the piece type.
        CompoundTag tag = new CompoundTag();
        tag.m_128385_("BB", f_73383_.toArray());
        tag.m_128405_("O", orientation == null ? -1 : orientation.m_122416_());
        tag.m_128405_("GD", f_73380_);
        m_183620_(context, tag);
        return tag;
    }

    protected abstract void m_183620_(StructurePieceSerializationContext context, CompoundTag tag);

    public abstract void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunk, BlockPos origin);

    public BoundingBox m_73547_() { return f_73383_; }

    public void m_73519_(Direction facing) {
        orientation = facing;
        if (facing == null) {
            mirror = Mirror.NONE;
            rotation = Rotation.NONE;
            return;
        }
        switch (facing) {
            case SOUTH -> { mirror = Mirror.LEFT_RIGHT; rotation = Rotation.NONE; }
            case WEST -> { mirror = Mirror.LEFT_RIGHT; rotation = Rotation.CLOCKWISE_90; }
            case EAST -> { mirror = Mirror.NONE; rotation = Rotation.CLOCKWISE_90; }
            default -> { mirror = Mirror.NONE; rotation = Rotation.NONE; }
        }
    }

    protected int m_73392_(int x, int z) {
        if (orientation == null) return x;
        return switch (orientation) {
            case WEST -> f_73383_.m_162399_() - z;
            case EAST -> f_73383_.m_162395_() + z;
            default -> f_73383_.m_162395_() + x;
        };
    }

    protected int m_73544_(int y) { return orientation == null ? y : f_73383_.m_162396_() + y; }

    protected int m_73525_(int x, int z) {
        if (orientation == null) return z;
        return switch (orientation) {
            case NORTH -> f_73383_.m_162401_() - z;
            case SOUTH -> f_73383_.m_162398_() + z;
            default -> f_73383_.m_162398_() + x;
        };
    }

    protected BlockPos.MutableBlockPos m_163582_(int x, int y, int z) {
        return new BlockPos.MutableBlockPos(m_73392_(x, z), m_73544_(y), m_73525_(x, z));
    }

    protected void m_73434_(WorldGenLevel level, BlockState state, int x, int y, int z, BoundingBox box) {
        BlockPos pos = m_163582_(x, y, z);
        if (!box.m_71051_(pos)) return;
        if (mirror != Mirror.NONE) state = state.m_60715_(mirror);
        if (rotation != Rotation.NONE) state = state.m_60717_(rotation);
        // Minecraft also first asks whether the block may be replaced and afterwards schedules a
        // tick for any fluid there; this stub only sets the state.
        level.m_7731_(pos, state, 2);
    }

    protected boolean m_213787_(WorldGenLevel level, BoundingBox box, RandomSource random, int x, int y, int z, ResourceLocation lootTable) {
        BlockPos pos = m_163582_(x, y, z).m_7949_();
        if (!box.m_71051_(pos) || level.m_8055_(pos).m_60713_(Blocks.f_50087_)) return false;
        // The chest keeps its default facing here; Minecraft turns it according to the solid
        // blocks beside it.
        level.m_7731_(pos, Blocks.f_50087_.m_49966_(), 2);
        RandomizableContainerBlockEntity.m_222766_(level, random, pos, lootTable);
        return true;
    }
}
