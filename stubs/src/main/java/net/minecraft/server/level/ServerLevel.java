// Stand-in for Minecraft net.minecraft.server.level.ServerLevel: members this mod calls, plain behaviour.
package net.minecraft.server.level;

import net.minecraft.client.multiplayer.ClientLevel;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements WorldGenLevel {
    /**
     * Fixed at 3 here, whereas Minecraft reads the randomTickSpeed game rule every tick, so
     * changing that rule changes nothing in this stub.
     */
    private static final int RANDOM_TICK_SPEED = 3;
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ChunkGenerator generator = new ChunkGenerator(-61);
    private final ServerChunkCache chunkCache = new ServerChunkCache(this, generator);
    private final LongSet forcedChunks = new LongOpenHashSet();
    private final StructureManager structureManager = new StructureManager();
    private final StructureTemplateManager templates = new StructureTemplateManager();
    /** The latest particles sent to clients, in order (the host draws nothing). */
    public final List<SentParticles> particles = new ArrayList<>();

    public record SentParticles(ServerPlayer player, ParticleOptions particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() { return server; }

    @Override
    public ServerLevel m_6018_() { return this; }

    @Override
    public RecipeManager m_7465_() { return server.m_129894_(); }

    @Override
    public RegistryAccess m_9598_() { return server.m_206579_(); }

    public DimensionDataStorage m_8895_() { return dataStorage; }

    @Override
    public ServerChunkCache m_7726_() { return chunkCache; }

    public StructureManager m_215010_() { return structureManager; }

    public StructureTemplateManager m_215082_() { return templates; }

    /** Forces a chunk to stay loaded (loads it now); true when the set changed. */
    public boolean m_8602_(int x, int z, boolean forced) {
        long id = ChunkPos.m_45589_(x, z);
        if (forced) m_6522_(x, z, ChunkStatus.f_62326_, true);
        return forced ? forcedChunks.add(id) : forcedChunks.remove(id);
    }

    public LongSet m_8902_() { return LongSets.unmodifiable(forcedChunks); }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : allEntities()) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    public int m_8767_(ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        record(new SentParticles(null, particle, x, y, z, count, dx, dy, dz, speed));
        int sent = 0;
        for (ServerPlayer player : m_6907_()) if (inRange(player, false, x, y, z)) sent++;
        return sent;
    }

    /** Sent when the player is in this level within 32 blocks (512 with longDistance). */
    public boolean m_8624_(ServerPlayer player, ParticleOptions particle, boolean longDistance, double x, double y, double z,
            int count, double dx, double dy, double dz, double speed) {
        if (!inRange(player, longDistance, x, y, z)) return false;
        record(new SentParticles(player, particle, x, y, z, count, dx, dy, dz, speed));
        return true;
    }

    private void record(SentParticles sent) {
        if (particles.size() >= KEPT_RECORDS) particles.remove(0);
        particles.add(sent);
    }

    private boolean inRange(ServerPlayer player, boolean longDistance, double x, double y, double z) {
        return player.m_9236_() == this && player.m_20275_(x, y, z) <= (longDistance ? 512 * 512 : 32 * 32);
    }

    /** Sends the block update to the connected clients whose level mirrors this one. */
    @Override
    public void m_7260_(BlockPos pos, BlockState old, BlockState state, int flags) {
        for (ServerPlayer player : m_6907_()) {
            if (player.clientPlayer != null && player.clientPlayer.m_9236_() instanceof ClientLevel client) client.blockUpdated(pos);
        }
    }

    /** The y a player stands at on the flat ground at (x, z). */
    public int spawnHeight(int x, int z) {
        return generator.m_214096_(x, z, Heightmap.Types.WORLD_SURFACE, this, null);
    }

    /** Superflat ground: bedrock, two dirt, grass on top; then the structures the structure sets start here. */
    @Override
    protected void generate(LevelChunk chunk) {
        ChunkPos pos = chunk.m_7697_();
        int top = generator.m_214096_(pos.m_45604_(), pos.m_45605_(), Heightmap.Types.WORLD_SURFACE, this, null) - 1;
        for (int x = pos.m_45604_(); x <= pos.m_45608_(); x++) {
            for (int z = pos.m_45605_(); z <= pos.m_45609_(); z++) {
                for (int y = m_141937_(); y <= top; y++) {
                    BlockState state = y == m_141937_() ? Blocks.f_50752_.m_49966_() : y == top ? Blocks.f_50440_.m_49966_() : Blocks.f_50493_.m_49966_();
                    putState(new BlockPos(x, y, z), state);
                }
            }
        }
        if (m_46472_() == f_46428_) generator.placeStructures(this, chunk);
    }

    /** Keeps the chunks within two chunks of each player loaded, ticks the level, then random ticks. */
    @Override
    public void tick() {
        for (ServerPlayer player : m_6907_()) {
            ChunkPos at = new ChunkPos(player.m_20183_());
            for (int dx = -2; dx <= 2; dx++) {
                // The loaded area is a fixed two-chunk radius around each player, whereas
                // Minecraft keeps chunks loaded out to the server's view distance.
                for (int dz = -2; dz <= 2; dz++) m_6522_(at.f_45578_ + dx, at.f_45579_ + dz, ChunkStatus.f_62326_, true);
            }
        }
        super.tick();
        randomTicks();
    }

    /** Vanilla's default randomTickSpeed: 3 random positions per 16x16x16 section each tick. */
    private void randomTicks() {
        RandomSource random = m_213780_();
        // Every loaded chunk and every section gets random ticks here. Minecraft random ticks only
        // chunks near a player, and skips sections with no randomly ticking blocks.
        for (LevelChunk chunk : loadedChunks()) {
            ChunkPos pos = chunk.m_7697_();
            for (int sectionY = m_141937_(); sectionY < m_151558_(); sectionY += 16) {
                for (int i = 0; i < RANDOM_TICK_SPEED; i++) {
                    BlockPos at = new BlockPos(pos.m_45604_() + random.m_188503_(16), sectionY + random.m_188503_(16), pos.m_45605_() + random.m_188503_(16));
                    BlockState state = m_8055_(at);
                    // Only the block state is random ticked; Minecraft also random ticks the fluid
                    // state at the chosen position.
                    if (state.m_60823_()) state.m_222972_(this, at, random);
                }
            }
        }
    }

    @Override
    protected void runScheduledTick(BlockState state, BlockPos pos) {
        state.m_222963_(this, pos, m_213780_());
    }
}
