/*
 * Game tests that build a full reactor plant through ReactorFixtures, press numbered panel buttons
 * with fake players, and advance the controller by calling its tick directly instead of waiting
 * for world ticks. The assertions check several things. Start is refused by each safety guard
 * without spending fuel. Running uses 20 mB of primary water per tick. Pressure, circulation,
 * waste and water faults latch a SCRAM with their own alarm codes. Saved and legacy data reload
 * into a stopped state without extra resources. A remote console needs an unbroken signal cable
 * and a nearby player.
 */
package dev.axiom.industrial.testing;

import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.ControlConsoleEntity;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.MachineMenu;
import dev.axiom.industrial.PlantLayouts;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public class ReactorControlsGameTests {

    /**
     * A saved dry reactor refuses Start until water is supplied, and a legacy
     * save migrates safely without granting water or service items.
     */
    @GameTest(m_177046_ = "test_plant", m_177042_ = 40)
    public static void savedDryReactorRejectsStartAndLegacyMigratesWithoutGrantingWater(GameTestHelper h) {
        // The plant is only validated here and never filled, so the reloaded controller must start
        // with an empty tank.
        var m = ReactorFixtures.build(h.m_177100_(), h.m_177449_(new BlockPos(40, 8, 40)), Direction.WEST);
        m.validateStructure();
        m.inventory.setStackInSlot(0, MachineEntity.stack("fuel_rod", 2));
        // Rods at 60 and flow at 80 are the startable settings every test uses; the guard test
        // shows that 100 rods or 0 flow each block Start.
        m.reactor.rods = 60; m.reactor.flow = 80;
        // The saved tag is edited so the copy loads a version 4 marker plus stale commissioning,
        // timer and alarm values that loading must discard.
        CompoundTag saved = m.m_187482_();
        saved.m_128405_("ReactorVersion", 4); saved.m_128379_("Commissioned", false);
        saved.m_128405_("CommissionTicks", 123); saved.m_128405_("Alarm", 8);
        // A fresh entity with the same position and state loads the edited tag and then replaces
        // the original block entity in the level, so only the reloaded copy sits at the controller
        // position.
        var copy = new MachineEntity(m.m_58899_(), m.m_58900_());
        copy.m_142339_(h.m_177100_()); copy.m_142466_(saved);
        h.m_177100_().m_46747_(m.m_58899_()); h.m_177100_().m_151523_(copy);
        FakePlayer operator = FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "SavedReactor"));
        // Slot 80 holds a calibration chip in the direct-start test; here it and both coolant
        // counts must stay empty, because loading may not invent resources.
        h.m_246336_(!copy.commissioned && copy.commissionTicks == 0 && copy.alarmCode == 0
                && copy.coolant == 0 && copy.secondaryCoolant == 0
                && copy.inventory.getStackInSlot(80).m_41619_() , "Legacy reload retained obsolete prerequisites or granted service resources");
        // Button 2 is Start; with a dry tank it must be refused, leaving both rods in slot 0 and
        // no fuel loaded.
        copy.button(operator, 2); ReactorFixtures.tick(copy, 3);
        h.m_246336_(!copy.reactor.running && copy.lastEnergy == 0 && copy.reactor.fuelRemaining == 0
                && copy.inventory.getStackInSlot(0).m_41613_() == 2, "Saved dry reactor started or spent a fuel rod");
        // After 1000 mB and three ticks, one rod is loaded, fuel falls by one per tick to
        // fuelTicks - 3, and water falls by 20 per tick: 1000 - 3 × 20 = 940.
        ReactorFixtures.water(copy, 1000); copy.button(operator, 2); ReactorFixtures.tick(copy, 3);
        h.m_246336_(copy.reactor.running && copy.lastEnergy > 0
                && copy.reactor.fuelRemaining == Axiom.difficulty().fuelTicks - 3, "Filled saved reactor failed normal Start");
        h.m_246336_(copy.coolant == 940 && copy.secondaryCoolant == 0
                && copy.inventory.getStackInSlot(0).m_41613_() == 1 && !copy.circuitsConnected,
                "Reactor failed to consume real primary water or required a second line");

        // The legacy tag has the version key removed and hot, fuelled values written in, so
        // loading must reset temperature to 20 and decay heat to 0, keep the 200 fuel ticks and
        // leave the reactor stopped.
        CompoundTag legacy = saved.m_6426_();
        legacy.m_128473_("ReactorVersion"); legacy.m_128347_("Temperature", 700.0);
        legacy.m_128347_("DecayHeat", 1.0); legacy.m_128405_("FuelRemaining", 200);
        copy.m_142466_(legacy);
        h.m_246336_(copy.reactor.temperature == 20.0 && copy.reactor.decayHeat == 0.0
                && copy.reactor.fuelRemaining == 200 && !copy.reactor.running, "Old reactor migration was unsafe or lost fuel");
        // As after every SCRAM in these tests, button 8 comes before Start; one tick then burns
        // the kept fuel from 200 to 199 without loading a new rod.
        copy.button(operator, 8); ReactorFixtures.water(copy, 1000); copy.button(operator, 2); ReactorFixtures.tick(copy, 1);
        h.m_246336_(copy.reactor.running && copy.lastEnergy > 0 && copy.reactor.fuelRemaining == 199,
                "A safely migrated reactor could not restart through normal controls");
        h.m_177412_();
    }

    /** Normal direct Start never asks for or consumes legacy service materials. */
    @GameTest(m_177046_ = "test_plant")
    public static void directStartPreservesServiceItemsAndPressureScram(GameTestHelper h) {
        // ready fills the tank to ReactorWater.CAPACITY, so the later 99980 expectation assumes
        // that one 20 mB tick is taken from a 100000 mB tank.
        var m = ReactorFixtures.build(h.m_177100_(), h.m_177449_(new BlockPos(40, 8, 40)), Direction.NORTH);
        ReactorFixtures.ready(m);
        m.inventory.setStackInSlot(0, MachineEntity.stack("fuel_rod", 1));
        // The chip in slot 80 and the two coolant cells in slot 1 must both keep their counts
        // through Start.
        m.inventory.setStackInSlot(80, MachineEntity.stack("calibration_chip", 1));
        m.inventory.setStackInSlot(1, MachineEntity.stack("coolant_cell", 2));
        m.reactor.rods = 60; m.reactor.flow = 80;
        FakePlayer operator = FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "DirectReactor"));
        // The reactor is latched in SCRAM and given a stale timer first; the legacy inspection
        // must return true, zero the timer and leave the latch as it is.
        m.reactor.scram();
        m.commissionTicks = 99;
        h.m_246336_(m.beginCommissioning() && m.commissionTicks == 0 && m.reactor.scrammed && !m.reactor.running,
                "Legacy commissioning inspection changed SCRAM or started a timer");
        // Button 14 is the obsolete panel action; it must neither start the reactor nor take the
        // chip.
        m.button(operator, 14);
        h.m_246336_(m.reactor.scrammed && !m.reactor.running
                && m.inventory.getStackInSlot(80).m_41613_() == 1,
                "Obsolete panel action changed reactor state or spent a chip");
        // Button 8, Start and one tick are enough to reach fuelTicks - 1, with no commissioning
        // step in between.
        m.button(operator, 8); m.button(operator, 2); ReactorFixtures.tick(m, 1);
        h.m_246336_(m.reactor.running && m.lastEnergy > 0 && m.reactor.fuelRemaining == Axiom.difficulty().fuelTicks - 1,
                "Complete reactor did not start immediately");
        h.m_246336_(m.inventory.getStackInSlot(80).m_41613_() == 1
                && m.inventory.getStackInSlot(1).m_41613_() == 2
                && m.coolant == 99980 && m.secondaryCoolant == 0,
                "Direct Start changed service items or failed real-water consumption");
        // Fuel is captured first; pressure 220 must trip a SCRAM on the next tick with alarm 5,
        // clear the run request and burn no fuel.
        m.pressure = 220; int fuel = m.reactor.fuelRemaining; ReactorFixtures.tick(m, 1);
        h.m_246336_(m.reactor.scrammed && !m.reactor.running && !m.runRequested && m.alarmCode == 5
                && m.lastEnergy == 0 && m.reactor.fuelRemaining == fuel, "Pressure SCRAM failed or burned fuel");
        h.m_177412_();
    }

    /** Direct Start still rejects each real reactor guard without side effects. */
    @GameTest(m_177046_ = "test_plant")
    public static void directStartStillEnforcesFuelRodsFlowStructureScramAndWasteGuards(GameTestHelper h) {
        // ready passes but slot 0 is empty, so the first Start must fail on missing fuel and not
        // even set runRequested.
        var m = ReactorFixtures.build(h.m_177100_(), h.m_177449_(new BlockPos(40, 8, 40)), Direction.SOUTH);
        ReactorFixtures.ready(m);
        FakePlayer operator = FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "GuardedReactor"));
        m.reactor.rods = 60; m.reactor.flow = 80; m.button(operator, 2);
        h.m_246336_(!m.reactor.running && !m.runRequested, "Empty reactor started without fuel");
        m.inventory.setStackInSlot(0, MachineEntity.stack("fuel_rod", 1));
        // Each guard is broken one at a time and restored before the next, so each refusal comes
        // from a single cause: rods at 100, flow at 0, SCRAM latch, missing shield, integrity 24,
        // full waste slot, redstone interlock.
        m.reactor.rods = 100; m.button(operator, 2);
        h.m_246336_(!m.reactor.running, "Fully inserted rods allowed Start");
        m.reactor.rods = 60; m.reactor.flow = 0; m.button(operator, 2);
        h.m_246336_(!m.reactor.running, "Disabled circulation allowed Start");
        // Start alone must not clear the latch; the button 8 press that follows clears it so the
        // later guards can be checked.
        m.reactor.flow = 80; m.reactor.scram(); m.button(operator, 2);
        h.m_246336_(!m.reactor.running && m.reactor.scrammed, "Start cleared the SCRAM latch");
        m.button(operator, 8);
        // The shield block's world position comes from its layout cell, and its state is kept so
        // the same block can be put back afterward.
        var part = PlantLayouts.get("reactor_controller").cells().stream()
                .filter(c -> c.id().equals("reactor_shield")).findFirst().orElseThrow();
        BlockPos hole = PlantLayouts.world(m.m_58899_(), Direction.SOUTH, part);
        BlockState state = h.m_177100_().m_8055_(hole); h.m_177100_().m_7471_(hole, false);
        m.button(operator, 2);
        h.m_246336_(!m.reactor.running && !m.structureValid, "Damaged shell allowed Start");
        // The structure is validated again after the block is restored, so the remaining checks
        // start from a whole plant.
        h.m_177100_().m_46597_(hole, state); m.validateStructure();
        m.reactor.integrity = 24.0; m.button(operator, 2);
        h.m_246336_(!m.reactor.running, "Failed integrity allowed Start");
        // 64 depleted rods fill the output slot, leaving no room for the next spent rod.
        m.reactor.integrity = 100.0; m.inventory.setStackInSlot(MachineEntity.OUTPUT, MachineEntity.stack("depleted_fuel_rod", 64));
        m.button(operator, 2); h.m_246336_(!m.reactor.running, "Full waste output allowed Start");
        m.inventory.setStackInSlot(MachineEntity.OUTPUT, ItemStack.f_41583_);
        // A block placed on the controller's south side, the side it faces, engages the interlock
        // named in the message; it is removed before the final Start.
        h.m_177100_().m_46597_(m.m_58899_().m_121945_(Direction.SOUTH), Blocks.f_50330_.m_49966_());
        m.button(operator, 2); h.m_246336_(!m.reactor.running, "Redstone interlock allowed Start");
        h.m_177100_().m_7471_(m.m_58899_().m_121945_(Direction.SOUTH), false);
        // After all eight refusals, the rod count, energy and fuel are still at their starting
        // values.
        h.m_246336_(m.inventory.getStackInSlot(0).m_41613_() == 1 && m.energy == 0 && m.reactor.fuelRemaining == 0,
                "Rejected starts consumed fuel or generated energy");
        m.button(operator, 2); ReactorFixtures.tick(m, 2);
        h.m_246336_(m.reactor.running && m.lastEnergy > 0 && m.reactor.fuelRemaining == Axiom.difficulty().fuelTicks - 2,
                "Repaired reactor failed a normal direct Start");
        // Losing flow while running must SCRAM with alarm 2 on that same tick, before another fuel
        // unit is spent.
        int fuel = m.reactor.fuelRemaining; m.reactor.flow = 0; ReactorFixtures.tick(m, 1);
        h.m_246336_(m.reactor.scrammed && !m.reactor.running && m.alarmCode == 2
                && m.lastEnergy == 0 && m.reactor.fuelRemaining == fuel,
                "Loss of internal circulation failed to SCRAM before consuming fuel");
        h.m_177412_();
    }

    /**
     * The mid-run state is set by hand: running, auto refuel on, one fuel tick left and one spare
     * rod in slot 0.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void autorefillPreservesSpentFuel(GameTestHelper h) {
        var m = ReactorFixtures.build(h.m_177100_(), h.m_177449_(new BlockPos(40,8,40)), Direction.EAST);
        ReactorFixtures.ready(m); m.autoRefuel = true; m.runRequested = true; m.reactor.running = true;
        m.reactor.rods = 60; m.reactor.flow = 80; m.reactor.fuelRemaining = 1;
        m.inventory.setStackInSlot(0, MachineEntity.stack("fuel_rod", 1));
        // Two ticks burn the last unit, load the spare rod and spend one of its ticks, which
        // leaves fuelTicks - 1, an empty slot 0 and one depleted rod in the output.
        ReactorFixtures.tick(m, 2); h.m_246336_(m.reactor.running && m.reactor.fuelRemaining == Axiom.difficulty().fuelTicks - 1, "Automatic refuel failed");
        h.m_246336_(m.inventory.getStackInSlot(0).m_41619_() && m.inventory.getStackInSlot(MachineEntity.OUTPUT).m_41613_() == 1, "Autorefuel duplicated fuel or lost waste");
        // With the output full, a spent rod cannot be stored, so the plant must SCRAM with alarm 3
        // and drop the run request.
        m.inventory.setStackInSlot(MachineEntity.OUTPUT, MachineEntity.stack("depleted_fuel_rod", 64)); ReactorFixtures.tick(m, 1);
        h.m_246336_(m.reactor.scrammed && !m.runRequested && m.alarmCode == 3, "Full waste output did not interlock");
        h.m_177412_();
    }

    /** Running out of water scrams before another fuel tick, and the latch survives a reload. */
    @GameTest(m_177046_ = "test_plant")
    public static void waterLossScramsBeforeRefuelAndRemainsLatchedAcrossReload(GameTestHelper h) {
        // Only 1000 mB is supplied, so at 20 mB per tick the tank empties after exactly 50 running
        // ticks while the reactor is still running.
        var m = ReactorFixtures.build(h.m_177100_(), h.m_177449_(new BlockPos(40,8,40)), Direction.SOUTH);
        m.validateStructure(); ReactorFixtures.water(m, 1000); m.reactor.rods = 60; m.reactor.flow = 80;
        m.autoRefuel = true; m.inventory.setStackInSlot(0, MachineEntity.stack("fuel_rod", 2));
        FakePlayer operator = FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "WaterInterlock"));
        m.button(operator, 2); ReactorFixtures.tick(m, 50);
        h.m_246336_(m.coolant == 0 && m.lastEnergy > 0 && m.reactor.running, "Real water consumption was not exactly 20 mB per tick");
        // The 51st tick finds the tank dry and must SCRAM with alarm 7 before burning fuel.
        int fuel = m.reactor.fuelRemaining; ReactorFixtures.tick(m, 1);
        h.m_246336_(m.reactor.scrammed && !m.runRequested && !m.reactor.running
                && m.lastEnergy == 0 && m.alarmCode == 7 && m.reactor.fuelRemaining == fuel,
                "Dry supply did not SCRAM before another fuel tick");

        // Saving and loading the same entity must keep alarm 7, the latch and the empty tank.
        CompoundTag saved = m.m_187482_(); m.m_142466_(saved); m.validateStructure();
        h.m_246336_(m.alarmCode == 7 && m.reactor.scrammed && m.coolant == 0,
                "Reload erased water-loss latch or created water");
        // Refilling does not clear the latch, yet shutdown cooling still draws 20 mB: 1000 - 20 =
        // 980.
        ReactorFixtures.water(m, 1000); ReactorFixtures.tick(m, 1);
        h.m_246336_(m.reactor.scrammed && !m.reactor.running && m.reactor.fuelRemaining == fuel,
                "Returning water restarted reactor without reset/start");
        h.m_246336_(m.coolant == 980, "Shutdown decay-heat cooling stopped consuming supplied water");
        h.m_177412_();
    }

    /**
     * The final check waits for the cached controller to clear, so this test gets a longer tick
     * limit.
     */
    @GameTest(m_177046_ = "test_plant", m_177042_ = 60)
    public static void remoteConsoleRequiresCableAndNearbyPlayer(GameTestHelper h) {
        BlockPos origin = h.m_177449_(new BlockPos(40,8,40));
        var m = ReactorFixtures.build(h.m_177100_(), origin, Direction.NORTH);
        // The console sits six blocks west of the controller in the same row; binding before any
        // cable exists must give no signal path.
        BlockPos panel = h.m_177449_(new BlockPos(34,8,40));
        h.m_177100_().m_46597_(panel, Axiom.BLOCK_MAP.get("control_console").get().m_49966_());
        var console = (ControlConsoleEntity) h.m_177100_().m_7702_(panel);
        console.bind(origin);
        h.m_246336_(!console.hasSignalPath(), "Remote console worked without signal cable");
        // Cable runs one row over, at z = 39, from x = 34 to 40, so seven blocks link the spot
        // beside the console to the spot beside the controller; binding again then resolves the
        // controller.
        for (int x = 34; x <= 40; ++x) h.m_177100_().m_46597_(h.m_177449_(new BlockPos(x,8,39)), Axiom.BLOCK_MAP.get("signal_cable").get().m_49966_());
        console.bind(origin);
        h.m_246336_(console.controller() == m, "Wired console did not find controller");
        FakePlayer player = FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "AxiomPanelTest"));
        // The menu is built with the console position, so its reach check measures from the panel;
        // 20 blocks away, access must be refused.
        player.m_6034_(panel.m_123341_() + 0.5, panel.m_123342_() + 0.5, panel.m_123343_() + 0.5);
        var menu = new MachineMenu(99, player.m_150109_(), m, panel);
        h.m_246336_(menu.m_6875_(player), "Remote console menu did not use console position");
        player.m_6034_(panel.m_123341_() - 20, panel.m_123342_(), panel.m_123343_());
        h.m_246336_(!menu.m_6875_(player), "Distant player retained console access");
        // Turning the cable at x = 37 into air breaks the route at once for hasSignalPath, while
        // controller() only has to return null by the end of the repeated check.
        h.m_177100_().m_46597_(h.m_177449_(new BlockPos(37,8,39)), Blocks.f_50016_.m_49966_());
        h.m_246336_(!console.hasSignalPath(), "Broken cable still formed a route");
        h.m_177361_(() -> h.m_246336_(console.controller() == null,
                "Broken signal connection remained cached indefinitely"));
    }

}
