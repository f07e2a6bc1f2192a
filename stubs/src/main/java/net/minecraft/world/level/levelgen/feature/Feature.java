// Stand-in for Minecraft net.minecraft.world.level.levelgen.feature.Feature: members this mod calls, plain behaviour.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A kind of world feature; places itself with a configuration. */
public abstract class Feature<FC> {
    /** Places the feature at pos; true when anything was placed. */
    public abstract boolean m_225028_(FC config, WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos);
}
