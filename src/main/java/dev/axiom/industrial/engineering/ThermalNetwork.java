/*
 * Moves heat between machines joined by thermal duct blocks and keeps per-level bookkeeping in a
 * weak map of State objects. tick runs on the server for each enabled machine or reactor; every
 * fifth game tick it gathers linked machines through links and conducts heat across each pair once
 * per bucket. Reactors take part through their heat-exchanger cells: starts registers those cells
 * as ports, links resolves a port back to its reactor, and prepareReactor decides through
 * externalHeat whether a reactor may exchange at all. A reactor's heat body is rebuilt from its
 * temperature before use, and its temperature is written back after a transfer.
 */
package dev.axiom.industrial.engineering;

import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.PlantLayouts;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;

/**
 * Lazy, bounded connectivity search followed by one lumped conductance solve per
 * link per five-tick bucket.
 */
public final class ThermalNetwork {
    /**
     * This caps the duct blocks visited by one search; the loop and enqueue checks keep distance
     * at no more than 256 entries.
     */
    public static final int MAX_NODES = 256;
    /**
     * This is the longest duct path, in blocks, that links keeps extending.
     */
    public static final int MAX_DISTANCE = 64;
    /** Conductance of a duct path, divided by the path length in blocks. */
    public static final double DUCT_CONDUCTANCE_W_PER_K = 1200;
    /**
     * Reactor heat bodies use this capacity, so stored energy is degrees above ambient times
     * 200000; 50 K above ambient stores 10,000,000 J.
     */
    public static final double CORE_CAPACITY_J_PER_K = 200_000;

    private record Link(MachineEntity machine, int distance) {
    }

    private static final class State {
        /**
         * This is the tick of the last reset, and the initial minimum value forces a reset on the
         * first bucket.
         */
        long tick = Long.MIN_VALUE;
        /**
         * These are the pair keys already exchanged in the current bucket.
         */
        final Set<String> transferred = new HashSet<>();
        /**
         * This maps exchanger cell positions to their reactor, held weakly so a dropped entity is
         * not kept reachable from here.
         */
        final Map<BlockPos, WeakReference<MachineEntity>> ports = new HashMap<>();
    }

    /**
     * States are keyed weakly by level, so an unloaded level's state can be collected.
     */
    private static final Map<Level, State> STATES = new WeakHashMap<>();

    private static State state(Level level) {
        return STATES.computeIfAbsent(level, ignored -> new State());
    }

    private static String id(Level level, BlockPos pos) {
        // This returns the registry path of the block at pos, which is used to recognize ducts and
        // exchanger cells.
        return BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(pos).m_60734_()).m_135815_();
    }

    /**
     * Search origins: the machine itself, or for a valid reactor its heat-exchanger
     * cells, which are also registered as ports of that reactor.
     */
    private static List<BlockPos> starts(MachineEntity machine) {
        // An invalid reactor has no origins, so links finds nothing for it.
        if (!machine.isReactor()) return List.of(machine.m_58899_());
        if (!machine.structureValid) return List.of();
        ArrayList<BlockPos> out = new ArrayList<>();
        PlantLayouts.Plant plant = PlantLayouts.get("reactor_controller");
        if (plant == null) return out;
        Direction facing = machine.m_58900_().m_61143_(MachineBlock.FACING);
        State state = state(machine.m_58904_());
        for (PlantLayouts.Cell cell : plant.cells()) {
            if (!cell.id().equals("reactor_heat_exchanger")) continue;
            BlockPos pos = PlantLayouts.world(machine.m_58899_(), facing, cell);
            // Only loaded cells that still hold an exchanger block count.
            if (machine.m_58904_().m_46805_(pos)
                    && id(machine.m_58904_(), pos).equals("reactor_heat_exchanger")) {
                out.add(pos);
                // This registration is what lets searches from other machines map an exchanger
                // cell back to this reactor.
                state.ports.put(pos, new WeakReference<>(machine));
            }
        }
        return out;
    }

    /**
     * A breadth-first search runs from the neighbours of every start through thermal_duct blocks,
     * with a duct touching a start at length 1. A machine reached from a duct becomes a Link with
     * that duct's length. Shorter paths are visited first and putIfAbsent keeps the first link, so
     * each target keeps its shortest distance, and the result keeps search order.
     */
    private static List<Link> links(MachineEntity source) {
        Level level = source.m_58904_();
        LinkedHashMap<BlockPos, Link> out = new LinkedHashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        HashMap<BlockPos, Integer> distance = new HashMap<>();
        // Only ducts directly beside a start seed the queue, so a machine touching the start
        // without a duct between them is not linked.
        for (BlockPos start : starts(source)) for (Direction d : Direction.values()) {
            BlockPos p = start.m_121945_(d);
            if (level.m_46805_(p) && id(level, p).equals("thermal_duct") && distance.putIfAbsent(p, 1) == null) queue.add(p);
        }
        while (!queue.isEmpty() && distance.size() <= MAX_NODES) {
            BlockPos pos = queue.remove();
            int length = distance.get(pos);
            for (Direction d : Direction.values()) {
                BlockPos next = pos.m_121945_(d);
                // Unloaded cells are skipped so the search never loads chunks.
                if (!level.m_46805_(next)) continue;
                MachineEntity target = level.m_7702_(next) instanceof MachineEntity m ? m : null;
                // An exchanger cell has no entity of its own, so the port registry supplies its
                // reactor; the reactor is dropped if its structure is invalid, if it reports
                // m_58901_, or if the level now holds a different entity at its position.
                if (target == null && id(level, next).equals("reactor_heat_exchanger")) {
                    WeakReference<MachineEntity> ref = state(level).ports.get(next);
                    target = ref == null ? null : ref.get();
                    if (target != null && (!target.structureValid || target.m_58901_()
                            || level.m_7702_(target.m_58899_()) != target)) target = null;
                }
                // A machine that is neither enabled nor a reactor ends the path, since its block
                // is not a duct; the source itself, for example when reached through its own
                // exchanger cells, is never linked.
                if (target != null && target != source && (target.engineering.enabled() || target.isReactor()))
                    out.putIfAbsent(target.m_58899_(), new Link(target, length));
                else if (length < MAX_DISTANCE && distance.size() < MAX_NODES
                        && id(level, next).equals("thermal_duct")
                        && distance.putIfAbsent(next, length + 1) == null) queue.add(next);
            }
        }
        return new ArrayList<>(out.values());
    }

    /** Decides whether the reactor core exchanges heat through the duct network. */
    public static boolean prepareReactor(MachineEntity machine) {
        if (!machine.isReactor()) return false;
        // Sync the heat body with the reactor temperature.
        machine.engineering.heat.capacity(CORE_CAPACITY_J_PER_K);
        // Energy is restored as degrees above ambient times capacity, floored at 0 for a core
        // below ambient.
        machine.engineering.heat.restore(Math.max(0, machine.reactor.temperature - HeatBody.AMBIENT_C) * CORE_CAPACITY_J_PER_K);
        boolean available = false;
        // thermalMode 1 skips the search and leaves externalHeat false.
        if (machine.structureValid && machine.engineering.thermalMode != 1) for (Link link : links(machine)) {
            MachineEntity target = link.machine;
            EngineeringMachine engineering = target.engineering;
            // A boiler counts only while running and assembled, with input fluid
            // and spare output capacity.
            if (target.machineId().equals("steam_boiler") && !engineering.paused
                    && !target.m_58904_().m_276867_(target.m_58899_()) && target.assembledPlant()
                    && engineering.tank(0).getFluidAmount() > 0 && engineering.tank(2).getFluidAmount() < 16_000) {
                available = true;
                break;
            }
        }
        // Mode 2 forces exchange on, mode 0 enables it only when a qualifying boiler is linked,
        // and other modes keep it off.
        machine.engineering.externalHeat = machine.engineering.thermalMode == 2
                || machine.engineering.thermalMode == 0 && available;
        return machine.engineering.externalHeat;
    }

    public static void tick(MachineEntity machine) {
        Level level = machine.m_58904_();
        // Client levels and machines that are neither enabled nor reactors do nothing.
        if (level == null || level.f_46443_ || !machine.engineering.enabled() && !machine.isReactor()) return;
        if (machine.isReactor()) {
            // A reactor's heat body is resynced on every tick, not only on transfer ticks.
            machine.engineering.heat.capacity(CORE_CAPACITY_J_PER_K);
            machine.engineering.heat.restore(Math.max(0, machine.reactor.temperature - HeatBody.AMBIENT_C) * CORE_CAPACITY_J_PER_K);
        }
        // Transfers run every fifth tick.
        if (level.m_46467_() % 5 != 0) return;
        State state = state(level); // per-world pair deduplication and port registry
        // The first machine to tick in a bucket resets the pair set and drops ports whose reactor
        // reference is cleared or whose entity reports m_58901_.
        if (state.tick != level.m_46467_()) {
            state.tick = level.m_46467_();
            state.transferred.clear();
            state.ports.entrySet().removeIf(entry -> entry.getValue().get() == null || entry.getValue().get().m_58901_());
        }
        for (Link link : links(machine)) {
            MachineEntity other = link.machine;
            // externalHeat is set by prepareReactor, so any link touching a reactor is skipped
            // until prepareReactor has chosen external exchange.
            if (machine.isReactor() && !machine.engineering.externalHeat
                    || other.isReactor() && !other.engineering.externalHeat) continue;
            if (machine.isReactor() && !machine.structureValid
                    || other.isReactor() && !other.structureValid) continue;
            long aPos = machine.m_58899_().m_121878_();
            long bPos = other.m_58899_().m_121878_();
            // Ordering the packed positions gives A-to-B and B-to-A the same key, so a pair
            // exchanges once per bucket however many of its ends tick.
            String pair = Math.min(aPos, bPos) + ":" + Math.max(aPos, bPos);
            if (!state.transferred.add(pair)) continue;
            if (other.isReactor()) {
                other.engineering.heat.capacity(CORE_CAPACITY_J_PER_K);
                // The other reactor's body is resynced because it may not have ticked yet in this
                // tick.
                other.engineering.heat.restore(Math.max(0, other.reactor.temperature - HeatBody.AMBIENT_C) * CORE_CAPACITY_J_PER_K);
            }
            HeatBody first = machine.engineering.heat, second = other.engineering.heat;
            // The hotter body is passed first, and conductance falls with path length: 4 ducts
            // give 1200 / 4 = 300 W/K. The 0.25 equals five ticks at 20 ticks per second.
            double moved = first.temperatureC() > second.temperatureC()
                    ? HeatBody.conduct(first, second, DUCT_CONDUCTANCE_W_PER_K / link.distance, 0.25)
                    : HeatBody.conduct(second, first, DUCT_CONDUCTANCE_W_PER_K / link.distance, 0.25);
            if (moved > 0) {
                // The new heat is written back to the reactor temperature so that the next resync
                // does not undo the transfer.
                if (machine.isReactor()) machine.reactor.temperature = first.temperatureC();
                if (other.isReactor()) other.reactor.temperature = second.temperatureC();
                machine.m_6596_();
                other.m_6596_();
            }
        }
    }

    private ThermalNetwork() {
    }
}
