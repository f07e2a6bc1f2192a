// Stand-in for Minecraft net.minecraft.world.level.BaseSpawner: members this mod calls, plain behaviour.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;

/** Spawner settings and spawn data, kept and saved under vanilla's keys (the host does not run spawns). */
public abstract class BaseSpawner {
    private int spawnDelay = 20;
    private int minSpawnDelay = 200;
    private int maxSpawnDelay = 800;
    private int spawnCount = 4;
    private int maxNearbyEntities = 6;
    private int requiredPlayerRange = 16;
    private int spawnRange = 4;
    private CompoundTag spawnData = new CompoundTag();
    private ListTag spawnPotentials = new ListTag();

    public abstract void m_142523_(Level level, BlockPos pos, int event);

    /**
     * Replaces the whole spawn data with a bare entity id; Minecraft only sets the id on the
     * existing next spawn entry, keeping its other fields.
     */
    public void m_253197_(EntityType<?> type, Level level, RandomSource random, BlockPos pos) {
        CompoundTag entity = new CompoundTag();
        entity.m_128359_("id", BuiltInRegistries.f_256780_.m_7981_(type).toString());
        spawnData = new CompoundTag();
        spawnData.m_128365_("entity", entity);
    }

    public void m_151328_(Level level, BlockPos pos, CompoundTag tag) {
        spawnDelay = tag.m_128448_("Delay");
        if (tag.m_128425_("SpawnData", Tag.f_178203_)) spawnData = tag.m_128469_("SpawnData").m_6426_();
        // Absent potentials leave the old list; Minecraft instead falls back to a single entry
        // built from the spawn data.
        if (tag.m_128425_("SpawnPotentials", Tag.f_178202_)) spawnPotentials = tag.m_128437_("SpawnPotentials", Tag.f_178203_).m_6426_();
        if (tag.m_128425_("MinSpawnDelay", Tag.f_178206_)) {
            minSpawnDelay = tag.m_128448_("MinSpawnDelay");
            maxSpawnDelay = tag.m_128448_("MaxSpawnDelay");
            spawnCount = tag.m_128448_("SpawnCount");
        }
        if (tag.m_128425_("MaxNearbyEntities", Tag.f_178206_)) {
            maxNearbyEntities = tag.m_128448_("MaxNearbyEntities");
            requiredPlayerRange = tag.m_128448_("RequiredPlayerRange");
        }
        if (tag.m_128425_("SpawnRange", Tag.f_178206_)) spawnRange = tag.m_128448_("SpawnRange");
    }

    public CompoundTag m_186381_(CompoundTag tag) {
        tag.m_128376_("Delay", (short) spawnDelay);
        tag.m_128376_("MinSpawnDelay", (short) minSpawnDelay);
        tag.m_128376_("MaxSpawnDelay", (short) maxSpawnDelay);
        tag.m_128376_("SpawnCount", (short) spawnCount);
        tag.m_128376_("MaxNearbyEntities", (short) maxNearbyEntities);
        tag.m_128376_("RequiredPlayerRange", (short) requiredPlayerRange);
        tag.m_128376_("SpawnRange", (short) spawnRange);
        tag.m_128365_("SpawnData", spawnData.m_6426_());
        tag.m_128365_("SpawnPotentials", spawnPotentials.m_6426_());
        return tag;
    }
}
