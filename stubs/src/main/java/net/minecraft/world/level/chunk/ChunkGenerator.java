// Stand-in for Minecraft net.minecraft.world.level.chunk.ChunkGenerator: members this mod calls, plain behaviour.
package net.minecraft.world.level.chunk;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraftforge.registries.RegistryManager;

/** A flat generator: solid ground up to a fixed surface height, and the structures the data packs' structure sets place. */
public class ChunkGenerator {
    /** The world seed of every stand-in world. */
    public static final long SEED = 0L;
    private final int surface;
    /** Structure starts by set and start chunk: their pieces, found once. */
    private final Map<String, List<StructurePiece>> starts = new HashMap<>();

    public ChunkGenerator(int surface) { this.surface = surface; }

    /** The heightmap: the first free y above the ground (the top block is at {@code surface}). */
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Every column gets the same height here, whatever x, z, heightmap type or random state;
        // Minecraft's generators derive it from their terrain.
        return Math.max(level.m_141937_(), Math.min(surface + 1, level.m_151558_()));
    }

    /** Host: the structure sets and structures of the server's data packs, read into its registries once. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static synchronized Registry<StructureSet> structureSets(ServerLevel level) {
        var access = level.m_9598_();
        Registry<StructureSet> sets = access.m_175515_(Registries.f_256998_);
        Registry<Structure> structures = access.m_175515_(Registries.f_256944_);
        if (sets.m_6566_().isEmpty()) {
            var resources = level.m_7654_().m_177941_();
            Registry<StructureType<?>> types = (Registry) RegistryManager.registry((net.minecraft.resources.ResourceKey) Registries.f_256938_);
            resources.m_214159_("worldgen/structure", id -> id.m_135815_().endsWith(".json")).forEach((file, resource) -> {
                JsonObject json = read(resource);
                StructureType<?> type = types.m_7745_(new ResourceLocation(json.get("type").getAsString()));
                if (type == null) return;
                type.m_226879_().parse(JsonOps.INSTANCE, json).result()
                        .ifPresent(structure -> ((MappedRegistry) structures).register(id(file, "worldgen/structure/"), structure));
            });
            resources.m_214159_("worldgen/structure_set", id -> id.m_135815_().endsWith(".json")).forEach((file, resource) -> {
                JsonObject json = read(resource);
                List<ResourceLocation> members = new ArrayList<>();
                // Only each entry's structure id is read, not its weight, so the pick at placement
                // is uniform; Minecraft chooses by weight.
                for (var entry : json.getAsJsonArray("structures")) members.add(new ResourceLocation(entry.getAsJsonObject().get("structure").getAsString()));
                JsonObject placement = json.getAsJsonObject("placement");
                ((MappedRegistry) sets).register(id(file, "worldgen/structure_set/"), new StructureSet(members,
                        placement.get("spacing").getAsInt(), placement.get("separation").getAsInt(), placement.get("salt").getAsInt()));
            });
        }
        return sets;
    }

    private static ResourceLocation id(ResourceLocation file, String directory) {
        String path = file.m_135815_().substring(directory.length());
        return new ResourceLocation(file.m_135827_(), path.substring(0, path.length() - ".json".length()));
    }

    private static JsonObject read(net.minecraft.server.packs.resources.Resource resource) {
        try (Reader reader = resource.m_215508_()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Host (chunk generation): each structure start within two chunks gets findGenerationPoint once, and its pieces
     * that reach this chunk are post-processed into it.
     */
    public void placeStructures(ServerLevel level, LevelChunk chunk) {
        ChunkPos at = chunk.m_7697_();
        Registry<StructureSet> sets = structureSets(level);
        Registry<Structure> structures = level.m_9598_().m_175515_(Registries.f_256944_);
        BoundingBox box = new BoundingBox(at.m_45604_(), level.m_141937_(), at.m_45605_(), at.m_45608_(), level.m_151558_() - 1, at.m_45609_());
        for (ResourceLocation setId : sets.m_6566_()) {
            StructureSet set = sets.m_7745_(setId);
            for (int rx = Math.floorDiv(at.f_45578_ - 2, set.spacing); rx <= Math.floorDiv(at.f_45578_ + 2, set.spacing); rx++) {
                for (int rz = Math.floorDiv(at.f_45579_ - 2, set.spacing); rz <= Math.floorDiv(at.f_45579_ + 2, set.spacing); rz++) {
                    ChunkPos start = set.startChunk(SEED, rx, rz);
                    if (Math.abs(start.f_45578_ - at.f_45578_) > 2 || Math.abs(start.f_45579_ - at.f_45579_) > 2) continue;
                    List<StructurePiece> pieces = starts.computeIfAbsent(setId + "@" + start.m_45588_(), key -> {
                        RandomSource random = RandomSource.m_216335_(SEED ^ start.m_45588_() ^ set.salt);
                        Structure structure = structures.m_7745_(set.structures.get(random.m_188503_(set.structures.size())));
                        return structure == null ? List.of() : structure.start(new Structure.GenerationContext(this, null, random, start, level));
                    });
                    for (StructurePiece piece : pieces) {
                        BoundingBox b = piece.m_73547_();
                        if (b.m_162399_() < box.m_162395_() || b.m_162395_() > box.m_162399_() || b.m_162401_() < box.m_162398_() || b.m_162398_() > box.m_162401_()) continue;
                        piece.m_213694_(level, new StructureManager(), this, RandomSource.m_216335_(SEED ^ at.m_45588_()), box, at, new net.minecraft.core.BlockPos(start.m_45604_(), 0, start.m_45605_()));
                    }
                }
            }
        }
    }
}
