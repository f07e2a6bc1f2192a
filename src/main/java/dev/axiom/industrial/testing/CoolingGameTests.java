/*
 * Builds a reactor plant in a game-test level, attaches coolant supply lines and checks their
 * fluid accounting. The supply test places pipe, valve, pump and drum blocks along each reference
 * route from CoolingNetwork. It pumps by ticking the pump entities directly through pumpTicks. The
 * helper water adds up every buffer so conservation can be asserted after each phase: filling,
 * valves closed, valves reopened and a save and reload. The irradiation test drives the reactor
 * through ReactorFixtures and checks target consumption, its blocked-output case, water use and
 * persistence.
 */
package dev.axiom.industrial.testing;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.CoolingNetwork;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.logistics.LogisticsBlock;
import dev.axiom.industrial.logistics.LogisticsEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Coolant water tests. Real four-block {@link
 * dev.axiom.industrial.CoolingNetwork#referenceRoutes pipes} with valves and {@link LogisticsEntity
 * pumps} fill the separate primary and secondary reservoirs from finite drums without creating or
 * losing water. Closing the valves leaves the reactor running on its stored reserve, and the
 * reservoirs never accept other fluids. Irradiation only progresses while the reactor generates energy.
 */
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class CoolingGameTests {

    /**
     * Places the reactor fixture at relative position 40, 8, 40 facing north; both tests and port
     * assume this north facing when mapping layout cells to world positions.
     */
    private static MachineEntity build(GameTestHelper h) {
        return ReactorFixtures.build(h.m_177100_(), h.m_177449_(new BlockPos(40, 8, 40)),
                Direction.NORTH);
    }

    /**
     * Finds the coolant_manifold cell of the reactor_controller layout on the requested side:
     * right means a local x above zero, otherwise x of zero or less. It maps that cell to a world
     * position, and orElseThrow fails the test if the layout has no such cell. The right port is
     * the one the test expects to feed the secondary reservoir.
     */
    private static BlockPos port(MachineEntity m, boolean right) {
        PlantLayouts.Cell c = PlantLayouts.get("reactor_controller").cells().stream()
                .filter(v -> v.id().equals("coolant_manifold") && (v.x() > 0) == right).findFirst()
                .orElseThrow();
        return PlantLayouts.world(m.m_58899_(), Direction.NORTH, c);
    }

    @GameTest(m_177046_ = "test_plant")
    public static void pumpsConserveFiniteWaterAndClosedValveConsumesTheRemainingReserve(GameTestHelper h) {
        MachineEntity m = build(h);
        // Sets up every reference route, then runs these phases in order: fill, direct port fills,
        // running with valves closed, reopening until the drums are exhausted, and a save and
        // reload.
        List<CoolingNetwork.SupplyRoute> routes = CoolingNetwork.referenceRoutes(
                m.m_58899_(), Direction.NORTH);
        ArrayList<LogisticsEntity> pumps = new ArrayList<>();
        ArrayList<LogisticsEntity> sources = new ArrayList<>();
        // Each route gets four pipe positions with a pressure valve at index 2, a pump oriented
        // from the route's outward direction, and a drum at the source position. Pumps and drums
        // are gathered so later ticks and water totals cover every line.
        for (CoolingNetwork.SupplyRoute route : routes) {
            for (int i = 1; i <= 4; i++) h.m_177100_().m_46597_(route.pipe(i), Axiom.BLOCK_MAP
                    .get(i == 2 ? "pressure_valve" : "pressure_pipe").get().m_49966_());
            h.m_177100_().m_46597_(route.pump(), Axiom.BLOCK_MAP.get("fluid_pump").get().m_49966_()
                    .m_61124_(LogisticsBlock.FACING, route.outward().m_122424_()));
            h.m_177100_().m_46597_(route.source(),
                    Axiom.BLOCK_MAP.get("industrial_drum").get().m_49966_());
            LogisticsEntity source = (LogisticsEntity) h.m_177100_().m_7702_(route.source());
            // Each drum starts with 8_000 mB of water, which is the finite stock the conservation
            // checks count against.
            source.fluidBuffer.fill(
                    new FluidStack(Fluids.f_76193_, 8_000), IFluidHandler.FluidAction.EXECUTE);
            sources.add(source);
            pumps.add((LogisticsEntity) h.m_177100_().m_7702_(route.pump()));
        }
        h.m_246336_(m.validateStructure(), "Fixture assembly rejected");
        // One pass ticks every pump once in list order, so 40 passes give each pump 40 ticks to
        // move water into the reservoirs.
        pumpTicks(h, pumps, 40);
        h.m_246336_(m.coolant == 2_000 && m.secondaryCoolant == 2_000,
                "Real pumps did not deliver exactly 2000 mB to each separate reservoir");
        // The expected 16_000 is two drums of 8_000 each. Water moved into the reservoirs or held
        // in pump buffers still counts, so any mismatch means water was created or destroyed.
        h.m_246336_(water(m, pumps, sources) == 16_000, "Optional lines created or lost finite stored water");
        int primary = m.coolant; int secondary = m.secondaryCoolant;
        BlockEntity rightPort = h.m_177100_().m_7702_(port(m, true));
        IFluidHandler tank = rightPort.getCapability(ForgeCapabilities.FLUID_HANDLER).resolve().orElseThrow();
        // A simulated fill must report the full 500 mB as accepted while leaving the secondary
        // level untouched.
        h.m_246336_(tank.fill(new FluidStack(Fluids.f_76193_, 500), IFluidHandler.FluidAction.SIMULATE) == 500
                && m.secondaryCoolant == secondary, "Simulated fill mutated tank");
        tank.fill(new FluidStack(Fluids.f_76193_, 500), IFluidHandler.FluidAction.EXECUTE);
        h.m_246336_(m.coolant == primary && m.secondaryCoolant == secondary + 500,
                "Secondary water mixed into primary tank");
        // A 500 mB fill of a fluid other than water must return 0. The total stays at the 16_000
        // start plus the 500 mB added by hand through the port.
        h.m_246336_(tank.fill(new FluidStack(Fluids.f_76195_, 500), IFluidHandler.FluidAction.EXECUTE) == 0
                && water(m, pumps, sources) == 16_500, "Optional water reservoir accepted another fluid");

        m.reactor.rods = 60; m.reactor.flow = 80; m.reactor.fuelRemaining = 100; m.reactor.running = true;
        // With rods, flow and fuel set and the reactor running, one fixture tick must produce
        // energy; this tick also uses reservoir water.
        ReactorFixtures.tick(m, 1); h.m_246336_(m.lastEnergy > 0, "Supplied reactor generated no energy");
        // Placing a block directly above each valve (pipe index 2) is what the following
        // assertions treat as closing the supply lines.
        for (CoolingNetwork.SupplyRoute route : routes) h.m_177100_()
                .m_46597_(route.pipe(2).m_7494_(), Blocks.f_50330_.m_49966_());
        primary = m.coolant; secondary = m.secondaryCoolant; pumpTicks(h, pumps, 40);
        ReactorFixtures.tick(m, 5);
        h.m_246336_(m.reactor.running && !m.reactor.scrammed && m.lastEnergy > 0 && m.structureValid && !m.circuitsConnected,
                "Closing optional supply valves stopped internal reactor circulation");
        // Worked total: 16_500 minus 20 mB used by the earlier single tick minus 100 mB over the
        // five ticks gives 16_380. The primary drop of exactly 100 also shows that the 40 pump
        // passes moved nothing through the closed valves.
        h.m_246336_(m.coolant == primary - 100 && m.secondaryCoolant == secondary
                        && water(m, pumps, sources) == 16_380,
                "Closed valves passed fluid or reactor failed exact makeup-water consumption");
        // Removing the block above each valve reopens the lines so the drums can drain.
        for (CoolingNetwork.SupplyRoute route : routes) h.m_177100_()
                .m_7471_(route.pipe(2).m_7494_(), false);
        // The total is sampled after 200 passes and again after 200 more. Both must equal 16_380,
        // all of it in the two reservoirs, with every drum empty; the reactor is not ticked here,
        // so no water is used.
        pumpTicks(h, pumps, 200); int total = water(m, pumps, sources);
        pumpTicks(h, pumps, 200); h.m_246336_(total == 16_380 && water(m, pumps, sources) == 16_380
                && m.coolant + m.secondaryCoolant == 16_380 && sources.stream().allMatch(s -> s.fluidBuffer.isEmpty()),
                "Exhausted finite sources created water or stranded transferable fluid");
        // Serializes the machine and loads that data into a fresh entity at the same position and
        // block state, then compares both reservoir levels.
        CompoundTag nbt = m.m_187482_(); MachineEntity copy = new MachineEntity(m.m_58899_(), m.m_58900_());
        copy.m_142339_(h.m_177100_()); copy.m_142466_(nbt);
        h.m_246336_(copy.coolant == m.coolant && copy.secondaryCoolant == m.secondaryCoolant,
                "Optional reservoir quantities changed across reload");
        h.m_177412_();
    }

    /**
     * Runs n passes, and each pass ticks every pump once through LogisticsEntity.tick in list
     * order.
     */
    private static void pumpTicks(GameTestHelper h, List<LogisticsEntity> pumps, int n) {
        for (int i = 0; i < n; i++) for (LogisticsEntity pump : pumps)
            LogisticsEntity.tick(h.m_177100_(), pump.m_58899_(), pump.m_58900_(), pump);
    }

    /**
     * Adds both reservoirs, every pump buffer and every drum buffer; it is the conserved quantity
     * the supply test checks.
     */
    private static int water(MachineEntity m, List<LogisticsEntity> pumps,
            List<LogisticsEntity> sources) {
        return m.coolant + m.secondaryCoolant + pumps.stream().mapToInt(p -> p.fluidBuffer.getFluidAmount()).sum()
                + sources.stream().mapToInt(s -> s.fluidBuffer.getFluidAmount()).sum();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void irradiationRequiresRealGenerationAndConsumesTargetOnce(GameTestHelper h) {
        MachineEntity m = build(h); ReactorFixtures.ready(m);
        // The irradiation length scales with the difficulty's time multiplier, so setting progress
        // to duration - 1 below leaves exactly one tick to finish.
        int duration = 2400 * Axiom.difficulty().timeMultiplier;
        // Slot 0 gets two targets so that a completion can be seen as a drop to one without
        // emptying the slot.
        m.inventory.setStackInSlot(0, MachineEntity.stack("irradiation_target", 2));
        m.irradiationProgress = duration - 1;
        // The reactor is not running yet, so this tick must leave both the progress and the FUEL
        // slot, where irradiated cores go, unchanged.
        ReactorFixtures.tick(m, 1);
        h.m_246336_(m.inventory.getStackInSlot(MachineEntity.FUEL).m_41619_() && m.irradiationProgress == duration - 1,
                "Stopped reactor irradiated target");
        m.reactor.rods = 60; m.reactor.flow = 80; m.reactor.fuelRemaining = 100; m.reactor.running = true;
        ReactorFixtures.tick(m, 1);
        // After one running tick the cycle must finish: energy produced, one target used, an
        // irradiated control core in the FUEL slot and progress reset to 0.
        h.m_246336_(m.lastEnergy > 0 && m.inventory.getStackInSlot(0).m_41613_() == 1
                        && m.inventory.getStackInSlot(MachineEntity.FUEL).m_150930_(MachineEntity.stack("irradiated_control_core", 1).m_41720_())
                        && m.irradiationProgress == 0,
                "Irradiation accounting wrong");
        // Links irradiation to primary water use. The secondary reservoir stays empty because
        // nothing was pumped in this test, and completion must not depend on connected circuits or
        // commissioning.
        h.m_246336_(m.coolant == 99_980 && m.secondaryCoolant == 0 && !m.circuitsConnected && !m.commissioned,
                "Irradiation bypassed water consumption or required obsolete commissioning");
        // A full stack of 64 in the FUEL slot, where irradiated cores go, must block completion,
        // so the target is kept and the progress stays at duration - 1.
        m.inventory.setStackInSlot(MachineEntity.FUEL, MachineEntity.stack("irradiated_control_core", 64));
        // Progress is set back to one tick from completion so the full output slot is the only
        // thing that can block it.
        m.irradiationProgress = duration - 1; ReactorFixtures.tick(m, 1);
        h.m_246336_(m.inventory.getStackInSlot(0).m_41613_() == 1 && m.irradiationProgress == duration - 1,
                "Full irradiation output consumed target");
        // The blocked state, with progress at duration - 1, must survive a save and load into a
        // fresh entity.
        CompoundTag saved = m.m_187482_(); MachineEntity copy = new MachineEntity(m.m_58899_(), m.m_58900_());
        copy.m_142339_(h.m_177100_()); copy.m_142466_(saved);
        h.m_246336_(copy.irradiationProgress == duration - 1 && copy.secondaryCoolant == m.secondaryCoolant,
                "Irradiation/water lost on reload");
        h.m_177412_();
    }
}
