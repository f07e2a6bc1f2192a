// Stand-in for Minecraft net.minecraft.world.level.levelgen.structure.StructureSet: members this mod calls, plain behaviour.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;

/** Structures with their random-spread placement: one start per spacing x spacing chunk region. */
public class StructureSet {
    public final List<ResourceLocation> structures;
    public final int spacing, separation, salt;

    public StructureSet(List<ResourceLocation> structures, int spacing, int separation, int salt) {
        this.structures = List.copyOf(structures);
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
    }

    /** Host: the chunk of a region where the set starts its structure, from the world seed, the region and the salt. */
    public ChunkPos startChunk(long seed, int regionX, int regionZ) {
        RandomSource random = RandomSource.m_216335_(regionX * 341873128712L + regionZ * 132897987541L + seed + salt);
        // Spacing not above separation gives range 1 here; Minecraft rejects such placements.
        int range = Math.max(1, spacing - separation);
        return new ChunkPos(regionX * spacing + random.m_188503_(range), regionZ * spacing + random.m_188503_(range));
    }
}
