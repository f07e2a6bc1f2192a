// Stand-in for Minecraft net.minecraft.world.level.levelgen.feature.ConfiguredFeature: members this mod calls, plain behaviour.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A feature and its configuration. */
public record ConfiguredFeature<FC, F extends Feature<FC>>(F f_65377_, FC f_65378_) {
    public boolean m_224953_(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        return f_65377_.m_225028_(f_65378_, level, generator, random, pos);
    }
}
