/*
 * Drives RuinedComplexPiece through chunk-by-chunk decoration on detached ProtoChunks and checks
 * that it stays out of the live world. Terrain creates ProtoChunks per ChunkPos on first use and
 * hands out CheckedRegion views of the 3x3 chunks around a center. CheckedRegion throws while
 * checking is set if the piece asks for the ServerLevel, requests a chunk at status f_62326_, or
 * writes outside the center chunk. Each test places the piece once per chunk it covers, then
 * verifyStations reads chests and spawners back through the same Terrain. reload round-trips every
 * cached chunk through ChunkSerializer, so checks made after it see only what survived chunk
 * persistence.
 */
package dev.axiom.industrial.testing;

import dev.axiom.industrial.adventure.RuinedComplexPiece;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("axiom") @PrefixGameTestTemplate(false)
public final class RuinedWorldgenGameTests {
    /**
     * Four horizontal facings in clockwise order; the first test builds one piece per facing for
     * each of the two lab settings, eight pieces in all.
     */
    private static final Direction[] FACINGS = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /**
     * While checking is true, the overrides turn any escape from the decorating chunk into an
     * IllegalStateException, which fails the test; writes counts only block writes that passed the
     * check.
     */
    private static final class CheckedRegion extends WorldGenRegion {
        private boolean checking = true;
        private int writes;
        /**
         * The cache comes from Terrain.region as a 3x3 square of ProtoChunks, and the region is
         * built with status f_62322_ and 0.
         */
        CheckedRegion(ServerLevel level, List<ChunkAccess> cache) { super(level, cache, ChunkStatus.f_62322_, 0); }

        @Override public ServerLevel m_6018_() {
            if (checking) throw new IllegalStateException("Worldgen escaped to ServerLevel; spawner initialization can wait for its own FULL chunk");
            return super.m_6018_();
        }

        /**
         * Lookups at any other status pass through, so reading neighbouring ProtoChunks is
         * allowed; only a request at status f_62326_ is rejected.
         */
        @Override public ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean create) {
            if (checking && status == ChunkStatus.f_62326_) throw new IllegalStateException("Worldgen requested a FULL chunk " + x + "," + z);
            return super.m_6522_(x, z, status, create);
        }

        @Override public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursion) {
            // Compares the written position's chunk with the center from m_143488_, so a write
            // that crosses a chunk border, e.g. from x=15 to x=16, fails even though the neighbour
            // is in the cache.
            if (checking && !new ChunkPos(pos).equals(m_143488_())) throw new IllegalStateException("Structure wrote outside its decorating chunk: " + pos + " center=" + m_143488_());
            writes++;
            return super.m_6933_(pos, state, flags, recursion);
        }
    }

    /**
     * Detached terrain: ProtoChunks keyed by ChunkPos, created on first use and kept until reload
     * swaps in deserialized copies.
     */
    private static final class Terrain {
        final ServerLevel level; final Map<ChunkPos, ProtoChunk> chunks = new HashMap<>();
        Terrain(ServerLevel level) { this.level = level; }

        ProtoChunk chunk(ChunkPos pos) {
            return chunks.computeIfAbsent(pos, key -> {
                var result = new ProtoChunk(key, UpgradeData.f_63320_, level, level.m_9598_().m_175515_(Registries.f_256952_), null);
                // New chunks start at status f_62320_; place later asserts that decoration has not
                // moved the center chunk to f_62326_.
                result.m_7150_(ChunkStatus.f_62320_);
                return result;
            });
        }

        CheckedRegion region(ChunkPos center) {
            var cache = new ArrayList<ChunkAccess>();
            // Walks z, then x, from -1 to +1 around the center, so the nine cache entries run row
            // by row with the center fifth; any chunk not yet seen is created here.
            for (int z = center.f_45579_ - 1; z <= center.f_45579_ + 1; z++) for (int x = center.f_45578_ - 1; x <= center.f_45578_ + 1; x++) cache.add(chunk(new ChunkPos(x, z)));
            return new CheckedRegion(level, cache);
        }

        void place(GameTestHelper h, RuinedComplexPiece piece, ChunkPos center) {
            var region = region(center);
            var b = piece.m_73547_();
            // Post-process with a box reaching six blocks below the piece's own bounds.
            var bounds = new BoundingBox(b.m_162395_(), b.m_162396_() - 6, b.m_162398_(),b.m_162399_(), b.m_162400_(), b.m_162401_());
            // Seeds RandomSource from center.m_45588_() so each chunk's decoration is repeatable,
            // and passes the widened bounds plus the piece's own m_162394_ value.
            piece.m_213694_(region, level.m_215010_(), level.m_7726_().m_8481_(), RandomSource.m_216335_(center.m_45588_()), bounds, center, b.m_162394_());
            // Requires at least one checked write and the center chunk's m_6344_ flag, so every
            // chunk passed to place must actually receive blocks from the piece.
            h.m_246336_(region.writes > 0 && chunk(center).m_6344_(), "Decorating chunk was not written and marked for saving");
            h.m_246336_(chunk(center).m_6415_() != ChunkStatus.f_62326_, "Structure promoted a ProtoChunk");
            // Asks the level's chunk source for the center coordinates; a non-null result means a
            // live chunk exists at these far-off test coordinates.
            h.m_246336_(level.m_7726_().m_7131_(center.f_45578_, center.f_45579_) == null, "Structure synchronously generated a live chunk outside the region");
        }

        /**
         * Reads block entities through a fresh region; this also creates any of the eight
         * surrounding chunks that are absent, and those then join the next reload.
         */
        BlockEntity entity(BlockPos pos) { return region(new ChunkPos(pos)).m_7702_(pos); }
        BlockState state(BlockPos pos) { return chunk(new ChunkPos(pos)).m_8055_(pos); }

        void reload() { // Exercise actual server-chunk persistence, not only piece NBT.
            // Every cached chunk, neighbours included, is serialized before the map is cleared;
            // BlockEntity objects fetched before reload belong to the discarded chunks.
            var saved = new HashMap<ChunkPos, CompoundTag>();
            for (var entry : chunks.entrySet()) saved.put(entry.getKey(), ChunkSerializer.m_63454_(level, entry.getValue()));
            chunks.clear();
            saved.forEach((pos, tag) -> chunks.put(pos, ChunkSerializer.m_188230_(level, level.m_7726_().m_8484_(), pos, tag)));
        }
    }

    /**
     * Lists every chunk the bounding box overlaps, in z-then-x rows; >> 4 floors, so a min x of
     * 1_600_005 maps to chunk 100000 and an x of -1 to chunk -1.
     */
    private static List<ChunkPos> cells(RuinedComplexPiece piece) {
        var b = piece.m_73547_(); var cells = new ArrayList<ChunkPos>();
        for (int z = b.m_162398_() >> 4; z <= b.m_162401_() >> 4; z++) for (int x = b.m_162395_() >> 4; x <= b.m_162399_() >> 4; x++) cells.add(new ChunkPos(x, z));
        return cells;
    }

    private static void verifyStations(GameTestHelper h, Terrain terrain, RuinedComplexPiece piece) {
        // Each mask must equal 3, meaning both bits are set: two loot chests and two spawners make
        // the four stations.
        h.m_246336_(piece.chestMask() == 3 && piece.spawnerMask() == 3, "Chunked generation did not finish all four persistent stations");
        for (var pos : List.of(piece.local(3, 1, 16), piece.local(11, 1, 5))) {
            h.m_246336_(terrain.entity(pos) instanceof ChestBlockEntity, "Missing protochunk loot chest at " + pos);
            var tag = terrain.entity(pos).m_187482_();
            // Only the table name is compared; the laboratory flag picks one of the two names for
            // both chests.
            h.m_246336_(tag.m_128461_("LootTable").equals("axiom:chests/" + (piece.laboratory ? "abandoned_laboratory" : "industrial_ruin")), "Wrong or absent natural loot table: " + tag);
        }
        int station = 0;
        for (var pos : List.of(piece.local(7, 1, 16), piece.local(11, 1, 12))) {
            h.m_246336_(terrain.entity(pos) instanceof SpawnerBlockEntity, "Missing protochunk spawner at " + pos);
            var tag = ((SpawnerBlockEntity) terrain.entity(pos)).m_59801_().m_186381_(new CompoundTag());
            // station advances only when laboratory is true, because && skips station++ otherwise:
            // a lab expects lab_mutant and then security_sentinel, and a non-lab piece expects
            // security_sentinel at both spawners.
            String first = piece.laboratory && station++ == 0 ? "lab_mutant" : "security_sentinel";
            h.m_246336_(tag.m_128469_("SpawnData").m_128469_("entity").m_128461_("id").equals("axiom:" + first), "The original first SpawnData changed: " + tag);
            var pool = new HashMap<String, Integer>();
            // Type 10 selects compound entries in the NBT list; the pool is keyed by entity id, so
            // a repeated id keeps only its last weight and cannot match the expected map.
            for (var entry : tag.m_128437_("SpawnPotentials", 10)) {
                var value = (CompoundTag) entry;
                pool.put(value.m_128469_("data").m_128469_("entity").m_128461_("id"), value.m_128451_("weight"));
            }
            var expected = piece.laboratory
                ? Map.of("axiom:lab_mutant", 7, "axiom:spore_carrier", 3)
                : Map.of("axiom:security_sentinel", 6, "axiom:scrap_crawler", 3, "axiom:arc_warden", 1);
            h.m_246336_(pool.equals(expected), "Natural spawner pool was lost or changed: " + pool);
            // Both spawners in both variants must keep SpawnCount 2, MaxNearbyEntities 4 and
            // RequiredPlayerRange 12.
            h.m_246336_(tag.m_128448_("SpawnCount") == 2 && tag.m_128448_("MaxNearbyEntities") == 4 && tag.m_128448_("RequiredPlayerRange") == 12,
                "Spawner density limits changed");
        }
    }

    @GameTest(m_177046_ = "test_empty", m_177042_ = 200)
    public static void bothRuinsDecorateProtoChunksInAllFacingsWithoutLiveChunkRequests(GameTestHelper h) {
        int iteration = 0;
        for (boolean lab : new boolean[] {true, false}) for (var facing : FACINGS) {
            var terrain = new Terrain(h.m_177100_());
            // Each iteration shifts x by 128 blocks (eight chunks), so the eight pieces sit at x
            // from 1_600_005 to 1_600_901.
            var piece = new RuinedComplexPiece(new BlockPos(1_600_005 + iteration++ * 128, 64, 1_600_007), facing, lab);
            var order = cells(piece); Collections.reverse(order);
            for (var chunk : order) terrain.place(h, piece, chunk);
            verifyStations(h, terrain, piece);
            h.m_246336_(terrain.state(piece.local(0,0,0)).m_60713_(Blocks.f_50223_), "Rotated foundation was not generated");
            h.m_246336_(terrain.state(piece.local(7,1,0)).m_60795_(), "Rotated entrance was blocked");
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty", m_177042_ = 200)
    public static void protoChunkAndPieceReloadResumeWithoutResettingLootOrSpawnerState(GameTestHelper h) {
        for (boolean lab : new boolean[] {true, false}) {
            var terrain = new Terrain(h.m_177100_());
            // The two variants sit 128 blocks apart in x, and both face SOUTH.
            var piece = new RuinedComplexPiece(new BlockPos(lab ? 1_800_005 : 1_800_133, 64, 1_800_007), Direction.SOUTH, lab);
            var order = cells(piece); var first = new ChunkPos(piece.local(3, 1, 16));
            terrain.place(h, piece, first);
            var partial = piece.m_192644_(StructurePieceSerializationContext.m_192770_(h.m_177100_()));
            int beforeChests = piece.chestMask(), beforeSpawners = piece.spawnerMask();
            // A partial start needs at least one chest bit and must not already have all four
            // stations; otherwise the resume path would go untested.
            h.m_246336_(beforeChests != 0 && (beforeChests != 3 || beforeSpawners != 3), "Fixture did not stop at a genuinely partial start");
            // The piece is rebuilt from the tag saved before reload, so only the serialized masks
            // carry progress forward.
            terrain.reload(); piece = new RuinedComplexPiece(partial);
            h.m_246336_(piece.chestMask() == beforeChests && piece.spawnerMask() == beforeSpawners, "Partial placement bits did not round trip");
            for (var chunk : order) terrain.place(h, piece, chunk);
            verifyStations(h, terrain, piece);

            // Simulate player interaction and station initialization, then prove save/load/replay cannot reset either.
            var chest = (ChestBlockEntity) terrain.entity(piece.local(3, 1, 16));
            // m_59626_(null, 0L) is called and 7 Items.f_42415_ go into slot 0, giving the chest
            // contents that a refill or reset would change.
            chest.m_59626_(null, 0L); chest.m_6836_(0, new ItemStack(Items.f_42415_, 7));
            var spawner = (SpawnerBlockEntity) terrain.entity(piece.local(7, 1, 16));
            var tuned = spawner.m_59801_().m_186381_(new CompoundTag());
            // Delay 777 and SpawnCount 1 differ from the generated SpawnCount of 2 that
            // verifyStations requires, so a reset would show in the tag comparison.
            tuned.m_128376_("Delay", (short)777); tuned.m_128376_("SpawnCount", (short)1);
            spawner.m_59801_().m_151328_(null, spawner.m_58899_(), tuned);
            // These tags are captured after the edits and before the final reload, and the
            // replayed chunks must equal them exactly.
            var chestBefore = chest.m_187482_(); var spawnerBefore = spawner.m_187482_();
            var completed = piece.m_192644_(StructurePieceSerializationContext.m_192770_(h.m_177100_()));
            // order was already walked forward above, so reversing it replays from the last cell
            // back to the first.
            terrain.reload(); piece = new RuinedComplexPiece(completed); Collections.reverse(order);
            for (var chunk : order) terrain.place(h, piece, chunk);
            h.m_246336_(terrain.entity(piece.local(3, 1, 16)).m_187482_().equals(chestBefore), "Saved/replayed chunk refilled or reset an opened chest");
            h.m_246336_(terrain.entity(piece.local(7, 1, 16)).m_187482_().equals(spawnerBefore), "Saved/replayed chunk reset its live spawner state");
            h.m_246336_(piece.chestMask() == 3 && piece.spawnerMask() == 3, "Completed station bits changed on replay");
        }
        h.m_177412_();
    }

    private RuinedWorldgenGameTests() {}
}
