/*
 * Decides on the client which complete, nearby machine assemblies are shown as assembled models,
 * and draws them. The client tick re-evaluates every tenth tick, or sooner when a setting or the
 * cache revision changes. It picks candidates nearest first and keeps those that fit the assembly,
 * quad and mask budgets and pass the completeness and presentation checks. It then publishes an
 * immutable position-to-block mask through one volatile field and marks every section whose mask
 * entries changed for rebuilding. Wrapped block models read that mask through maskSnapshot and
 * covered, and the two render stages draw the selected assemblies. The opaque stage must run
 * before the translucent stage in each frame, because the translucent stage finishes the per-frame
 * statistics.
 */
package dev.axiom.industrial.client.effects;

import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.PlantMaterials;
import dev.axiom.industrial.effects.EffectsClientConfig;
import dev.axiom.industrial.effects.StructureVisualState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Replaces completely assembled machine footprints with their assembled
 * models.
 *
 * <p>The client tick maintains a {@code blockPos → originalBlock} mask
 * snapshot, re-evaluated every ten ticks and whenever the configuration or the
 * assembly revision changes; readers only ever see an immutable snapshot
 * published by a single reference swap. {@link #covered} is a map lookup that
 * also re-verifies the original block. Rendering is limited to
 * {@link #MAX_ASSEMBLIES} assemblies and a {@link #MAX_QUADS} quad budget.</p>
 */
@Mod.EventBusSubscriber(modid = "axiom", value = Dist.CLIENT)
public final class AssembledStructureRenderer {
    /** Maximum number of selected assemblies. */
    public static final int MAX_ASSEMBLIES = 24;

    /** Maximum number of blocks in the mask snapshot. */
    public static final int MAX_MASKED_BLOCKS = 262_144;

    /** Maximum quad estimate over all selected assemblies. */
    public static final int MAX_QUADS = 60_000;

    /**
     * One immutable publication of the mask. Consistency across
     * {@code cells}/{@code nearbySections} is guaranteed by construction:
     * readers only ever see the reference swap of a whole snapshot.
     */
    record MaskSnapshot(Map<BlockPos, Block> cells, Set<Long> nearbySections) {
        /**
         * Shared empty snapshot: of() returns it for an empty map, and the tick reinstalls it on a
         * level change, so "nothing masked" costs no allocation.
         */
        private static final MaskSnapshot EMPTY = new MaskSnapshot(Map.of(), Set.of());

        /**
         * The recorded block is compared with the block of the current state, so an entry hides a
         * position only as far as PlantMaterials.matches accepts what is there now; an unmasked
         * position passes null as the recorded block.
         */
        boolean covers(final BlockPos position, final BlockState state) {
            return PlantMaterials.matches(cells.get(position), state.m_60734_());
        }

        /**
         * Bitmask of directions pointing at a masked cell, or 0 when no masked
         * section is near the position.
         */
        int neighbourDirections(final BlockPos position) {
            // Quick exit: nearbySections holds every occupied section plus its six face
            // neighbours, and a face neighbour of any position lies in that position's section or
            // a face-adjacent one, so a position outside the set cannot border a masked cell.
            if (!nearbySections.contains(SectionPos.m_175568_(position))) {
                return 0;
            }
            // Bit i stands for the Direction with ordinal i; for example, a masked cell only
            // directly above sets just the UP bit, 1 << 1 = 2.
            int bits = 0;
            for (final Direction direction : Direction.values()) {
                if (cells.containsKey(position.m_121945_(direction))) {
                    bits |= 1 << direction.ordinal();
                }
            }
            return bits;
        }

        /**
         * Builds the section sets once per publication, so readers only do hash lookups.
         */
        static MaskSnapshot of(final Map<BlockPos, Block> cells) {
            if (cells.isEmpty()) {
                return EMPTY;
            }
            final Set<Long> occupied = new HashSet<>();
            cells.keySet().forEach(pos -> occupied.add(SectionPos.m_175568_(pos)));
            // Starts from the occupied sections and adds each one's six face neighbours; a single
            // masked cell therefore yields seven section keys.
            final Set<Long> nearby = new HashSet<>(occupied);
            for (final long packed : occupied) {
                final SectionPos section = SectionPos.m_123184_(packed);
                for (final Direction direction : Direction.values()) {
                    nearby.add(SectionPos.m_123209_(
                            section.m_123170_() + direction.m_122429_(),
                            section.m_123206_() + direction.m_122430_(),
                            section.m_123222_() + direction.m_122431_()));
                }
            }
            // Immutable copies, so no later change to the tick's working map can reach a published
            // snapshot.
            return new MaskSnapshot(Map.copyOf(cells), Set.copyOf(nearby));
        }
    }

    /**
     * Volatile, so a reader on any thread sees either the old or the new snapshot as a whole; it
     * is written only by the tick.
     */
    private static volatile MaskSnapshot mask = MaskSnapshot.EMPTY;

    /** Published snapshot for the model wrapper. */
    static MaskSnapshot maskSnapshot() {
        return mask;
    }

    /**
     * Controllers chosen by the last evaluation, in priority order, kept in a read-only view; the
     * tick replaces it and the render stages read it.
     */
    private static Map<BlockPos, StructureVisualState> selected = Map.of();
    /**
     * Per-controller animation state: created lazily while rendering, and pruned by the tick to
     * the selected controllers.
     */
    private static final Map<BlockPos, Motion> motions = new HashMap<>();
    /**
     * Level the cached positions belong to; any change, including to null, clears all cached
     * state.
     */
    private static ClientLevel owner;
    private static long tick;
    private static long frames;
    /**
     * Sentinel: unless the cache reports this exact value, the first tick after a reset sees a
     * revision mismatch and re-evaluates, even though the tick counter is then at 1.
     */
    private static long seenRevision = Long.MIN_VALUE;
    /**
     * Settings applied by the last evaluation; a mismatch with the live configuration forces an
     * immediate re-evaluation.
     */
    private static boolean enabled;
    private static int range;

    /** Snapshot for tests and diagnostics, including per-stage draw counts. */
    public record Stats(
            long frames,
            int models,
            int quads,
            int maskedBlocks,
            Map<BlockPos, Integer> rendered,
            Map<BlockPos, Double> phases,
            int opaqueQuads,
            int translucentQuads) {}
    /**
     * Replaced only at the end of the translucent stage, so readers always get a whole frame's
     * figures.
     */
    private static Stats stats = new Stats(0, 0, 0, 0, Map.of(), Map.of(), 0, 0);
    /**
     * These three carry the opaque stage's results to the translucent stage of the same frame.
     */
    private static Map<BlockPos, Integer> opaqueDrawn = Map.of();
    private static Map<BlockPos, Double> framePhases = Map.of();
    private static int opaqueQuads;

    public static Stats stats() {
        return stats;
    }

    public static boolean covered(final BlockPos position, final BlockState state) {
        return mask.covers(position, state);
    }

    /**
     * Keyed by controller position only, not by the masked cells.
     */
    public static boolean displaying(final BlockPos position) {
        return selected.containsKey(position);
    }

    public static int maskedCount() {
        return mask.cells.size();
    }

    /**
     * Returns a copy, so the caller is not tied to later re-evaluations.
     */
    public static Set<BlockPos> controllers() {
        return Set.copyOf(selected.keySet());
    }

    /**
     * Power models take precedence over machine models when both support an id; the cost lookup
     * and drawing use the same order.
     */
    public static List<PlantLayouts.Cell> maskedCells(final String id) {
        return AssembledPowerModels.supports(id)
                ? AssembledPowerModels.maskedCells(id)
                : AssembledMachineModels.maskedCells(id);
    }

    public static boolean supports(final String id) {
        return AssembledPowerModels.supports(id) || AssembledMachineModels.supports(id);
    }

    @SubscribeEvent
    public static void tick(final TickEvent.ClientTickEvent event) {
        // Runs once per tick, at its end.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        // Level changed or was left: drop the mask, selection, motions and counters.
        if (owner != mc.f_91073_) {
            // A new level invalidates every cached position and state.
            owner = mc.f_91073_;
            mask = MaskSnapshot.EMPTY;
            selected = Map.of();
            motions.clear();
            seenRevision = Long.MIN_VALUE;
            tick = 0;
        }
        // Evaluation needs both a level and a player; otherwise the previous (possibly just
        // cleared) state stays.
        if (owner == null || mc.f_91074_ == null) {
            return;
        }
        final boolean on =
                EffectsClientConfig.ASSEMBLED_MODELS.get();
        final int distance =
                EffectsClientConfig.ASSEMBLY_DISTANCE.get();
        final long revision = StructureVisualCache.revision();
        // Skips unless this is every tenth tick or a setting or the revision changed; for example,
        // tick 7 with nothing changed returns, and tick 10 re-evaluates.
        if ((++tick) % 10L != 0L && on == enabled && range == distance
                && seenRevision == revision) {
            return;
        }
        enabled = on;
        range = distance;
        seenRevision = revision;
        // Candidates are measured from the camera position, compared as squared distances against
        // distance * distance; ties are broken by packed controller position, so the order is
        // stable.
        final Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
        // Ascending distance gives nearer assemblies priority over farther
        // ones for the shared quad and mask budgets.
        final List<StructureVisualState> candidates = on ? StructureVisualCache
                .assemblies()
                .stream()
                .filter(assembly -> supports(assembly.machineId())
                        && assembly.distanceToSqr(eye)
                        <= distance * distance)
                .sorted(Comparator
                        .comparingDouble(
                                (StructureVisualState assembly) ->
                                        assembly.distanceToSqr(eye))
                        .thenComparingLong(assembly ->
                                assembly.pos().m_121878_()))
                .limit(MAX_ASSEMBLIES).toList() : List.of();
        // The new mask and selection are built from scratch on each evaluation.
        final Map<BlockPos, Block> next = new HashMap<>();
        final Map<BlockPos, StructureVisualState> nextSelected =
                new LinkedHashMap<>();
        int usedQuads = 0;
        // Greedy in priority order: an assembly that does not fit is skipped, but a later, cheaper
        // one can still be chosen.
        for (final StructureVisualState state : candidates) {
            final PlantLayouts.Plant layout =
                    PlantLayouts.get(state.machineId());
            // An id without a layout cannot be checked for completeness, so it is skipped.
            if (layout == null) {
                continue;
            }
            final List<PlantLayouts.Cell> cells = maskedCells(state.machineId());
            // An assembly that would exceed the remaining quad or mask budget
            // is simply not selected.
            final int cost = AssembledPowerModels.supports(state.machineId())
                    ? AssembledPowerModels.maxQuads(state.machineId())
                    : AssembledMachineModels.maxQuads(state.machineId());
            // A non-positive cost is rejected as well, and so is any cost that would push the
            // running total past MAX_QUADS.
            if (cost <= 0 || usedQuads + cost > MAX_QUADS) {
                continue;
            }
            // The size check counts cells that overlap other assemblies twice, so it can reject
            // early but never lets the mask exceed the limit; the world-reading checks only run
            // after it passes.
            if (next.size() + cells.size() > MAX_MASKED_BLOCKS
                    || !complete(state, layout)
                    || !safePresentation(mc, state, cells)) {
                continue;
            }
            // Each masked cell records the block found there now; covers later compares against
            // it, so a cell changed before the next evaluation stops being hidden, unless matches
            // still accepts the new block.
            for (final PlantLayouts.Cell cell : cells) {
                final BlockPos position = PlantLayouts.world(
                        state.pos(), state.facing(), cell);
                next.put(position,
                        owner.m_8055_(position).m_60734_());
            }
            nextSelected.put(state.pos(), state);
            usedQuads += cost;
        }
        final Map<BlockPos, Block> previous = mask.cells;
        // An equal map keeps the old snapshot object, so readers keep the same instance.
        if (!previous.equals(next)) {
            // The only publication point: until this single reference swap,
            // the previous snapshot stays live on every model.
            mask = MaskSnapshot.of(next);
        }
        selected = Collections.unmodifiableMap(nextSelected);
        // Drops motions of deselected controllers; one selected again restarts its interpolation
        // from its current value.
        motions.keySet().retainAll(selected.keySet());
        // The changed diff is the ONLY rebuild trigger: an unchanged
        // assembly rebuilds no chunk at all.
        final Set<Long> dirty = new HashSet<>();
        // Blocks are compared by reference in both directions; a position removed, added or
        // holding a different block marks its section. For example, deselecting an assembly marks
        // every section that held its cells.
        previous.forEach((position, block) -> {
            if (next.get(position) != block) {
                dirty.add(SectionPos.m_175568_(position));
            }
        });
        next.forEach((position, block) -> {
            if (previous.get(position) != block) {
                dirty.add(SectionPos.m_175568_(position));
            }
        });
        // Each changed section's three coordinates are widened to a box from one below to sixteen
        // above. With 16-block sections, this reaches one block past both sides, so bordering
        // blocks whose restored faces depend on the change are also marked.
        for (final long packed : dirty) {
            final SectionPos section = SectionPos.m_123184_(packed);
            final int x = section.m_123229_();
            final int y = section.m_123234_();
            final int z = section.m_123239_();
            mc.f_91060_.m_109494_(x - 1, y - 1, z - 1,
                    x + 16, y + 16, z + 16);
        }
    }

    /**
     * Refuses an assembly whose hidden cells are not wrapped by
     * {@link AssemblyBlockModels}, or whose hiding would uncover a culled face
     * of an unwrapped neighbouring model that cannot be restored.
     */
    private static boolean safePresentation(
            final Minecraft mc,
            final StructureVisualState assembly,
            final List<PlantLayouts.Cell> cells) {
        // Resolves each block state to its baked model, to ask whether that model is wrapped.
        final var resolver = mc.m_91289_();
        // Every world position this assembly would hide; faces between two of its own cells need
        // no restoring.
        final Set<BlockPos> hidden =
                new HashSet<>();
        for (final PlantLayouts.Cell cell : cells) {
            hidden.add(PlantLayouts.world(
                    assembly.pos(), assembly.facing(), cell));
        }
        for (final BlockPos position : hidden) {
            // An unwrapped model at a hidden cell cannot be suppressed, so the whole assembly is
            // refused.
            if (!AssemblyBlockModels.canSuppress(resolver.m_110910_(
                    owner.m_8055_(position)))) {
                return false;
            }
            for (final Direction direction : Direction.values()) {
                final BlockPos neighbour = position.m_121945_(direction);
                // Only this assembly's own cells are skipped; cells hidden by other assemblies are
                // checked like any neighbour.
                if (hidden.contains(neighbour)) {
                    continue;
                }
                final BlockState neighbourState =
                        owner.m_8055_(neighbour);
                // A neighbour is a problem only if it renders a model, is not wrapped (so it
                // cannot restore faces), and its face toward the hidden cell is currently culled;
                // hiding the cell would leave a hole there.
                if (neighbourState.m_60799_()
                        == RenderShape.MODEL
                        && !AssemblyBlockModels.canSuppress(
                                resolver.m_110910_(neighbourState))
                        && !Block
                                .m_152444_(
                                neighbourState,
                                owner,
                                neighbour,
                                direction.m_122424_(),
                                position)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Every layout cell must be loaded and match the layout. */
    private static boolean complete(
            final StructureVisualState state,
            final PlantLayouts.Plant plant) {
        // Checks every layout cell, which may be more than the masked cells.
        for (final PlantLayouts.Cell cell : plant.cells()) {
            final BlockPos position = PlantLayouts.world(
                    state.pos(), state.facing(), cell);
            // An unloaded cell counts as incomplete, so an assembly across a loading edge waits
            // for a later evaluation.
            if (!StructureVisualCache.loaded(position)) {
                return false;
            }
            final BlockState actual = owner.m_8055_(position);
            if (!PlantLayouts.matchesCell(plant.id(), cell, actual)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws the selected assemblies after block entities and again after
     * translucent blocks. The translucent pass draws farthest first and
     * flushes after each assembly; its counts are added to those of the
     * opaque pass for {@link #stats()}.
     */
    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event) {
        // Only these two stages draw; every other stage returns at once.
        final boolean translucent = event.getStage()
                == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS;
        if (!translucent
                && event.getStage()
                != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            return;
        }
        // The opaque stage starts a new frame; the translucent stage then builds on whatever the
        // latest opaque stage left.
        if (!translucent) {
            opaqueDrawn = Map.of();
            framePhases = Map.of();
            opaqueQuads = 0;
        }
        final Minecraft mc = Minecraft.m_91087_();
        final Map<BlockPos, Integer> drawn =
                new LinkedHashMap<>(
                        translucent ? opaqueDrawn : Map.of());
        final Map<BlockPos, Double> phases =
                new LinkedHashMap<>(
                        translucent ? framePhases : Map.of());
        int quads = 0;
        // Draws only for the level the selection was computed in, since selected positions belong
        // to it.
        if (mc.f_91073_ != null && mc.f_91073_ == owner) {
            final Vec3 camera =
                    event.getCamera().m_90583_();
            // Level time plus the partial tick gives a fractional time that Motion interpolates
            // over 20 units.
            final double now = mc.f_91073_.m_46467_()
                    + event.getPartialTick();
            final MultiBufferSource.BufferSource buffers =
                    mc.m_91269_().m_110104_();
            final List<StructureVisualState> ordered =
                    new ArrayList<>(selected.values());
            // Farthest first, by squared distance from the centre of each assembly's bounds to the
            // camera.
            if (translucent) {
                ordered.sort(Comparator.<StructureVisualState>comparingDouble(
                                assembly -> assembly.bounds().m_82399_()
                                        .m_82557_(camera))
                        .reversed());
            }
            for (final StructureVisualState original : ordered) {
                // Prefer the latest cached state for this controller.
                final StructureVisualState state = StructureVisualCache
                        .assembly(original.pos());
                // Falls back to the state captured at selection when the cache holds nothing for
                // the controller.
                final StructureVisualState target = state == null ? original : state;
                // Bounds are inflated by 2.0 before the frustum test, so parts drawn slightly
                // outside them are not culled early.
                if (!event.getFrustum().m_113029_(target.bounds().m_82400_(2.0))) {
                    continue;
                }
                final Motion motion = motions.computeIfAbsent(
                        target.pos(),
                        ignored -> new Motion());
                // Phase is sampled in both passes; the second sample in a frame has an
                // interpolation progress that is the same or later.
                final double phase = motion.sample(
                        target.motionTurns(), now, target.active(),
                        EffectsClientConfig.ANIMATIONS.get());
                final int count =
                        AssembledPowerModels.supports(target.machineId())
                        ? AssembledPowerModels.draw(target,
                                event.getPoseStack(),
                                buffers,
                                camera, phase,
                                target.active(),
                                translucent)
                        : AssembledMachineModels.draw(target,
                                event.getPoseStack(),
                                buffers,
                                camera, phase,
                                target.active(),
                                translucent);
                quads += count;
                // Only positive counts are recorded in drawn, but a phase is recorded for every
                // visible assembly, so phases can list assemblies that drew nothing.
                if (count > 0) {
                    drawn.merge(target.pos(), count, Integer::sum);
                }
                phases.put(target.pos(), phase);
                if (translucent) {
                    // Flush per assembly so translucent batches keep their
                    // back-to-front order.
                    if (AssembledPowerModels.supports(
                            target.machineId())) {
                        AssembledPowerModels.flush(buffers);
                    } else {
                        AssembledMachineModels.flush(buffers);
                    }
                }
            }
            // A final flush of both model families, whatever pass this is.
            AssembledPowerModels.flush(buffers);
            AssembledMachineModels.flush(buffers);
        }
        // The opaque stage only hands its figures to the translucent stage; stats stay unchanged
        // until then.
        if (!translucent) {
            opaqueDrawn = Map.copyOf(drawn);
            framePhases = Map.copyOf(phases);
            opaqueQuads = quads;
            return;
        }
        // models counts controllers that drew in either pass, and quads sums both passes; frames
        // advances once per translucent stage.
        stats = new Stats(++frames, drawn.size(),
                opaqueQuads + quads, mask.cells.size(),
                Map.copyOf(drawn), Map.copyOf(phases),
                opaqueQuads, quads);
    }

    /** Interpolates motion turns over 20 ticks. */
    private static final class Motion {
        /**
         * from and to are the ends of the current interpolation, start is when it began, and
         * frozen is the last value returned.
         */
        boolean initialized;
        double from;
        double to;
        double start;
        double frozen;

        double sample(
                final double value,
                final double now,
                final boolean active,
                final boolean animate) {
            // The first sample anchors every field at the incoming value, so nothing animates in
            // from zero.
            if (!initialized) {
                initialized = true;
                frozen = to = from = value;
                start = now;
            }
            // Clamped progress over 20 time units; for example, start 100, now 110, from 0 and to
            // 1 give 0.5.
            final double progress = Math.max(
                    0.0, Math.min(1.0, (now - start) / 20.0));
            double current = from + (to - from) * progress;
            // On a new target, interpolation restarts from the value just computed, so the output
            // does not jump; this call still returns the value toward the old target.
            if (value != to) {
                from = current;
                to = value;
                start = now;
            }
            // While inactive the value jumps straight to the target.
            if (!active) {
                // An inactive machine snaps to the current value.
                to = value;
                from = value;
                current = value;
            }
            // With animation off, frozen keeps the last value sampled while animation was on, or
            // the first value if animation was never on.
            if (animate) {
                frozen = current;
            }
            return frozen;
        }
    }

    /**
     * Static-only holder; not meant to be instantiated.
     */
    private AssembledStructureRenderer() {}
}
