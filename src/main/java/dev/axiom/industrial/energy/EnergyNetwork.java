/*
 * Routes energy from a source block entity through connected cables to receiving storages, and
 * keeps per-level measurements of cable current, fractional heat and source totals. deliver runs a
 * lowest-resistance search from the start positions and collects receivers with their cable paths.
 * share then hands the budget first to non-battery receivers and then to batteries. For each
 * transfer, limit caps the energy by cable capacity and voltage drop, and loss and expenditure
 * work out what must leave the source. commitHeat and the currents map record the flow, and
 * reading reports the Window that window resets whenever level.m_46467_() / 10 changes.
 */
package dev.axiom.industrial.energy;

import dev.axiom.industrial.CableBlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;

public final class EnergyNetwork {
    /**
     * Caps both the settled positions and the entries in best during one search.
     */
    private static final int MAX_NODES = 256;
    /**
     * Caps the entries in currents (checked in limit) and in fractionalHeat (oldest evicted in
     * commitHeat).
     */
    private static final int MAX_WINDOW_SEGMENTS = 16_384;
    /**
     * Weak keys let a Level's window be dropped once nothing else references that Level.
     */
    private static final Map<Level, Window> WINDOWS = new WeakHashMap<>();

    /** Last completed measurement interval for a source or visited cable. */
    public record Reading(double amps, double limitAmps, double lossWatts, double resistance, int sentJoules,
                          int receivedJoules, int lostJoules, int cables, boolean limited) {}

    private static final class Window {
        long interval;
        /**
         * Insertion order lets commitHeat evict the oldest remainder first; fractional heat
         * survives interval changes because window never clears it.
         */
        final LinkedHashMap<BlockPos, Double> fractionalHeat = new LinkedHashMap<>();
        final Map<BlockPos, Double> currents = new HashMap<>();
        final Map<BlockPos, Reading> sources = new HashMap<>();
        Window(long interval) {
            this.interval = interval;
        }
    }
    /**
     * path lists the cable positions from a start up to pos, and resistance is their summed
     * resistance; start nodes have an empty path and zero resistance.
     */
    private record Node(BlockPos pos, List<BlockPos> path, double resistance) {}
    private record Endpoint(IEnergyStorage storage, List<BlockPos> path) {}
    private static final class Budget {
        int remaining;
        int received;
        int lost;
        boolean limited;
        Budget(int value) { remaining = value; }
    }

    /**
     * Values 0 to 9 of level.m_46467_() map to interval 0 and 10 maps to 1; on a change, currents
     * and sources are cleared so totals restart.
     */
    private static Window window(Level level) {
        long interval = level.m_46467_() / 10L;
        Window w = WINDOWS.computeIfAbsent(level, key -> new Window(interval));
        if (w.interval != interval) {
            w.interval = interval;
            w.currents.clear(); w.sources.clear();
        }
        return w;
    }

    private static CableBlock cable(Level level, BlockPos pos) {
        return level.m_8055_(pos).m_60734_() instanceof CableBlock c && !c.isSignal() ? c : null;
    }

    public static Reading reading(Level level, BlockPos pos) {
        Window w = WINDOWS.get(level);
        // A window from the current or previous interval counts, so a reading taken before this
        // interval's first delivery still shows the last completed interval.
        boolean fresh = w != null && level.m_46467_() / 10L - w.interval <= 1L;
        CableBlock c = cable(level, pos);
        if (c != null) {
            double amps = fresh ? w.currents.getOrDefault(pos, 0.0) : 0.0;
            return new Reading(amps, c.ampLimit(), amps * amps * c.resistance(), c.resistance(),
                    0, 0, 0, 1, amps >= c.ampLimit() - 0.01);
        }
        return fresh ? w.sources.getOrDefault(pos, new Reading(0, 0, 0, 0, 0, 0, 0, 0, false))
                : new Reading(0, 0, 0, 0, 0, 0, 0, 0, false);
    }

    /** Sends energy from the source through connected cables to receivers and records the interval's reading. */
    public static int deliver(Level level, BlockEntity source, Collection<BlockPos> starts,
                              int budget, boolean chargeBatteries) {
        // Nothing is sent for a non-positive budget, a null level or when f_46443_ is set.
        if (budget <= 0 || level == null || level.f_46443_) return 0;
        Window w = window(level);
        // Ties in resistance are broken by pos.m_121878_(), so equal routes are always explored in
        // the same order.
        PriorityQueue<Node> queue = new PriorityQueue<>(Comparator.comparingDouble(Node::resistance)
                .thenComparingLong(n -> n.pos.m_121878_()));
        HashMap<BlockPos, Double> best = new HashMap<>();
        for (BlockPos p : starts) if (level.m_46805_(p)) { best.put(p, 0.0); queue.add(new Node(p, List.of(), 0.0)); }
        Set<BlockPos> settled = new HashSet<>();
        Set<IEnergyStorage> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayList<Endpoint> consumers = new ArrayList<>();
        ArrayList<Endpoint> batteries = new ArrayList<>();
        while (!queue.isEmpty() && settled.size() < MAX_NODES) {
            Node node = queue.remove();
            // A position can be queued several times; only its first, lowest-resistance removal is
            // expanded and the rest are skipped.
            if (!settled.add(node.pos)) continue;
            for (Direction side : Direction.values()) {
                BlockPos next = node.pos.m_121945_(side);
                if (!level.m_46805_(next)) continue;
                CableBlock c = cable(level, next);
                if (c != null) {
                    double resistance = node.resistance + c.resistance();
                    // The neighbour is skipped when it is settled, when this route is no cheaper,
                    // or when adding it would grow best past MAX_NODES.
                    if (settled.contains(next) || resistance >= best.getOrDefault(next, Double.POSITIVE_INFINITY)
                            || !best.containsKey(next) && best.size() >= MAX_NODES) continue;
                    best.put(next, resistance);
                    // Each node gets its own immutable copy, so branches never share a path list.
                    ArrayList<BlockPos> path = new ArrayList<>(node.path); path.add(next.m_7949_());
                    queue.add(new Node(next.m_7949_(), List.copyOf(path), resistance));
                    continue;
                }
                BlockEntity target = level.m_7702_(next);
                // The source itself is never a target, and batteries are only included when
                // chargeBatteries is true.
                if (target == null || target == source || target instanceof BatteryEntity && !chargeBatteries) continue;
                Optional<IEnergyStorage> cap = target.getCapability(ForgeCapabilities.ENERGY, side.m_122424_()).resolve();
                if (cap.isEmpty()) continue;
                IEnergyStorage storage = cap.get();
                // A simulated one-Joule receive filters out full storages; the identity set keeps
                // a storage reached from several faces once, with the path of the cheapest node
                // that reached it first.
                if (!storage.canReceive() || storage.receiveEnergy(1, true) <= 0 || !seen.add(storage)) continue;
                (target instanceof BatteryEntity ? batteries : consumers).add(new Endpoint(storage, node.path));
            }
        }
        Budget state = new Budget(budget);
        // Machines consume locally generated electricity before surplus charges battery buffers.
        share(level, w, consumers, state);
        // Batteries only receive what the consumers left in state.remaining.
        share(level, w, batteries, state);
        int spent = budget - state.remaining;
        // Earlier readings from this interval are added to, so several deliver calls in one
        // interval accumulate.
        Reading previous = w.sources.get(source.m_58899_());
        int priorSent = previous == null ? 0 : previous.sentJoules, priorReceived = previous == null ? 0
                : previous.receivedJoules, priorLost = previous == null ? 0 : previous.lostJoules;
        // For example, 500 Joules sent gives 500 / (1000 * 0.5) = 1 A, and 10 Joules lost gives 20
        // W; the cable count excludes the start positions.
        w.sources.put(source.m_58899_().m_7949_(), new Reading(LinePhysics.amps(priorSent + spent), 0,
                (priorLost + state.lost) / LinePhysics.INTERVAL_SECONDS, 0, priorSent + spent,
                priorReceived + state.received, priorLost + state.lost, Math.max(0, settled.size() - starts.size()),
                state.limited));
        return spent;
    }

    /**
     * Starts from the budget's current and takes the smallest spare capacity on the path, then
     * bounds current so the existing drop plus resistance times current stays within a quarter of
     * VOLTAGE. For example, budget 1000 is 2 A, a 1.5 A cable carrying 0.5 A leaves 1 A, giving
     * floor(1 * 1000 * 0.5) = 500 Joules. A broken path or one that would overflow
     * MAX_WINDOW_SEGMENTS gives 0.
     */
    private static int limit(Level level, Window w, List<BlockPos> path, int budget) {
        double currentLimit = LinePhysics.amps(budget), resistance = 0, drop = 0;
        int newSegments = 0;
        for (BlockPos p : path) {
            CableBlock c = cable(level, p);
            if (c == null) return 0;
            double used = w.currents.getOrDefault(p, 0.0);
            currentLimit = Math.min(currentLimit, Math.max(0, c.ampLimit() - used));
            resistance += c.resistance(); drop += used * c.resistance();
            // Only positions not yet in currents count as new segments against the cap.
            if (!w.currents.containsKey(p) && ++newSegments + w.currents.size() > MAX_WINDOW_SEGMENTS) return 0;
        }
        if (resistance > 0) currentLimit = Math.min(currentLimit, Math.max(0,
                (LinePhysics.VOLTAGE / 4 - drop) / resistance));
        // The small epsilon keeps a product such as 499.99999999 from flooring to 499; an empty
        // path returns the whole budget.
        return Math.min(budget, (int) Math.floor(currentLimit * LinePhysics.VOLTAGE * LinePhysics.INTERVAL_SECONDS + 1e-8));
    }

    /**
     * Whole Joules lost along the path if sourceJoules more Joules flow now; stored fractions from earlier
     * flows are included. A broken path loses everything.
     */
    private static int loss(Level level, Window w, List<BlockPos> path, int sourceJoules) {
        double added = LinePhysics.amps(sourceJoules); long total = 0;
        for (BlockPos p : path) {
            CableBlock c = cable(level, p);
            if (c == null) return sourceJoules;
            double heat = w.fractionalHeat.getOrDefault(p, 0.0) + LinePhysics.heat(
                    w.currents.getOrDefault(p, 0.0), added, c.resistance());
            // Each cable contributes only whole Joules; the epsilon lets 2.9999999999 count as 3.
            total += (long) Math.floor(heat + 1e-9);
            if (total >= sourceJoules) return sourceJoules;
        }
        return (int) total;
    }

    /**
     * Stores the sub-Joule part of each cable's heat for a flow of sourceJoules; it must run
     * before share adds that flow to currents, since heat depends on the current already present.
     */
    private static void commitHeat(Level level, Window w, List<BlockPos> path, int sourceJoules) {
        double added = LinePhysics.amps(sourceJoules);
        LinkedHashMap<BlockPos, Double> pending = new LinkedHashMap<>();
        for (BlockPos p : path) {
            CableBlock c = cable(level, p);
            if (c == null) continue;
            double heat = w.fractionalHeat.getOrDefault(p, 0.0) + LinePhysics.heat(
                    w.currents.getOrDefault(p, 0.0), added, c.resistance());
            // The remainder is kept strictly below 1 and never negative.
            double remainder = Math.max(0, Math.min(Math.nextDown(1.0), heat - Math.floor(heat + 1e-9)));
            if (remainder > 0) pending.put(p.m_7949_(), remainder);
        }
        // Removing the path keys first drops remainders that are now zero and makes re-added ones
        // the newest entries.
        path.forEach(w.fractionalHeat::remove);
        while (w.fractionalHeat.size() + pending.size() > MAX_WINDOW_SEGMENTS) {
            Iterator<BlockPos> oldest = w.fractionalHeat.keySet().iterator();
            oldest.next(); oldest.remove();
        }
        w.fractionalHeat.putAll(pending);
    }

    /**
     * Binary search for the smallest source amount in [delivered, maximum] whose after-loss value
     * reaches delivered; if none does, maximum is returned.
     */
    private static int expenditure(Level level, Window w, List<BlockPos> path, int delivered, int maximum) {
        int low = delivered, high = maximum;
        while (low < high) {
            int mid = low + (high - low) / 2;
            if (mid - loss(level, w, path, mid) >= delivered) high = mid; else low = mid + 1;
        }
        return low;
    }

    private static void share(Level level, Window w, List<Endpoint> targets, Budget state) {
        // Rotating by the interval count varies which target is offered energy first; with 3
        // targets in interval 7 the list shifts by 1.
        if (!targets.isEmpty()) Collections.rotate(targets, (int) (level.m_46467_() / 10L % targets.size()));
        while (state.remaining > 0 && !targets.isEmpty()) {
            // Splits what remains evenly, at least 1 Joule; 10 Joules over 4 targets offers 2
            // each.
            int offer = Math.max(1, state.remaining / targets.size());
            int movedRound = 0;
            Iterator<Endpoint> iterator = targets.iterator();
            while (iterator.hasNext() && state.remaining > 0) {
                Endpoint e = iterator.next();
                int requested = Math.min(offer, state.remaining);
                int sourceEnergy = limit(level, w, e.path, requested);
                if (sourceEnergy < requested) state.limited = true;
                int useful = sourceEnergy - loss(level, w, e.path, sourceEnergy);
                int accepted = Math.max(0, Math.min(useful, e.storage.receiveEnergy(useful, true)));
                if (accepted <= 0) { iterator.remove(); continue; }
                // The source cost of the accepted amount lies between accepted and sourceEnergy.
                int spent = expenditure(level, w, e.path, accepted, sourceEnergy);
                int actual = Math.max(0, Math.min(accepted, e.storage.receiveEnergy(accepted, false)));
                if (actual <= 0) { iterator.remove(); continue; }
                // If the real receive took less than simulated, the cost is searched again below
                // the earlier figure.
                if (actual != accepted) spent = expenditure(level, w, e.path, actual, spent);
                commitHeat(level, w, e.path, spent);
                double amps = LinePhysics.amps(spent);
                for (BlockPos p : e.path) w.currents.merge(p, amps, Double::sum);
                state.remaining -= spent; state.received += actual; state.lost += spent - actual; movedRound += actual;
                // A target that took less than was useful, or is now full, gets no further rounds.
                if (actual < useful || e.storage.receiveEnergy(1, true) == 0) iterator.remove();
            }
            // Stops when a full round delivered nothing, so the outer loop cannot spin without
            // progress.
            if (movedRound == 0) break;
        }
    }
    private EnergyNetwork() {}
}
