// Stand-in for Minecraft net.minecraft.world.level.Level: members this mod calls, plain behaviour.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;

/**
 * A level held in memory: block states by position (air where none is set), block entities,
 * entities by id, game time, scheduled block ticks and a chunk table that marks which chunks are loaded.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    private static final Direction[] UPDATE_ORDER = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private final ChunkSource chunkSource = new ChunkSource(this);
    private final DamageSources damageSources = new DamageSources();
    private long gameTime;
    /** How many recent sounds (and, on a server level, particles) are kept. */
    protected static final int KEPT_RECORDS = 1000;
    /** The latest sounds played in this level, in order (the host has no audio). */
    public final List<PlayedSound> sounds = new ArrayList<>();

    public record PlayedSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    private record ScheduledTick(BlockPos pos, Block block, long time) {
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    public RandomSource m_213780_() { return f_46441_; }

    public ResourceKey<Level> m_46472_() { return dimension; }

    public GameRules m_46469_() { return gameRules; }

    public WorldBorder m_6857_() { return worldBorder; }

    @Override
    public Difficulty m_46791_() {
        MinecraftServer server = m_7654_();
        // With no server this stub answers NORMAL, while Minecraft reads the difficulty from the
        // level data.
        return server == null ? Difficulty.NORMAL : server.m_129910_().m_5472_();
    }

    public DamageSources m_269111_() { return damageSources; }

    public long m_46467_() { return gameTime; }

    public MinecraftServer m_7654_() { return null; }

    public abstract RecipeManager m_7465_();

    public abstract RegistryAccess m_9598_();

    // ---- chunks

    public ChunkSource m_7726_() { return chunkSource; }

    @Override
    public ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean load) {
        ChunkPos pos = new ChunkPos(x, z);
        LevelChunk chunk = chunks.get(pos);
        // The status argument is ignored: a chunk is either absent or fully created.
        if (chunk == null && load) {
            chunk = new LevelChunk(this, pos);
            chunks.put(pos, chunk);
            generate(chunk);
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this));
        }
        return chunk;
    }

    /** Fills a newly loaded chunk; a plain level starts empty. */
    protected void generate(LevelChunk chunk) {
    }

    /** Stores a state without hooks or updates (terrain generation). */
    protected void putState(BlockPos pos, BlockState state) {
        if (state.m_60795_()) states.remove(pos);
        else states.put(pos.m_7949_(), state);
    }

    public LevelChunk m_6325_(int x, int z) { return (LevelChunk) m_6522_(x, z, ChunkStatus.f_62326_, true); }

    public LevelChunk m_46745_(BlockPos pos) {
        return (LevelChunk) m_6522_(pos.m_123341_() >> 4, pos.m_123343_() >> 4, ChunkStatus.f_62326_, true);
    }

    public boolean m_46805_(BlockPos pos) {
        return !m_151570_(pos) && chunks.containsKey(new ChunkPos(pos));
    }

    public boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
    }

    // ---- blocks

    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Outside the build height this gives plain air, where Minecraft gives void air.
        BlockState state = states.get(pos);
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    @Override
    public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    public boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }

    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) { return m_6933_(pos, state, flags, 512); }

    /** Flags: 1 neighbour updates, 2 send to clients, 16 no neighbour shape updates, 64 moved by a piston. */
    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (m_151570_(pos)) return false;
        pos = pos.m_7949_();
        ChunkAccess chunk = m_6522_(pos.m_123341_() >> 4, pos.m_123343_() >> 4, ChunkStatus.f_62326_, true);
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        // No light, heightmap or comparator-output updates follow here, unlike Minecraft's
        // setBlock.
        chunk.m_8092_(true);
        boolean moving = (flags & 64) != 0;
        if (state.m_60795_()) states.remove(pos);
        else states.put(pos, state);
        if (!f_46443_) old.m_60753_(this, pos, state, moving);
        if (old.m_155947_() && !state.m_60713_(old.m_60734_())) m_46747_(pos);
        if (state.m_155947_()) {
            BlockEntity existing = blockEntities.get(pos);
            if (existing == null || existing.m_58901_()) {
                if (state.m_60734_() instanceof EntityBlock entityBlock) {
                    BlockEntity created = entityBlock.m_142194_(pos, state);
                    if (created != null) m_151523_(created);
                }
            } else {
                existing.m_155250_(state);
            }
        }
        if (!f_46443_) state.m_60696_(this, pos, old, moving);
        if (m_8055_(pos) != state) return true;
        // Flag 4 is not read here; in Minecraft it stops a client re-render.
        if ((flags & 2) != 0) m_7260_(pos, old, state, flags);
        if ((flags & 1) != 0 && (f_46443_ || !MinecraftForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(this, pos, state)))) m_46672_(pos, old.m_60734_());
        if ((flags & 16) == 0 && recursionLeft > 0) {
            // Only the new state's direct neighbour shapes are updated, without the indirect
            // passes and without passing recursionLeft - 1 on as Minecraft does.
            state.m_60705_(this, pos, flags & ~33);
        }
        return true;
    }

    public boolean m_7471_(BlockPos pos, boolean moving) {
        return m_7731_(pos, m_6425_(pos).m_76188_(), 3 | (moving ? 64 : 0));
    }

    public boolean m_46961_(BlockPos pos, boolean drop) { return m_7740_(pos, drop, null, 512); }

    public boolean m_7740_(BlockPos pos, boolean drop, Entity breaker, int recursionLeft) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (drop && !f_46443_) Block.m_49881_(state, this, pos, m_7702_(pos), breaker, ItemStack.f_41583_);
        // No break effect or game event is sent, unlike Minecraft's destroyBlock.
        return m_6933_(pos, m_6425_(pos).m_76188_(), 3, recursionLeft);
    }

    public void m_46672_(BlockPos pos, Block from) {
        for (Direction direction : UPDATE_ORDER) m_46586_(pos.m_121945_(direction), from, pos);
    }

    public void m_46586_(BlockPos pos, Block from, BlockPos fromPos) {
        if (f_46443_) return;
        // The update runs at once, nested in the caller, while Minecraft's server level queues
        // neighbour updates and caps their chain depth.
        m_8055_(pos).m_60690_(this, pos, from, fromPos, false);
    }

    /** Tells clients a block changed; the in-memory host has no connection, so nothing is sent. */
    public void m_7260_(BlockPos pos, BlockState old, BlockState state, int flags) {
    }

    // ---- block entities

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        BlockEntity entity = blockEntities.get(pos);
        return entity == null || entity.m_58901_() ? null : entity;
    }

    public void m_151523_(BlockEntity entity) {
        BlockPos pos = entity.m_58899_().m_7949_();
        if (!m_8055_(pos).m_155947_()) return;
        entity.m_142339_(this);
        entity.m_6339_();
        BlockEntity previous = blockEntities.put(pos, entity);
        if (previous != null && previous != entity) previous.m_7651_();
    }

    public void m_151543_(BlockPos pos) {
        if (m_46805_(pos)) m_46745_(pos).m_8092_(true);
    }

    public void m_46747_(BlockPos pos) {
        BlockEntity entity = blockEntities.remove(pos);
        if (entity != null) entity.m_7651_();
    }

    // ---- redstone

    public int m_277185_(BlockPos pos, Direction direction) {
        // Only the state's own signal is read, while Minecraft also lets a conducting block carry
        // the direct signal reaching it.
        return m_8055_(pos).m_60746_(this, pos, direction);
    }

    public boolean m_276987_(BlockPos pos, Direction direction) { return m_277185_(pos, direction) > 0; }

    public boolean m_276867_(BlockPos pos) {
        for (Direction direction : Direction.values()) {
            if (m_276987_(pos.m_121945_(direction), direction)) return true;
        }
        return false;
    }

    // ---- scheduled ticks

    public void m_186460_(BlockPos pos, Block block, int delay) {
        // Duplicates are all kept and run, while Minecraft ignores a tick already scheduled for
        // the same position and block.
        scheduledTicks.add(new ScheduledTick(pos.m_7949_(), block, gameTime + delay));
    }

    // ---- entities

    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_() || entities.containsKey(entity.m_19879_()) || m_8791_(entity.m_20148_()) != null) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.put(entity.m_19879_(), entity);
        BlockPos at = entity.m_20183_();
        // Loading the chunk under the entity is this stub's own step; Minecraft's addFreshEntity
        // does not load it.
        m_6522_(at.m_123341_() >> 4, at.m_123343_() >> 4, ChunkStatus.f_62326_, true);
        return true;
    }

    /** Drops an entity that left this level for another one (dimension change). */
    public void forget(Entity entity) { entities.remove(entity.m_19879_()); }

    public Entity m_6815_(int id) {
        Entity entity = entities.get(id);
        return entity == null || entity.m_213877_() ? null : entity;
    }

    /** An entity by id, or one of the parts of a multipart entity. */
    public Entity m_143317_(int id) {
        Entity entity = m_6815_(id);
        if (entity != null) return entity;
        for (Entity owner : entities.values()) {
            if (owner.m_213877_() || !owner.isMultipartEntity() || owner.getParts() == null) continue;
            for (Entity part : owner.getParts()) if (part.m_19879_() == id) return part;
        }
        return null;
    }

    public Entity m_8791_(UUID id) {
        for (Entity entity : entities.values()) if (!entity.m_213877_() && entity.m_20148_().equals(id)) return entity;
        return null;
    }

    /** A copy of the loaded chunks. */
    protected List<LevelChunk> loadedChunks() { return new ArrayList<>(chunks.values()); }

    /** Host (the frame's block-entity pass): the block entities in the level that are not removed. */
    public List<BlockEntity> allBlockEntities() {
        List<BlockEntity> list = new ArrayList<>();
        for (BlockEntity entity : blockEntities.values()) if (!entity.m_58901_()) list.add(entity);
        return list;
    }

    /** Every entity in the level that is not removed. */
    public List<Entity> allEntities() {
        List<Entity> list = new ArrayList<>();
        for (Entity entity : entities.values()) if (!entity.m_213877_()) list.add(entity);
        return list;
    }

    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : allEntities()) if (entity instanceof Player player) players.add(player);
        return players;
    }

    /** The entities whose box meets the given one, and the parts of multipart entities, as the level's part map adds them. */
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> list = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (entity != except && entity.m_20191_().m_82381_(box) && filter.test(entity)) list.add(entity);
            if (!entity.isMultipartEntity() || entity.getParts() == null) continue;
            for (Entity part : entity.getParts()) {
                if (part != except && part.m_20191_().m_82381_(box) && filter.test(part)) list.add(part);
            }
        }
        return list;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> list = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(box)) {
                T cast = type.cast(entity);
                if (filter.test(cast)) list.add(cast);
            }
        }
        return list;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); }

    public boolean m_7966_(Player player, BlockPos pos) { return worldBorder.m_61937_(pos); }

    // ---- collisions and ray casts

    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        CollisionContext context = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
        int x0 = (int) Math.floor(box.f_82288_ - 1.0E-7) - 1, x1 = (int) Math.floor(box.f_82291_ + 1.0E-7) + 1;
        int y0 = (int) Math.floor(box.f_82289_ - 1.0E-7) - 1, y1 = (int) Math.floor(box.f_82292_ + 1.0E-7) + 1;
        int z0 = (int) Math.floor(box.f_82290_ - 1.0E-7) - 1, z1 = (int) Math.floor(box.f_82293_ + 1.0E-7) + 1;
        for (BlockPos pos : BlockPos.m_121976_(x0, y0, z0, x1, y1, z1)) {
            BlockState state = m_8055_(pos);
            if (state.m_60795_()) continue;
            VoxelShape shape = state.m_60742_(this, pos, context);
            if (shape.m_83281_()) continue;
            VoxelShape moved = shape.m_83216_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            for (AABB part : moved.m_83299_()) {
                if (part.m_82381_(box)) {
                    shapes.add(moved);
                    break;
                }
            }
        }
        return shapes;
    }

    public boolean m_45756_(Entity entity, AABB box) {
        // Entity collision shapes, such as a boat's, are not counted, unlike Minecraft's
        // noCollision.
        return !m_186434_(entity, box).iterator().hasNext() && worldBorder.m_61935_(box);
    }

    public boolean m_45786_(Entity entity) { return m_45756_(entity, entity.m_20191_()); }

    public BlockHitResult m_45547_(ClipContext context) {
        return BlockGetter.m_151361_(context.m_45693_(), context.m_45702_(), context, (ctx, pos) -> {
            BlockState state = m_8055_(pos);
            FluidState fluid = m_6425_(pos);
            BlockHitResult blockHit = m_45558_(ctx.m_45693_(), ctx.m_45702_(), pos, ctx.m_45694_(state, this, pos), state);
            BlockHitResult fluidHit = ctx.m_45698_(fluid, this, pos).m_83220_(ctx.m_45693_(), ctx.m_45702_(), pos);
            if (blockHit == null) return fluidHit;
            if (fluidHit == null) return blockHit;
            return ctx.m_45693_().m_82557_(blockHit.m_82450_()) <= ctx.m_45693_().m_82557_(fluidHit.m_82450_()) ? blockHit : fluidHit;
        }, ctx -> {
            Vec3 d = ctx.m_45693_().m_82546_(ctx.m_45702_());
            return BlockHitResult.m_82426_(ctx.m_45702_(), Direction.m_122372_(d.f_82479_, d.f_82480_, d.f_82481_), BlockPos.m_274446_(ctx.m_45702_()));
        });
    }

    public BlockHitResult m_45558_(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape, BlockState state) {
        // The interaction shape is not consulted, while Minecraft takes the hit face from it when
        // it is hit nearer.
        return shape.m_83220_(from, to, pos);
    }

    // ---- effects

    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(player, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }

    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (sounds.size() >= KEPT_RECORDS) sounds.remove(0);
        sounds.add(new PlayedSound(player, x, y, z, sound, source, volume, pitch));
    }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** The same explosion; fire is not rebuilt. */
    public Explosion m_255391_(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return m_254849_(source, x, y, z, radius, interaction);
    }

    public Explosion m_254849_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        // Any interaction but NONE breaks blocks; the mobGriefing rule Minecraft reads for MOB is
        // not checked, and no explosion events are posted.
        Explosion explosion = new Explosion(this, source, x, y, z, radius, interaction != ExplosionInteraction.NONE);
        explosion.m_46061_();
        explosion.m_46075_(true);
        return explosion;
    }

    // ---- ticking

    /** One game tick: time, due scheduled block ticks, block-entity tickers, then entities. */
    public void tick() {
        gameTime++;
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext(); ) {
            ScheduledTick tick = it.next();
            if (tick.time <= gameTime) {
                due.add(tick);
                it.remove();
            }
        }
        for (ScheduledTick tick : due) {
            BlockState state = m_8055_(tick.pos);
            if (state.m_60713_(tick.block)) runScheduledTick(state, tick.pos);
        }
        // Block entities tick before entities here, while Minecraft's server level ticks entities
        // first and also runs random ticks, fluid ticks and weather.
        for (BlockEntity entity : new ArrayList<>(blockEntities.values())) {
            if (!entity.m_58901_()) tickBlockEntity(entity);
        }
        for (Entity entity : allEntities()) {
            if (!entity.m_213877_() && !entity.m_20159_()) tickEntity(entity);
        }
        entities.values().removeIf(Entity::m_213877_);
    }

    /**
     * Empty here, so a due tick does nothing unless a subclass acts, while Minecraft's server
     * level calls the state's tick.
     */
    protected void runScheduledTick(BlockState state, BlockPos pos) {
    }

    private <T extends BlockEntity> void tickBlockEntity(T entity) {
        BlockState state = entity.m_58900_();
        if (!(state.m_60734_() instanceof EntityBlock block)) return;
        @SuppressWarnings("unchecked")
        BlockEntityTicker<T> ticker = (BlockEntityTicker<T>) block.m_142354_(this, state, entity.m_58903_());
        if (ticker != null) ticker.m_155252_(this, entity.m_58899_(), state, entity);
    }

    // The level counts an entity's ticks before ticking it, riders included.
    private void tickEntity(Entity entity) {
        // Old position and rotation are not saved first, unlike Minecraft.
        entity.f_19797_++;
        entity.m_8119_();
        tickPassengers(entity);
    }

    private void tickPassengers(Entity vehicle) {
        for (Entity passenger : vehicle.m_20197_()) {
            // A removed passenger is just skipped, while Minecraft makes it stop riding.
            if (passenger.m_213877_()) continue;
            passenger.f_19797_++;
            passenger.m_6083_();
            tickPassengers(passenger);
        }
    }
}
