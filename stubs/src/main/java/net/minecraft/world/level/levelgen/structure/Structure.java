// Stand-in for Minecraft net.minecraft.world.level.levelgen.structure.Structure: members this mod calls, plain behaviour.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public abstract class Structure {
    protected final StructureSettings f_226555_;

    protected Structure(StructureSettings settings) { f_226555_ = settings; }

    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> m_226567_(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(s -> s.f_226555_);
    }

    protected abstract Optional<GenerationStub> m_214086_(GenerationContext context);

    /** Host: the pieces of a start at the context's chunk, or none when findGenerationPoint finds no place. */
    public final java.util.List<StructurePiece> start(GenerationContext context) {
        return m_214086_(context).map(stub -> {
            StructurePiecesBuilder builder = new StructurePiecesBuilder();
            stub.generator().accept(builder);
            return builder.pieces();
        }).orElse(java.util.List.of());
    }

    public abstract StructureType<?> m_213658_();

    public record StructureSettings() {
        /**
         * The settings hold nothing and read no fields here; Minecraft's carry biomes, generation
         * step, spawn overrides and terrain adaptation.
         */
        static final MapCodec<StructureSettings> CODEC = MapCodec.unit(new StructureSettings());
    }

    public record GenerationContext(ChunkGenerator f_226622_, RandomState f_226624_, RandomSource f_226626_,
            ChunkPos f_226628_, LevelHeightAccessor f_226629_) {
    }

    public record GenerationStub(BlockPos f_226675_, Consumer<StructurePiecesBuilder> generator) {
    }
}
