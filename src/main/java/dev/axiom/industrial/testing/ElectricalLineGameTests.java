/*
 * Game tests that build small generator–cable–crusher lines in a live test level and check the
 * cable model through EnergyNetwork.deliver and EnergyNetwork.reading. Each test lays out one or
 * more lines on separate z rows, pushes energy with transfer, and then compares the source, load
 * and reported heat loss against each other and against LinePhysics. The tests check how length
 * and cable type change what arrives, a current budget shared by parallel sources within one
 * accounting window, open and broken loads, and whole-joule heat charging when sub-joule
 * remainders build up across many deliveries or windows.
 */
package dev.axiom.industrial.testing;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.energy.EnergyNetwork;
import dev.axiom.industrial.energy.LinePhysics;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Adversarial cable-topology tests: length, shape, metal, demand, refusal and sub-joule loss. */
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class ElectricalLineGameTests {
    /**
     * Keeps the generator, the crusher at the far end and the first cable block (x = 3), which is
     * where cable readings are taken.
     */
    private record Line(MachineEntity source, MachineEntity load, BlockPos cable) {}

    /**
     * Places the block registered under id at template-relative (x, 2, z) and casts the block
     * entity created there; a wrong id or a block without a MachineEntity fails here instead of
     * later.
     */
    private static MachineEntity machine(GameTestHelper h, String id, int x, int z) {
        BlockPos p = h.m_177449_(new BlockPos(x, 2, z));
        h.m_177100_().m_46597_(p, Axiom.BLOCK_MAP.get(id).get().m_49966_());
        return (MachineEntity) h.m_177100_().m_7702_(p);
    }

    /**
     * The generator goes at x = 2, cables fill x = 3 to 2 + length, and the crusher goes right
     * after them; for length 8 the cables cover x = 3..10 and the crusher sits at x = 11.
     */
    private static Line line(GameTestHelper h, String type, int length, int z) {
        MachineEntity source = machine(h, "coal_generator", 2, z);
        for (int x = 3; x < 3 + length; x++)
            h.m_177100_().m_46597_(h.m_177449_(new BlockPos(x, 2, z)),
                Axiom.BLOCK_MAP.get(type).get().m_49966_());
        return new Line(source, machine(h, "crusher", 3 + length, z),
            h.m_177449_(new BlockPos(3, 2, z)));
    }

    /**
     * Starts the walk from the source with only its own position listed and returns the joules the
     * network reports as spent; the caller decides whether to debit the source.
     */
    private static int transfer(GameTestHelper h, Line line, int amount) {
        return EnergyNetwork.deliver(h.m_177100_(), line.source,
            List.of(line.source.m_58899_()), amount, true);
    }

    /** Avoids timing by isolating several small networks in one test-template tick. */
    @GameTest(m_177046_ = "test_empty")
    public static void lineLengthAndCrossSectionChangeMeasuredLoss(GameTestHelper h) {
        // Rows z = 2, 6 and 10 are far enough apart that the three lines never touch, so each
        // forms its own network and has its own readings.
        Line thin = line(h, "energy_cable", 8, 2);
        Line shortLine = line(h, "energy_cable", 4, 6);
        Line heavy = line(h, "heavy_energy_cable", 8, 10);
        heavy.source.energy = 100_000; shortLine.source.energy = 100_000; thin.source.energy = 100_000;

        for (Line line : List.of(thin, shortLine, heavy)) {
            int spent = transfer(h, line, 30_000);
            // Subtracts here by hand, because the conservation check below only balances if the
            // spent amount is taken off the source exactly once.
            line.source.energy -= spent;
            EnergyNetwork.Reading reading = EnergyNetwork.reading(
                h.m_177100_(), line.source.m_58899_());
            h.m_246336_(spent == 30_000, "Line could not carry its rated test load");
            // In integer FE, the 100_000 starting charge must equal what stays in the source, plus
            // what reached the crusher, plus the whole joules the network charged as heat.
            h.m_246336_(100_000 == line.source.energy + line.load.energy + reading.lostJoules(),
                "Source, load and measured heat do not conserve energy");
        }
        // All three sent the same 30_000, so the long thin line can only lose more if heat grows
        // with length and shrinks with a heavier cable.
        h.m_246336_(thin.load.energy < shortLine.load.energy
                && thin.load.energy < heavy.load.energy,
            "Length and cross section do not affect real delivered power");
        // 3600 is the squared current the check expects on the thin line, scaled by the resistance
        // LinePhysics gives for 16.0; the meter must match this to within 0.001 W.
        double expected = 3600.0 * LinePhysics.resistance(16.0);
        h.m_246336_(Math.abs(EnergyNetwork.reading(h.m_177100_(), thin.cable)
            .lossWatts() - expected) < 0.001, "Meter disagrees with I squared R");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void parallelSourcesSharePhysicalCableAmpacity(GameTestHelper h) {
        Line line = line(h, "energy_cable", 8, 2);
        // This generator at (3, 2, 3) sits next to the first cable at (3, 2, 2), so it joins the
        // same network as the line's own source.
        MachineEntity second = machine(h, "coal_generator", 3, 3);
        int first = transfer(h, line, 30_000);
        int next = EnergyNetwork.deliver(h.m_177100_(), second,
            List.of(second.m_58899_()), 100_000, true);
        // After 30_000 from the first source, the second may add at most 10_000 and must add
        // something, so the two together stay within a 40_000 budget for the window.
        h.m_246336_(first == 30_000 && next <= 10_000 && next > 0,
            "Second source bypassed or failed to use the shared ampacity budget");
        h.m_246336_(EnergyNetwork.reading(h.m_177100_(), line.cable).amps() <= 80.00001,
            "Cable current exceeds its physical rating");
        // A third send within the same window has to find the budget used up and move nothing.
        h.m_246336_(transfer(h, line, 100_000) == 0,
            "Repeated send bypassed cable limit within one accounting window");
        EnergyNetwork.Reading a = EnergyNetwork.reading(h.m_177100_(), line.source.m_58899_());
        EnergyNetwork.Reading b = EnergyNetwork.reading(h.m_177100_(), second.m_58899_());
        // Both sources fed the one crusher, so everything they sent must be found in its energy
        // plus the heat charged to each source's reading.
        h.m_246336_(first + next == line.load.energy + a.lostJoules() + b.lostJoules(),
            "Shared branch heating lost its accounting");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void noLoadNoHeatAndBrokenCableStopsSupply(GameTestHelper h) {
        Line line = line(h, "busbar_cable", 8, 2);
        // A full crusher acts as an open load: no energy should leave the source and no current
        // should show on the cable.
        line.load.energy = MachineEntity.CAPACITY;
        h.m_246336_(transfer(h, line, 200_000) == 0,
            "An open load wasted source energy");
        h.m_246336_(EnergyNetwork.reading(h.m_177100_(), line.cable).amps() == 0,
            "Open load carries current");
        // With 37 FE of room, the source may spend 37 or 38, the extra joule being a carried heat
        // remainder, and the crusher must end exactly full.
        line.load.energy = MachineEntity.CAPACITY - 37;
        int spent = transfer(h, line, 200_000);
        h.m_246336_(spent >= 37 && spent <= 38
                && spent == 37 + EnergyNetwork.reading(
                h.m_177100_(), line.source.m_58899_()).lostJoules()
                && line.load.energy == MachineEntity.CAPACITY,
            "Small final top-up wasted or duplicated energy, including carried fractional heat");

        line.load.energy = 0;
        // Removing the first cable splits the line, so the next delivery has to see the break
        // instead of using a path it found earlier.
        h.m_177100_().m_7471_(line.cable, false);
        h.m_246336_(transfer(h, line, 200_000) == 0 && line.load.energy == 0,
            "Disconnected line delivered stale cached power");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void splittingDeliveriesDoesNotEraseSubJouleSharedHeating(GameTestHelper h) {
        Line single = line(h, "energy_cable", 1, 2);
        Line split = line(h, "energy_cable", 1, 6);
        int one = transfer(h, single, 40_000);
        int many = 0;
        // One hundred 400 FE sends add up to the same 40_000 as the single send on the other row,
        // so any difference in heat comes only from splitting.
        for (int i = 0; i < 100; i++) many += transfer(h, split, 400);
        EnergyNetwork.Reading a = EnergyNetwork.reading(h.m_177100_(), single.source.m_58899_());
        EnergyNetwork.Reading b = EnergyNetwork.reading(h.m_177100_(), split.source.m_58899_());
        h.m_246336_(one == 40_000 && many == 40_000,
            "Split transport changed the shared current allowance");
        // Each one-cable line is charged exactly 3 whole joules, and the split line's remainders
        // must not move onto the other line's reading.
        h.m_246336_(a.lostJoules() == 3 && b.lostJoules() == 3,
            "Splitting changed heating or moved a fractional debit between unrelated cables");
        h.m_246336_(a.lostJoules() + b.lostJoules() == 6,
            "Each cable must keep its own sub-joule remainder");
        h.m_246336_(one + many == single.load.energy + split.load.energy
                + a.lostJoules() + b.lostJoules(),
            "Split heat debit does not conserve integer FE");
        h.m_177412_();
    }

    /** A fractional heat remainder must survive the next current-budget window. */
    @GameTest(m_177046_ = "test_empty", m_177042_ = 180)
    public static void fractionalHeatSurvivesCurrentWindowReset(GameTestHelper h) {
        Line line = line(h, "heavy_energy_cable", 1, 2);
        Line unrelated = line(h, "energy_cable", 1, 6);
        // One-element arrays act as counters that the scheduled lambdas can change, since captured
        // locals must be effectively final.
        int[] spent = {0}; int[] lost = {0}; int[] otherSpent = {0}; int[] otherLost = {0};
        for (int i = 0; i < 12; i++) {
            // Runs at ticks 2, 12, ..., 112, so each send of 20_000 falls in a new current window
            // and must be carried in full.
            h.m_177127_(2 + i * 10, () -> {
                int used = transfer(h, line, 20_000);
                spent[0] += used;
                lost[0] += EnergyNetwork.reading(
                    h.m_177100_(), line.source.m_58899_()).lostJoules();
                h.m_246336_(used == 20_000, "Fresh current window did not reopen the cable allowance");
                otherSpent[0] += transfer(h, unrelated, 20_000);
                otherLost[0] += EnergyNetwork.reading(
                    h.m_177100_(), unrelated.source.m_58899_()).lostJoules();
            });
        }
        h.m_177127_(115L, () -> {
            // Physical heat for all twelve windows on the heavy cable, computed from LinePhysics
            // for comparison with the whole joules actually charged.
            double heat = 12.0 * LinePhysics.heat(0, LinePhysics.amps(20_000),
                LinePhysics.resistance(120));
            // The heavy line must have been charged exactly one joule over all twelve windows,
            // which means its sub-joule remainder lived through each window reset.
            h.m_246336_(lost[0] == 1 && Math.abs(lost[0] - heat) < 1.0,
                "Resetting current budgets erased or misattributed fractional heat: charged="
                    + lost[0] + " physical=" + heat);
            // The thin single-cable line on its own row is charged 10 joules across the same
            // windows, and none of that may come from the heavy line's remainder.
            h.m_246336_(otherLost[0] == 10,
                "An unrelated cable paid another network's fractional heat: " + otherLost[0]);
            h.m_246336_(spent[0] == line.load.energy + lost[0],
                "Cross-window heat debit does not conserve integer FE");
            h.m_246336_(otherSpent[0] == unrelated.load.energy + otherLost[0],
                "Unrelated network's source/load/debit are not conserved separately");
            h.m_177412_();
        });
    }
}
