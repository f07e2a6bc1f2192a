/*
 * Builds a chosen plant layout into the world for a player holding a CreativeStructureGunItem, and
 * can later reverse that build, writing blocks over several server ticks. build and undo check
 * every cell up front, record a ConstructionJournal entry and queue a Job keyed by the player's
 * UUID in the shared JOBS map. tick, called from serverTick at the end of each server tick for
 * every level, then applies up to CELLS_PER_TICK steps per job, followed by a pass that settles
 * side-connection flags around the touched cells. Before each write, the cell is checked again
 * against its recorded state, and break and place events are posted for it. The internalEvents
 * flag keeps those self-posted events from reaching markChanged, which marks placed journal cells
 * as conflicted whenever anything else edits them, so undo will not restore over such a cell.
 */
package dev.axiom.industrial.construction;

import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.PlantLayouts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Transactional creative construction with bounded world application. */
@Mod.EventBusSubscriber(modid = "axiom")
public final class ConstructionService {
    /**
     * Layouts with more cells than this, or with no cells, are rejected before any world checks
     * run.
     */
    public static final int MAX_CELLS = 32_768;
    /**
     * Budget of loop steps per job per tick, shared by the change phase and the finishing phase; a
     * skipped cell still uses one step. Example: 1,300 changes take 512, 512 and then 276 steps,
     * and the connection pass starts on the following tick.
     */
    public static final int CELLS_PER_TICK = 512;
    /**
     * Global cap on queued jobs across all players and levels; both build and undo refuse to start
     * once it is reached.
     */
    public static final int MAX_JOBS = 4;
    /**
     * Single flag value used for every block write here, for the connection pass and for the
     * snapshot handed to placement events.
     */
    private static final int FLAGS = 50;
    /**
     * Indexed by the layout rotation modulo 4; the same index selects the matching entry in
     * ROTATIONS.
     */
    private static final Direction[] FACINGS = {
            Direction.NORTH,
            Direction.EAST,
            Direction.SOUTH,
            Direction.WEST
    };
    /**
     * Entry i is the block-state rotation applied to every placed block when the layout is turned
     * to FACINGS[i].
     */
    private static final Rotation[] ROTATIONS = {
            Rotation.NONE,
            Rotation.CLOCKWISE_90,
            Rotation.CLOCKWISE_180,
            Rotation.COUNTERCLOCKWISE_90
    };
    /**
     * At most one job per player UUID. Insertion order decides which job tick processes first, and
     * tick removes finished or stopped jobs through the iterator.
     */
    private static final Map<UUID, Job> JOBS = new LinkedHashMap<>();
    /**
     * Set only while cancelled posts its own events, so the subscribers below ignore them; the
     * finally block clears it even if a handler throws.
     */
    private static boolean internalEvents;

    /**
     * Progress of one build or undo: which change comes next, the connection pass over
     * neighbouring cells, and counters for the final report.
     */
    private static final class Job {
        final ServerPlayer player;
        final ServerLevel level;
        final InteractionHand hand;
        final ConstructionJournal.Entry entry;
        final boolean undo;
        /**
         * Copy of the entry's change list, so sorting it never reorders the journal. The Change
         * objects themselves are shared, so the placed flag, the after state and afterTag set here
         * are written into the journal entry.
         */
        final List<ConstructionJournal.Change> sequence;
        /**
         * Every changed position plus its six neighbours, deduplicated in first-seen order; this
         * is the work list for the finishing phase.
         */
        final List<BlockPos> finalPositions;
        final Map<BlockPos, ConstructionJournal.Change> byPosition = new HashMap<>();
        /**
         * Positions this job claims against other jobs. build replaces it with every layout cell,
         * including cells that needed no change.
         */
        Set<BlockPos> footprint;
        /**
         * Next position in sequence during the change phase.
         */
        int index;
        /**
         * Next position in finalPositions during the finishing phase.
         */
        int finalIndex;
        /**
         * changed counts cells actually written; skipped counts undo cells left alone because they
         * were no longer as built.
         */
        int changed;
        int skipped;
        /**
         * interrupted ends the job at once, while finishing switches the loop from sequence to
         * finalPositions.
         */
        boolean interrupted;
        boolean finishing;

        Job(ServerPlayer player, InteractionHand hand,
            ConstructionJournal.Entry entry, boolean undo) {
            this.player = player;
            // The level is fixed when the job is created; tick drops the job if the player is
            // later in a different level.
            this.level = player.m_284548_();
            this.hand = hand;
            this.entry = entry;
            this.undo = undo;
            this.sequence = new ArrayList<>(entry.changes);
            this.footprint = new HashSet<>();
            var neighbours = new LinkedHashSet<BlockPos>();
            for (var change : sequence) {
                footprint.add(change.pos);
                byPosition.put(change.pos, change);
                neighbours.add(change.pos);
                // Neighbours on all six sides are queued so that connection flags on adjacent,
                // unrecorded blocks get recomputed too.
                for (var direction : Direction.values()) {
                    neighbours.add(change.pos.m_121945_(direction));
                }
            }
            this.finalPositions = new ArrayList<>(neighbours);
            // For undo, changes with a saved block-entity tag move to the front. The list sort is
            // stable, so the other changes keep their build order.
            if (undo) {
                sequence.sort(Comparator.comparingInt(
                        change -> change.afterTag == null ? 1 : 0));
            }
        }
    }

    /**
     * Requires a non-null player and hand, two checks on the player, and a
     * CreativeStructureGunItem held in that hand. tick re-runs this before every cell.
     */
    public static boolean authorized(ServerPlayer player, InteractionHand hand) {
        return player != null && hand != null
                && player.m_7500_()
                && !player.m_5833_()
                && player.m_21120_(hand).m_41720_() instanceof CreativeStructureGunItem;
    }

    public static boolean busy(UUID owner) {
        return JOBS.containsKey(owner);
    }

    /**
     * floorMod keeps out-of-range values in range: -1 gives 3, which is WEST, and 5 gives 1, which
     * is EAST.
     */
    public static Direction facing(int rotation) {
        return FACINGS[Math.floorMod(rotation, 4)];
    }

    /**
     * Block x and z are shifted right by 4 to get chunk coordinates, so x=17 gives chunk 1 and
     * x=-1 gives chunk -1. A non-null lookup result counts as loaded.
     */
    public static boolean loaded(ServerLevel level, BlockPos pos) {
        return level.m_7726_().m_7587_(
                pos.m_123341_() >> 4, pos.m_123343_() >> 4, ChunkStatus.f_62326_, false) != null;
    }

    /**
     * A position must pass the level's height check and border check and lie in a loaded chunk;
     * used both before queueing and again for each cell while the job runs.
     */
    private static boolean accessible(ServerPlayer player, BlockPos pos) {
        var level = player.m_284548_();
        return !level.m_151570_(pos)
                && level.m_6857_().m_61937_(pos)
                && loaded(level, pos);
    }

    /**
     * Two separate checks, one through the level and one through the player with the held stack;
     * both must pass.
     */
    private static boolean permitted(ServerPlayer player, InteractionHand hand, BlockPos pos) {
        return player.m_284548_().m_7966_(player, pos)
                && player.m_36204_(pos, Direction.UP, player.m_21120_(hand));
    }

    /**
     * Any position that currently holds a block entity counts as protected, so build never
     * overwrites one. The same applies to the listed block, to states whose m_60800_ value is
     * negative, and to states passing m_155947_.
     */
    private static boolean protectedBlock(ServerLevel level, BlockPos pos, BlockState state) {
        return state.m_60713_(Blocks.f_50752_)
                || state.m_60800_(level, pos) < 0.0F
                || state.m_155947_()
                || level.m_7702_(pos) != null;
    }

    /**
     * Always returns false, so validation code can end with return fail(...).
     */
    private static boolean fail(ServerPlayer player, String reason) {
        player.m_5661_(Component.m_237113_("Строитель: " + reason), true);
        return false;
    }

    /**
     * Starts with a space so it can be appended directly to a message, for example " [10, 64,
     * -3]".
     */
    private static String at(BlockPos pos) {
        return " [" + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_() + "]";
    }

    /**
     * Casts a ray 64 blocks along the player's view against block outlines, ignoring fluids. For
     * an unloaded block, or one failing the level's height check, it reports a result at the
     * block's centre instead of reading the state there. If nothing is hit, it reports the ray's
     * end point.
     */
    public static BlockHitResult target(ServerPlayer player) {
        var level = player.m_284548_();
        var from = player.m_146892_();
        var to = from.m_82549_(player.m_20154_().m_82490_(64.0));
        var context = new ClipContext(
                from, to, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player);
        return BlockGetter.m_151361_(from, to, context, (ctx, pos) -> {
            if (!loaded(level, pos) || level.m_151570_(pos)) {
                return BlockHitResult.m_82426_(Vec3.m_82512_(pos),
                        Direction.UP, pos);
            }
            var state = level.m_8055_(pos);
            var shape = ctx.m_45694_(state, level, pos);
            return level.m_45558_(from, to, pos, shape, state);
        }, ctx -> BlockHitResult.m_82426_(to, Direction.UP, BlockPos.m_274446_(to)));
    }

    /**
     * Builds the full change list and returns false on the first failing cell, before anything is
     * written. Only after every check passes is the entry journaled and the job queued.
     */
    public static boolean build(ServerPlayer player, InteractionHand hand) {
        if (!authorized(player, hand)) {
            return false;
        }
        if (busy(player.m_20148_()) || JOBS.size() >= MAX_JOBS) {
            return fail(player, "дождитесь завершения текущих работ.");
        }
        var stack = player.m_21120_(hand);
        var selected = CreativeStructureGunItem.selection(stack);
        var plant = PlantLayouts.get(selected);
        if (plant == null || plant.cells().isEmpty()
                || plant.cells().size() > MAX_CELLS) {
            return fail(player, "выберите доступную структуру в каталоге.");
        }
        var target = target(player);
        // The ray must end on the top face of a block; anything else, including the fallbacks from
        // target, is rejected.
        if (target.m_6662_() != HitResult.Type.BLOCK
                || target.m_82434_() != Direction.UP) {
            return fail(player, "наведите на верхнюю поверхность в пределах 64 блоков.");
        }
        int rotation = CreativeStructureGunItem.rotation(stack);
        var turn = facing(rotation);
        var level = player.m_284548_();
        // The layout is lifted by 1 - bounds()[1] above the hit block. For example, a value of 0
        // places origin one block above it, and -2 places it three above.
        var origin = target.m_82425_().m_6630_(1 - plant.bounds()[1]);
        boolean replace = CreativeStructureGunItem.replace(stack);
        var changes = new ArrayList<ConstructionJournal.Change>();
        var occupied = new HashSet<BlockPos>();
        for (var cell : plant.cells()) {
            var pos = PlantLayouts.world(origin, turn, cell);
            // Two cells mapping to the same world position would make the journal ambiguous, so
            // the whole build is refused.
            if (!occupied.add(pos)) {
                return fail(player, "схема содержит повторяющиеся координаты.");
            }
            if (!accessible(player, pos)) {
                return fail(player, "область выходит за высоту, границу мира "
                        + "или загруженные чанки." + at(pos));
            }
            if (!permitted(player, hand, pos)) {
                return fail(player, "эта территория защищена."
                        + at(pos));
            }
            var before = level.m_8055_(pos);
            BlockState after;
            // The id "air" maps straight to an air state; every other id must resolve to a
            // registered block, whose default state is then rotated to match the layout turn.
            if (cell.id().equals("air")) {
                after = Blocks.f_50016_.m_49966_();
            } else {
                var key = PlantLayouts.key(cell.id());
                if (!BuiltInRegistries.f_256975_.m_7804_(key)) {
                    return fail(player, "блок схемы отсутствует: " + cell.id());
                }
                after = BuiltInRegistries.f_256975_.m_7745_(key)
                        .m_49966_()
                        .m_60717_(ROTATIONS[rotation]);
            }
            // Protection is checked before the no-op test, so a protected block fails the build
            // even where the layout already matches it.
            if (protectedBlock(level, pos, before)) {
                return fail(player, "контейнер, блок с данными или неразрушимый блок защищён."
                        + at(pos));
            }
            // Cells that already hold the target state produce no change, but they stay in
            // occupied and so still block overlapping jobs.
            if (before == after) {
                continue;
            }
            // Without the replace option, the existing state must pass m_247087_; otherwise the
            // build stops and names the position.
            if (!replace && !before.m_247087_()) {
                return fail(player, "место занято; очистите его или включите замену."
                        + at(pos));
            }
            // afterTag stays null until tick places the block and snapshots its block entity.
            changes.add(new ConstructionJournal.Change(pos, before, after, null));
        }
        if (changes.isEmpty()) {
            return fail(player, "все блоки уже стоят на месте.");
        }
        for (var job : JOBS.values()) {
            if (job.level == level && !Collections.disjoint(occupied, job.footprint)) {
                return fail(player, "область пересекает другую выполняемую постройку.");
            }
        }
        // Sort key 0 for changes whose new state passes m_60795_, 1 for the rest, and 2 for the
        // origin cell, so the origin is written last; ties go by ascending y. Example: a key-0
        // cell at y=70 comes before a key-1 cell at y=60.
        changes.sort(Comparator
                .comparingInt((ConstructionJournal.Change change) -> change.pos.equals(origin) ? 2
                        : change.after.m_60795_() ? 0 : 1)
                .thenComparingInt(change -> change.pos.m_123342_()));
        // Every change is offered to event handlers before the job exists; one cancellation
        // rejects the whole build.
        for (var change : changes) {
            if (cancelled(player, change.pos, change.before, change.after)) {
                return fail(player, "другой мод запретил изменение территории."
                        + at(change.pos));
            }
        }
        // Handlers run during the previous loop, so each position is compared again with its
        // recorded state before queueing.
        for (var change : changes) {
            if (level.m_8055_(change.pos) != change.before
                    || protectedBlock(level, change.pos, change.before)) {
                return fail(player, "место изменилось во время проверки; повторите попытку.");
            }
        }
        var entry = new ConstructionJournal.Entry(
                level.m_46472_().m_135782_().toString(), plant.id(), origin, changes);
        var job = new Job(player, hand, entry, false);
        // Claims every layout cell, not just the changed ones, so later jobs cannot overlap cells
        // this one left as they were.
        job.footprint = occupied;
        ConstructionJournal.get(level.m_7654_()).put(player.m_20148_(), entry);
        JOBS.put(player.m_20148_(), job);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11739_,
                SoundSource.PLAYERS, 0.45F, 1.35F);
        // Draws 12 particles from the eye toward the hit point, at fractions 1/12 through 12/12,
        // so the last one sits on the hit point.
        var eye = player.m_146892_();
        var vector = target.m_82450_().m_82546_(eye);
        for (int i = 1; i <= 12; i++) {
            var point = eye.m_82549_(vector.m_82490_(i / 12.0));
            level.m_8767_(ParticleTypes.f_175830_, point.f_82479_, point.f_82480_, point.f_82481_,
                    1, 0.0, 0.0, 0.0, 0.0);
        }
        player.m_5661_(Component.m_237113_("Строится «" + plant.name() + "»: "
                + changes.size() + " ячеек. Контроллер "
                + at(origin)), true);
        return true;
    }

    /**
     * Reverses the player's journaled entry, but only in the dimension it was built in and only
     * when no running job covers any of its cells.
     */
    public static boolean undo(ServerPlayer player, InteractionHand hand) {
        if (!authorized(player, hand)) {
            return false;
        }
        if (busy(player.m_20148_()) || JOBS.size() >= MAX_JOBS) {
            return fail(player, "дождитесь завершения текущих работ.");
        }
        var entry = ConstructionJournal.get(player.m_20194_())
                .entry(player.m_20148_());
        if (entry == null) {
            return fail(player, "нет сохранённой постройки для отмены.");
        }
        if (!entry.dimension.equals(player.m_284548_()
                .m_46472_().m_135782_().toString())) {
            return fail(player, "вернитесь в измерение последней постройки.");
        }
        // Refuses only when a placed cell still holds its built block, has a saved tag, and no
        // longer matches it. Cells changed in other ways are skipped one by one later in tick.
        for (var change : entry.changes) {
            if (change.placed) {
                if (!accessible(player, change.pos)) {
                    return fail(player, "для отмены вся постройка должна быть загружена."
                            + at(change.pos));
                }
                var current = player.m_284548_().m_8055_(change.pos);
                if (current.m_60713_(change.after.m_60734_())
                        && change.afterTag != null
                        && !unchanged(player.m_284548_(), change)) {
                    return fail(player, "машина заполнена или настроена. "
                            + "Верните её в исходное состояние перед отменой."
                            + at(change.pos));
                }
            }
        }
        for (var job : JOBS.values()) {
            if (job.level == player.m_284548_()
                    && entry.changes.stream().anyMatch(change -> job.footprint.contains(change.pos))) {
                return fail(player, "дождитесь работы в этой области.");
            }
        }
        // The undo job's footprint is every position in the entry, taken from the Job constructor.
        JOBS.put(player.m_20148_(), new Job(player, hand, entry, true));
        return true;
    }

    /**
     * Returns true when any handler cancels. A break event is posted only for a current state that
     * fails m_60795_, and then a place event carries the proposed state. undo passes the built
     * state as before and the original as after.
     */
    private static boolean cancelled(ServerPlayer player, BlockPos pos,
                                     BlockState before, BlockState after) {
        var level = player.m_284548_();
        internalEvents = true;
        try {
            if (!before.m_60795_() && MinecraftForge.EVENT_BUS.post(
                    new BlockEvent.BreakEvent(level, pos, before, player))) {
                return true;
            }
            // The snapshot records the block that is there now, which is why ProposedPlace
            // overrides the reported state.
            var snapshot = BlockSnapshot.create(
                    level.m_46472_(), level, pos, FLAGS);
            var event = new ProposedPlace(snapshot,
                    level.m_8055_(pos.m_7495_()), player, after);
            return MinecraftForge.EVENT_BUS.post(event);
        } finally {
            internalEvents = false;
        }
    }

    /**
     * Place event that reports the state about to be written instead of the one captured in the
     * snapshot; with a null proposal it falls back to the normal behaviour.
     */
    private static final class ProposedPlace
            extends BlockEvent.EntityPlaceEvent {
        private final BlockState proposed;

        ProposedPlace(BlockSnapshot snapshot, BlockState against,
                      ServerPlayer player, BlockState proposed) {
            super(snapshot, against, player);
            this.proposed = proposed;
        }

        @Override
        public BlockState getPlacedBlock() {
            return proposed == null ? super.getPlacedBlock() : proposed;
        }

        @Override
        public BlockState getState() {
            return proposed == null ? super.getState() : proposed;
        }
    }

    /**
     * Returns null when there is no block entity, so a cell without one compares equal to a null
     * afterTag. For MachineEntity tags, Regulation and Precision are removed only when Manual is
     * false and the tuning needs no commissioning. Expedition Ticks and FE are removed only while
     * inactive with Completed 0 and both at most 1, so Ticks=2 survives and makes the tags differ.
     */
    private static CompoundTag snapshot(BlockEntity entity) {
        if (entity == null) {
            return null;
        }
        var tag = entity.m_187482_();
        if (entity instanceof MachineEntity machine) {
            // Operational fields are not construction state; keeping them
            // would make running or configured machines impossible to undo.
            tag.m_128473_("Alarm");
            tag.m_128473_("Operation");
            var tuning = tag.m_128469_("MachineTuning");
            if (!tuning.m_128471_("Manual")
                    && !machine.tuning.requiresCommissioning()) {
                tuning.m_128473_("Regulation");
                tuning.m_128473_("Precision");
            }
            var expedition = tag.m_128469_("Expedition");
            if (!expedition.m_128471_("Active")
                    && expedition.m_128451_("Completed") == 0
                    && expedition.m_128451_("Ticks") <= 1
                    && expedition.m_128451_("FE") <= 1) {
                expedition.m_128473_("Ticks");
                expedition.m_128473_("FE");
            }
            var engineering = tag.m_128469_("Engineering");
            for (String key : List.of("Phase", "Rpm", "PowerW",
                    "RejectedW", "External", "Progress",
                    "TargetTicks")) {
                engineering.m_128473_(key);
            }
            var forge = tag.m_128469_("ForgeData");
            forge.m_128473_("AxiomPresentationTurns");
            // A ForgeData compound left empty is removed entirely, so its presence alone does not
            // make tags compare unequal.
            if (forge.m_128456_()) {
                tag.m_128473_("ForgeData");
            }
        }
        return tag;
    }

    /**
     * Both sides go through snapshot, since afterTag was also stored that way at placement. A
     * conflict mark from markChanged fails the check whatever the current block looks like.
     */
    private static boolean unchanged(ServerLevel level,
                                     ConstructionJournal.Change change) {
        return !change.conflict
                && sameTopologyBase(level.m_8055_(change.pos), change.after)
                && Objects.equals(change.afterTag,
                snapshot(level.m_7702_(change.pos)));
    }

    // Compares two states while ignoring the six side-connection flags.
    private static boolean sameTopologyBase(BlockState current, BlockState expected) {
        // Each boolean property named after a side takes the expected state's value before the
        // identity comparison. Example: fences that differ only in north=true versus north=false
        // compare equal.
        if (!current.m_60713_(expected.m_60734_())) {
            return false;
        }
        for (var property : current.m_61147_()) {
            if (property instanceof BooleanProperty flag
                    && Set.of("north", "east", "south", "west", "up", "down")
                    .contains(flag.m_61708_())) {
                current = current.m_61124_(flag, expected.m_61143_(flag));
            }
        }
        return current == expected;
    }

    /**
     * A saved tag is loaded only if a block entity exists after the write; build always passes
     * null, so new blocks start with their default block-entity data.
     */
    private static void write(ServerLevel level, BlockPos pos, BlockState state, CompoundTag tag) {
        level.m_46747_(pos);
        level.m_7731_(pos, state, FLAGS);
        if (tag != null) {
            var entity = level.m_7702_(pos);
            if (entity != null) {
                entity.m_142466_(tag.m_6426_());
                entity.m_6596_();
            }
        }
    }

    /**
     * Returns early when the cell or any of its six neighbours is inaccessible or unloaded. For a
     * build, a recorded cell that no longer matches its planned state (ignoring connection flags)
     * is left untouched. A recomputed state is written only when it differs in connection flags
     * alone.
     */
    private static void finalizeConnections(Job job, BlockPos pos) {
        var level = job.level;
        if (!accessible(job.player, pos)) {
            return;
        }
        for (var direction : Direction.values()) {
            if (!loaded(level, pos.m_121945_(direction))) {
                return;
            }
        }
        var current = level.m_8055_(pos);
        var change = job.byPosition.get(pos);
        if (change != null && !job.undo
                && !sameTopologyBase(current, change.after)) {
            return;
        }
        var updated = Block.m_49931_(current, level, pos);
        if (sameTopologyBase(updated, current) && updated != current) {
            level.m_7731_(pos, updated, FLAGS);
        }
        // The journaled after state is refreshed so the later undo check compares against the
        // final connections rather than those present at first placement.
        if (change != null && !job.undo && change.placed) {
            change.after = level.m_8055_(pos);
        }
    }

    /**
     * Processes only the jobs belonging to this level, updating the journal after each job's
     * batch.
     */
    public static void tick(ServerLevel level) {
        var jobs = JOBS.entrySet().iterator();
        while (jobs.hasNext()) {
            var entry = jobs.next();
            var job = entry.getValue();
            if (job.level != level) {
                continue;
            }
            var journal = ConstructionJournal.get(level.m_7654_());
            // The job is dropped without a message, and the journal keeps the placed flags for
            // cells already written, so undo can still remove them.
            if (!authorized(job.player, job.hand) || job.player.m_213877_()
                    || job.player.m_284548_() != level) {
                jobs.remove();
                journal.m_77762_();
                continue;
            }
            int budget = CELLS_PER_TICK;
            while ((job.finishing
                    ? job.finalIndex < job.finalPositions.size()
                    : job.index < job.sequence.size()) && budget-- > 0) {
                if (!authorized(job.player, job.hand)) {
                    job.interrupted = true;
                    break;
                }
                if (job.finishing) {
                    finalizeConnections(job, job.finalPositions.get(job.finalIndex++));
                    continue;
                }
                var change = job.sequence.get(job.index++);
                if (job.undo) {
                    // Cells never placed, or already restored or skipped, need no work.
                    if (!change.placed) {
                        continue;
                    }
                    if (!accessible(job.player, change.pos)) {
                        job.interrupted = true;
                        break;
                    }
                    var current = level.m_8055_(change.pos);
                    // A tagged machine that has been altered stops the whole undo, matching the
                    // check in undo; cells already restored stay restored.
                    if (change.afterTag != null && current.m_60713_(change.after.m_60734_())
                            && !unchanged(level, change)) {
                        job.interrupted = true;
                        break;
                    }
                    // unchanged is tested both before and after the events are posted, because
                    // handlers may edit the world. A failing cell is counted, marked unplaced and
                    // never retried.
                    if (!permitted(job.player, job.hand, change.pos)
                            || !unchanged(level, change)
                            || cancelled(job.player, change.pos, change.after, change.before)
                            || !unchanged(level, change)) {
                        job.skipped++;
                        change.placed = false;
                        continue;
                    }
                    if (!authorized(job.player, job.hand)) {
                        job.interrupted = true;
                        break;
                    }
                    write(level, change.pos, change.before, change.beforeTag);
                    change.placed = false;
                    job.changed++;
                } else {
                    // Same checks as build, repeated because the world may have changed since
                    // queueing; the second state and protection checks run after the event
                    // handlers.
                    if (!accessible(job.player, change.pos)
                            || !permitted(job.player, job.hand, change.pos)
                            || level.m_8055_(change.pos) != change.before
                            || protectedBlock(level, change.pos, change.before)
                            || cancelled(job.player, change.pos, change.before, change.after)
                            || !authorized(job.player, job.hand)
                            || level.m_8055_(change.pos) != change.before
                            || protectedBlock(level, change.pos,
                            level.m_8055_(change.pos))) {
                        // Cells written so far keep placed = true in the journal, which is what
                        // lets undo remove a partial build.
                        job.interrupted = true;
                        break;
                    }
                    write(level, change.pos, change.after, null);
                    // The state is read back after the write instead of trusting the planned one,
                    // and any new block entity is snapshotted so undo can detect later edits.
                    change.after = level.m_8055_(change.pos);
                    change.placed = true;
                    change.afterTag = snapshot(level.m_7702_(change.pos));
                    job.changed++;
                }
            }
            journal.m_77762_();
            // The journal entry is kept for undo; only the job is removed.
            if (job.interrupted) {
                jobs.remove();
                fail(job.player, "работа остановлена: место изменилось. "
                        + "Оставшаяся постройка сохранена для отмены.");
                continue;
            }
            if (job.finishing ? job.finalIndex >= job.finalPositions.size()
                    : job.index >= job.sequence.size()) {
                // Switching phases ends this tick's work for the job; the connection pass starts
                // on the next tick.
                if (!job.finishing) {
                    job.finishing = true;
                    continue;
                }
                jobs.remove();
                // Only a finished undo removes the journal entry; a finished build leaves it for
                // undo.
                if (job.undo) {
                    journal.remove(job.player.m_20148_());
                    job.player.m_5661_(Component.m_237113_(
                            "Отмена: восстановлено " + job.changed
                                    + "; сохранено изменённых блоков "
                                    + job.skipped + ". Предметы не выпадают."), true);
                } else {
                    job.player.m_5661_(Component.m_237113_(
                            "Строительство завершено: "
                                    + job.changed + " блоков. Машины пустые; "
                                    + "отмена доступна в каталоге."), true);
                }
            }
        }
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick in the END phase, over every level.
        if (event.phase == TickEvent.Phase.END) {
            for (var level : event.getServer().m_129785_()) {
                tick(level);
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Queued jobs are dropped without messages; their journal changes keep whatever placed
        // state they had reached.
        JOBS.clear();
    }

    @SubscribeEvent
    public static void changedByPlayer(
            BlockEvent.EntityPlaceEvent event) {
        // Events posted by cancelled are ignored; any other place event in a server level can mark
        // a conflict.
        if (!internalEvents && event.getLevel() instanceof ServerLevel level) {
            markChanged(level, event.getPos());
        }
    }

    @SubscribeEvent
    public static void brokenByPlayer(BlockEvent.BreakEvent event) {
        if (!internalEvents && event.getLevel() instanceof ServerLevel level) {
            markChanged(level, event.getPos());
        }
    }

    /**
     * Marks every placed change at this position, across all journal entries for this dimension;
     * unplaced changes are left alone.
     */
    private static void markChanged(ServerLevel level, BlockPos pos) {
        var journal = ConstructionJournal.get(level.m_7654_());
        for (var entry : journal.entries()) {
            if (entry.dimension.equals(level.m_46472_().m_135782_().toString())) {
                for (var change : entry.changes) {
                    if (change.placed && change.pos.equals(pos)) {
                        change.conflict = true;
                        journal.m_77762_();
                    }
                }
            }
        }
    }

    /**
     * Static members only; never instantiated.
     */
    private ConstructionService() {
    }
}
