/*
 * Game tests for the engineering layer of the machines. Each test builds a machine or a whole
 * plant layout in the level, drives its engineering simulation by calling tick() by hand or by
 * waiting in-game ticks, and asserts that fluid mass, joules, fuel, wear and control state behave
 * as required. The helpers below place fixtures, round-trip a block entity through NBT to stand in
 * for a reload, move fluid between capability handlers, and load recipe inputs. Tests that keep a
 * machine reference across a reload must switch to the copy that reload returns.
 */
package dev.axiom.industrial.testing;

import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.MachineTuning;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.core.Difficulty;
import dev.axiom.industrial.engineering.EngineeringFluids;
import dev.axiom.industrial.engineering.HeatBody;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class EngineeringGameTests {
    /**
     * Builds the machine's plant layout with its controller facing north, or places a single block
     * when no layout is registered for the id. Its origin is the relative position (x, 8, 20)
     * turned into an absolute one. Layout cells named "air" are set to the air state, so fixtures
     * overwrite whatever was there. The assertion fails the test when no MachineEntity is found or
     * the structure check fails, so callers always get a validated machine.
     */
    private static MachineEntity place(GameTestHelper h, String id, int x) {
        var p = new BlockPos(x, 8, 20);
        var origin = h.m_177449_(p);
        var plant = PlantLayouts.get(id);
        if (plant != null) for (var c : plant.cells()) {
            var s = c.id().equals("air") ? Blocks.f_50016_.m_49966_() : PlantLayouts.state(c.id());
            if (c.id().equals(id)) s = s.m_61124_(MachineBlock.FACING, Direction.NORTH);
            h.m_177100_().m_46597_(PlantLayouts.world(origin, Direction.NORTH, c), s);
        } else h.m_177100_().m_46597_(origin, Axiom.BLOCK_MAP.get(id).get().m_49966_().m_61124_(MachineBlock.FACING, Direction.NORTH));
        var m = (MachineEntity) h.m_177100_().m_7702_(origin);
        h.m_246336_(m != null && m.inspectPlantNow(), "Invalid engineering fixture " + id);
        return m;
    }
    /**
     * Saves the entity with full metadata, removes it from the level and loads a fresh entity at
     * the same position and state from that tag. The old reference is left detached, so later
     * ticks and assertions must use the returned copy.
     */
    private static MachineEntity reload(GameTestHelper h, MachineEntity m) {
        var n = m.m_187482_(); h.m_177100_().m_46747_(m.m_58899_());
        var copy = new MachineEntity(m.m_58899_(), m.m_58900_()); copy.m_142339_(h.m_177100_()); copy.m_142466_(n);
        h.m_177100_().m_151523_(copy); return copy;
    }
    /**
     * Throws IllegalStateException when the side exposes no fluid handler, so a missing port fails
     * the test at once instead of yielding null.
     */
    private static IFluidHandler cap(MachineEntity m, Direction d) {
        return m.getCapability(ForgeCapabilities.FLUID_HANDLER, d).orElseThrow(IllegalStateException::new);
    }
    // Moves up to 1000 mB, limited to what the target accepts; returns the accepted amount.
    private static int transfer(IFluidHandler from, IFluidHandler to) {
        var s = from.drain(1000, IFluidHandler.FluidAction.SIMULATE);
        int n = to.fill(s, IFluidHandler.FluidAction.SIMULATE);
        if (n > 0) { s.setAmount(n); to.fill(from.drain(s, IFluidHandler.FluidAction.EXECUTE), IFluidHandler.FluidAction.EXECUTE); }
        return n;
    }
    /**
     * Fills inventory slots from 0 upward with each ingredient's count times the difficulty
     * multiplier, in stacks of at most 64. The slot index carries over between ingredients.
     * Example: 40 units with a multiplier of 3 give 120, split into 64 in slot 0 and 56 in slot 1,
     * and the next ingredient starts at slot 2.
     */
    private static void inputs(MachineEntity m) {
        int i = 0; for (var e : m.recipe().ingredients().entrySet()) {
            int n = e.getValue() * Axiom.difficulty().materialMultiplierFor(m.machineId());
            while (n > 0) { int c = Math.min(64, n); m.inventory.setStackInSlot(i++, MachineEntity.stack(e.getKey(), c)); n -= c; }
        }
    }
    /**
     * Stores the list index of the recipe whose id matches, and throws if no recipe has that id,
     * so a renamed recipe fails loudly.
     */
    private static void select(MachineEntity m, String id) {
        for (int i = 0; i < m.recipes().size(); i++) if (m.recipes().get(i).id().equals(id)) { m.selected = i; return; }
        throw new IllegalStateException("Missing engineering recipe " + id);
    }
    /**
     * Sums mB times the fluid's enthalpy over tanks 0 to 3, giving the joules held in fluid for
     * the energy balance checks.
     */
    private static double fluidEnergy(MachineEntity m) {
        double n = 0; for (int i = 0; i < 4; i++) n += m.engineering.tank(i).getFluidAmount() * EngineeringFluids.enthalpy(m.engineering.tank(i).getFluid().getFluid()); return n;
    }
    /**
     * Water-equivalent mass across the same four tanks, used to check that phase changes conserve
     * mB.
     */
    private static int fluidMass(MachineEntity m) {
        int n = 0; for (int i = 0; i < 4; i++) n += m.engineering.tank(i).getFluidAmount(); return n;
    }

    @GameTest(m_177046_ = "test_plant")
    public static void nominalKilnUsesStoredHeatAndRatedFuelWithoutRequiringOverheating(GameTestHelper h) {
        // The kiln is placed at x = 40 and gets its batch inputs plus three fuel items.
        var m = place(h, "primitive_kiln", 40); inputs(m);
        m.inventory.setStackInSlot(MachineEntity.FUEL, new ItemStack(Items.f_42413_, 3));
        var s = m.engineering.spec(m.recipe());
        // Preheats the heat body by exactly the joules needed to reach the recipe temperature.
        // Example: with a 900 °C spec, ambient at 20 °C and 1000 J/K, that adds 880,000 J. Work
        // can then start without the fuel pushing the temperature higher.
        m.engineering.heat.add((s.temperatureC() - HeatBody.AMBIENT_C) * m.engineering.heat.capacityJPerK());
        for (int i = 0; i < 80; i++) { m.engineering.tick();
            // Checked on every tick: heat input stays within the rated power, and the temperature
            // stays within 1 °C of the spec.
            h.m_246336_(m.engineering.lastPowerW <= m.engineering.profile().powerW(), "Furnace exceeded its physical heat-input rating"); 
            h.m_246336_(m.engineering.heat.temperatureC() <= s.temperatureC() + 1.0, "Nominal recipe needs overheating to advance");
        }
        h.m_246336_(m.progress > 0 && m.engineering.quality > 80.0, "Nominal furnace failed to do actual material work at controlled temperature"); h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant", m_177042_ = 200)
    public static void closedSteamCycleConservesWaterAndJoulesAcrossNativePortsAndReload(GameTestHelper h) {
        // Boiler, turbine and condenser are placed 20 blocks apart and are linked only by the
        // transfer helper, not by pipes.
        var boiler = place(h, "steam_boiler", 20); var turbine = place(h, "steam_turbine", 40); var condenser = place(h, "steam_condenser", 60);
        h.m_246336_(cap(boiler, Direction.UP).fill(new FluidStack(Fluids.f_76193_, 1000), IFluidHandler.FluidAction.EXECUTE) == 1000, "Boiler rejected water input");
        // The supplied total is the 3,500,000 J of boiler heat plus the condenser's 1,000,000
        // stored energy, so supplied must equal 4,500,000.
        boiler.engineering.heat.add(3_500_000.0); condenser.energy = 1_000_000; double supplied = 4_500_000.0, rejected = 0; boolean reloaded = false;
        for (int tick = 0; tick < 1800 && condenser.engineering.processedMassMb() < 1000; tick++) {
            // Rejected heat is summed as watts divided by 20, which is joules per tick at 20 ticks
            // per second. Each stage ticks right after receiving its input, so fluid can pass
            // through all three stages in a single tick.
            boiler.engineering.tick(); rejected += boiler.engineering.rejectedHeatW / 20.0;
            transfer(cap(boiler, Direction.NORTH), cap(turbine, Direction.UP)); turbine.engineering.tick(); rejected += turbine.engineering.rejectedHeatW / 20.0;
            transfer(cap(turbine, Direction.NORTH), cap(condenser, Direction.UP)); condenser.engineering.tick(); rejected += condenser.engineering.rejectedHeatW / 20.0;
            h.m_246336_(fluidMass(boiler) + fluidMass(turbine) + fluidMass(condenser) == 1000, "Phase conversion lost or created water-equivalent mass");
            // Replaces the turbine mid-run with a reloaded copy. The loop keeps using the new
            // reference, so any in-flight steam or heat lost by saving would break the mass and
            // joule checks.
            if (tick == 311) { turbine = reload(h, turbine); reloaded = true; }
        }
        h.m_246336_(reloaded && condenser.engineering.processedMassMb() == 1000 && condenser.engineering.tank(2).getFluidAmount() == 1000, "Cycle did not return every mB after an in-flight turbine reload");
        // Expects an exact FE figure; the failure message ties it to 25% enthalpy conversion.
        h.m_246336_(turbine.energy == 647_680 && turbine.engineering.totalElectricalJ() == 647_680, "Turbine failed exact 25% enthalpy conversion: " + turbine.energy);
        double remaining = boiler.engineering.heat.energyJ() + turbine.engineering.heat.energyJ() + condenser.engineering.heat.energyJ() + turbine.energy + condenser.energy + fluidEnergy(boiler) + fluidEnergy(turbine) + fluidEnergy(condenser);
        // Joules are balanced as supplied minus what remains (heat, FE and fluid enthalpy in all
        // three machines) minus what was rejected to ambient. The 1.1 J tolerance absorbs
        // rounding.
        h.m_246336_(Math.abs(supplied - remaining - rejected) < 1.1, "Cycle joules were created/lost outside accounted ambient rejection: " + (supplied - remaining - rejected));
        h.m_246336_(transfer(cap(condenser, Direction.NORTH), cap(boiler, Direction.UP)) == 1000, "Returned condensate could not refill the original boiler");

        // Second phase: another 1000 mB of steam goes into the turbine with regulation at 0, and
        // its FE, heat and rejected joules are tracked from here on.
        cap(turbine, Direction.UP).fill(new FluidStack(EngineeringFluids.fluid("steam"), 1000), IFluidHandler.FluidAction.EXECUTE);
        turbine.tuning.regulation = 0; int beforeFe = turbine.energy; double beforeHeat = turbine.engineering.heat.energyJ(); double offLoss = 0;
        for (int i = 0; i < 1600 && turbine.engineering.processedMassMb() < 2000; i++) { turbine.engineering.tick(); offLoss += turbine.engineering.rejectedHeatW / 20.0; }
        int useful = turbine.energy - beforeFe; double heatRise = turbine.engineering.heat.energyJ() - beforeHeat;
        // The run must process the full 2000 mB while making less FE than the nominal 647,680 and
        // warming the turbine. Work lost to off-design speed has to appear as heat.
        h.m_246336_(turbine.engineering.processedMassMb() == 2000 && useful < 647_680 && heatRise > 0, "Off-design turbine RPM did not trade electrical work for real dissipated heat");
        // The useful FE plus the rise in stored heat plus heat rejected during this phase must
        // still add up to the nominal 647,680 J.
        h.m_246336_(Math.abs(useful + heatRise + offLoss - 647_680) < 1.1, "Off-design turbine broke the steam/exhaust work balance");
        h.m_246336_(transfer(cap(turbine, Direction.NORTH), cap(condenser, Direction.UP)) == 1000, "Off-design turbine lost its exhaust mass");

        // The condenser is ticked once at regulation 0 and once at 50. Fan power and rpm must both
        // be higher at 50, and the low reading must not be zero.
        condenser.tuning.regulation = 0; condenser.engineering.tick(); int lowFan = condenser.engineering.lastPowerW, lowRpm = condenser.engineering.rpm;
        condenser.tuning.regulation = 50; condenser.engineering.tick();
        h.m_246336_(lowFan > 0 && lowFan < condenser.engineering.lastPowerW && lowRpm < condenser.engineering.rpm, "Condenser RPM knob did not change actual fan demand and motion");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void boilerWarmsFromPaidFuelAndKeepsItsHeatAfterShutdownAndReload(GameTestHelper h) {
        // The boiler starts cold, with water in and two fuel items.
        var m = place(h, "steam_boiler", 40); cap(m, Direction.UP).fill(new FluidStack(Fluids.f_76193_, 1000), IFluidHandler.FluidAction.EXECUTE);
        m.inventory.setStackInSlot(MachineEntity.FUEL, new ItemStack(Items.f_42413_, 2)); double rejected = 0;
        for (int i = 0; i < 25; i++) { m.engineering.tick(); rejected += m.engineering.rejectedHeatW / 20.0; }
        // After 25 ticks the boiler must be warmer than ambient but below 100 °C, and tank 2 must
        // still be empty.
        h.m_246336_(m.engineering.heat.temperatureC() > HeatBody.AMBIENT_C && m.engineering.heat.temperatureC() < 100 && m.engineering.tank(2).isEmpty(), "Cold boiler skipped physical warmup");
        h.m_246336_(m.inventory.getStackInSlot(MachineEntity.FUEL).m_41613_() == 1, "Warmup did not consume one fuel item");
        // One burned item must be fully accounted for: the unspent fuel buffer, the stored heat
        // and the rejected heat must add up to 4,800,000 J.
        h.m_246336_(Math.abs(m.engineering.fuelEnergyJ() + m.engineering.heat.energyJ() + rejected - 4_800_000.0) < 0.01, "Combustion fuel joules were duplicated or discarded");
        // Pausing before the reload checks that the paused flag, stored heat and fuel buffer all
        // survive the NBT round trip.
        double heat = m.engineering.heat.energyJ(), fuel = m.engineering.fuelEnergyJ(); m.engineering.paused = true; m = reload(h, m);
        h.m_246336_(m.engineering.paused && m.engineering.heat.energyJ() == heat && m.engineering.fuelEnergyJ() == fuel, "Reload reset paid heat or remaining fuel");
        m.engineering.tick();
        // A paused boiler must lose heat on a tick while leaving its fuel buffer untouched and not
        // working.
        h.m_246336_(m.engineering.heat.energyJ() < heat && m.engineering.fuelEnergyJ() == fuel && !m.engineering.working(), "Stopped boiler burned fuel or failed to cool");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void blockedSecondaryOutputPreservesAllBatchInputsAndFluidUntilRoomExists(GameTestHelper h) {
        // Selects the wet crushing recipe, loads its inputs and gives the crusher full energy and
        // 1000 mB in tank 0.
        var m = place(h, "crusher", 40); select(m, "engineering_wet_copper_crushing"); inputs(m); m.energy = MachineEntity.CAPACITY;
        cap(m, Direction.UP).fill(new FluidStack(Fluids.f_76193_, 1000), IFluidHandler.FluidAction.EXECUTE);
        // Fills secondary output slot 83 with a full stack so that the batch's byproduct has no
        // room.
        m.inventory.setStackInSlot(83, new ItemStack(Items.f_41829_, 64));
        var before = m.inventory.serializeNBT(); int energy = m.energy;
        for (int i = 0; i < 20; i++) m.engineering.tick();
        // While blocked, nothing may change: the serialized inventory, the energy and the tank
        // fluid must stay the same, and progress must stay zero.
        h.m_246336_(m.inventory.serializeNBT().equals(before) && m.energy == energy && m.engineering.tank(0).getFluidAmount() == 1000 && m.progress == 0, "Blocked byproduct charged a partial batch");
        m.inventory.setStackInSlot(83, ItemStack.f_41583_);
        // Once slot 83 is emptied, the crusher ticks until the main output appears, for at most
        // 1000 ticks.
        for (int i = 0; i < 1000 && m.inventory.getStackInSlot(MachineEntity.OUTPUT).m_41619_(); i++) m.engineering.tick();
        // Completion must be atomic: the main output matches the recipe count, slot 83 holds 2,
        // tank 2 holds 1000 mB and tank 0 is empty.
        h.m_246336_(m.inventory.getStackInSlot(MachineEntity.OUTPUT).m_41613_() == m.recipe().count() && m.inventory.getStackInSlot(83).m_41613_() == 2 && m.engineering.tank(2).getFluidAmount() == 1000 && m.engineering.tank(0).isEmpty(), "Wet crushing failed atomic main/byproduct/wastewater completion");
        var items = m.getCapability(ForgeCapabilities.ITEM_HANDLER).orElseThrow(IllegalStateException::new);
        // Through the item capability, slot 83 must refuse insertion, so the single item comes
        // back as remainder, and must give up both byproduct items.
        h.m_246336_(items.insertItem(83, new ItemStack(Items.f_42329_), false).m_41613_() == 1 && items.extractItem(83, 2, false).m_41613_() == 2, "Secondary output allowed insertion or disallowed extraction");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void wrongPhysicalRotorSettingsProduceSlowerLowerQualityWorkAndMoreWear(GameTestHelper h) {
        // Two identical crushers at x = 30 and x = 50 get the same inputs and full energy, so only
        // their settings differ.
        var good = place(h, "crusher", 30); var bad = place(h, "crusher", 50); inputs(good); inputs(bad); bad.energy = MachineEntity.CAPACITY; good.energy = MachineEntity.CAPACITY;
        // For every difficulty, the governor display must match that mode's automaticAssistance.
        // Button 69 must clear the displayed flag in data slot 76, and toggleAutomatic must
        // restore or refuse assistance as the mode allows.
        for (var mode : Difficulty.values()) {
            good.engineering.automatic = true; good.tuning.manual = false;
            h.m_246336_(good.engineering.automaticActive(mode) == mode.automaticAssistance, "Default preference falsely displayed active assistance in " + mode);
            good.engineering.button(69); h.m_246336_(!good.engineering.automaticActive(mode) && good.engineering.data(76) == 0, "Manual control still displayed an active governor");
            good.engineering.toggleAutomatic(mode);
            h.m_246336_(good.engineering.automaticActive(mode) == mode.automaticAssistance, "One governor click did not respect " + mode);
            if (mode.automaticAssistance) {
                h.m_246336_(!good.tuning.manual, "One click failed to restore automatic control after manual adjustment");
                good.engineering.toggleAutomatic(mode); h.m_246336_(!good.engineering.automaticActive(mode), "Second governor click failed to disable assistance");
            } else h.m_246336_(!good.engineering.automatic && good.tuning.manual, "Restricted-mode governor button bypassed manual operation");
        }
        // With a manual override already set, button 72 must leave data slot 76 matching the
        // current difficulty's assistance, and button 65 must then clear it.
        good.engineering.automatic = true; good.tuning.manual = true;
        good.engineering.button(72);
        h.m_246336_(good.engineering.data(76) == (Axiom.difficulty().automaticAssistance ? 1:0), "Real button72 and synchronized state76 disagree");
        good.engineering.button(65); h.m_246336_(good.engineering.data(76) == 0, "Manual temperature retained the effective assistance flag");
        good.engineering.toggleAutomatic(Difficulty.ENGINEER);
        // The saved tag must not keep the TemperatureManual flag once assistance has been restored
        // in ENGINEER mode.
        var restoredControls = new CompoundTag(); good.engineering.save(restoredControls); h.m_246336_(!restoredControls.m_128469_("Engineering").m_128471_("TemperatureManual"), "Restoring assistance retained a manual temperature override");
        good.engineering.automatic = false; bad.engineering.automatic = false;
        // The good crusher runs at the recipe's target regulation and the bad one at 0, both
        // manual with precision 100.
        good.tuning.manual = bad.tuning.manual = true; good.tuning.regulation = MachineTuning.target(good.recipe()); bad.tuning.regulation = 0; good.tuning.precision = bad.tuning.precision = 100;
        for (int i = 0; i < 60; i++) { good.engineering.tick(); bad.engineering.tick(); h.m_246336_(bad.engineering.lastPowerW <= bad.engineering.profile().powerW(), "Inefficient electrical work exceeded the rated input power"); }
        // The wrong setting must still advance the batch, more slowly and at a cost in energy,
        // rather than stopping it outright.
        h.m_246336_(good.progress > bad.progress && bad.energy < MachineEntity.CAPACITY, "Wrong setting was a hash lock instead of paid inefficient processing");
        h.m_246336_(good.engineering.quality > bad.engineering.quality + 20 && bad.engineering.wear > good.engineering.wear, "Control did not affect actual quality and wear");
        // The copy is kept separate, so bad remains the reference for comparing motion phase,
        // stored heat and progress.
        double turns = bad.engineering.motionTurns, stored = bad.engineering.heat.energyJ(); var copy = reload(h, bad);
        h.m_246336_(copy.engineering.motionTurns == turns && copy.engineering.heat.energyJ() == stored && copy.progress == bad.progress, "Reload reset mechanical phase or paid progress");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void inputLeftoversCanBeRecoveredByRealCanisterWithoutOpeningAutomationDrain(GameTestHelper h) {
        // The mixer is set to the sealed-cell recipe so that steam counts as a valid input.
        var m = place(h, "mixer", 40); select(m, "engineering_pack_steam");
        var steam = new FluidStack(EngineeringFluids.fluid("steam"), 250);
        h.m_246336_(cap(m, Direction.UP).fill(steam, IFluidHandler.FluidAction.EXECUTE) == 250, "Selected sealed-cell process refused native steam");
        // Pipe-side draining of an input buffer must return empty, so only the player path below
        // can recover it.
        h.m_246336_(cap(m, Direction.UP).drain(250, IFluidHandler.FluidAction.EXECUTE).isEmpty(), "Automatic pipes drained an input buffer");
        // A survival fake player stands above the mixer holding one steel canister and
        // right-clicks the top face through its interaction manager.
        var p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "EngineeringTest")); p.m_143403_(GameType.SURVIVAL);
        p.m_6034_(m.m_58899_().m_123341_() + .5, m.m_58899_().m_123342_() + 1, m.m_58899_().m_123343_() + .5); p.m_21008_(InteractionHand.MAIN_HAND, MachineEntity.stack("steel_canister", 1));
        var result = p.f_8941_.m_7179_(p, h.m_177100_(), p.m_21205_(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(m.m_58899_()), Direction.UP, m.m_58899_(), false));
        var held = FluidUtil.getFluidHandler(p.m_21205_()).orElseThrow(IllegalStateException::new).getFluidInTank(0);
        // The click must succeed, move all 250 mB of steam into the canister and leave tank 0
        // empty.
        h.m_246336_(result.m_19077_() && held.getAmount() == 250 && held.getFluid() == steam.getFluid() && m.engineering.tank(0).isEmpty(), "Native canister recovery lost a fractional input remainder");
        // A second click with the filled canister must put the 250 mB back, and the canister must
        // end up empty.
        p.f_8941_.m_7179_(p, h.m_177100_(), p.m_21205_(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(m.m_58899_()), Direction.UP, m.m_58899_(), false));
        h.m_246336_(m.engineering.tank(0).getFluidAmount() == 250 && FluidUtil.getFluidHandler(p.m_21205_()).orElseThrow(IllegalStateException::new).getFluidInTank(0).isEmpty(), "Returning recovered steam created or lost volume");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void cachedFluidPortsFollowRotationAndStopWorkingAfterRemoval(GameTestHelper h) {
        var m = place(h, "wire_mill", 40); select(m, "engineering_cooled_wire_drawing");
        // The handler for the north side is taken once and reused throughout, to test a cached
        // capability.
        var north = cap(m, Direction.NORTH); var lubricant = new FluidStack(EngineeringFluids.fluid("lubricant"), 250);
        // Facing north, the north side is an output and must refuse fill.
        h.m_246336_(north.fill(lubricant, IFluidHandler.FluidAction.EXECUTE) == 0, "Original output accepted external input");
        // Rotating the controller to face south must keep the same block entity. The cached north
        // handler must now act as an input that fills tank 1 and cannot be drained.
        h.m_177100_().m_46597_(m.m_58899_(), m.m_58900_().m_61124_(MachineBlock.FACING, Direction.SOUTH));
        h.m_246336_(h.m_177100_().m_7702_(m.m_58899_()) == m && north.fill(lubricant, IFluidHandler.FluidAction.EXECUTE) == 250 && m.engineering.tank(1).getFluidAmount() == 250, "Cached capability retained its old side role after controller rotation");
        h.m_246336_(north.drain(250, IFluidHandler.FluidAction.EXECUTE).isEmpty(), "Rotated input became automatically drainable");
        // After the block is removed, the handler kept from before must accept 0 mB.
        h.m_177100_().m_7471_(m.m_58899_(), false);
        h.m_246336_(north.fill(lubricant, IFluidHandler.FluidAction.EXECUTE) == 0, "Removed machine still accepted fluid through a cached handler");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void oldEightyThreeSlotInventoryMigratesAndThermalDuctMovesFiniteHeat(GameTestHelper h) {
        var source = place(h, "crusher", 30); var target = place(h, "crusher", 34);
        // Slots 80 to 82 get 13, 7 and 3 items before the save.
        source.inventory.setStackInSlot(80, new ItemStack(Items.f_42415_, 13)); source.inventory.setStackInSlot(81, new ItemStack(Items.f_42416_, 7)); source.inventory.setStackInSlot(82, new ItemStack(Items.f_42413_, 3));
        // Builds a legacy save by dropping the Engineering tag and setting the inventory size to
        // 83, then reloads it in place.
        var old = source.m_187482_(); old.m_128473_("Engineering"); old.m_128469_("Inventory").m_128405_("Size", 83); source.m_142466_(old);
        // Migration must grow the inventory to 86 slots, keep slots 80 to 82 as they were and
        // leave slot 85 empty.
        h.m_246336_(source.inventory.getSlots() == 86 && source.inventory.getStackInSlot(80).m_41613_() == 13 && source.inventory.getStackInSlot(81).m_41613_() == 7 && source.inventory.getStackInSlot(82).m_41613_() == 3 && source.inventory.getStackInSlot(85).m_41619_(), "Legacy inventory migration lost slot identity or size");
        // Ducts fill the three blocks east of the source, closing the gap to the target placed
        // four blocks away.
        for (int x = 1; x < 4; x++) h.m_177100_().m_46597_(source.m_58899_().m_122030_(x), Axiom.BLOCK_MAP.get("thermal_duct").get().m_49966_());
        source.engineering.heat.add(1_000_000); double initial = source.engineering.heat.energyJ() + target.engineering.heat.energyJ();
        // After 8 game ticks, heat must have reached the target and left the source. The source
        // must still be hotter, and the combined energy may not exceed the starting total.
        h.m_177306_(8L, () -> { h.m_246336_(target.engineering.heat.energyJ() > 0 && source.engineering.heat.energyJ() < 1_000_000, "Loaded native thermal ducts did not conduct between real machines");
            h.m_246336_(source.engineering.heat.temperatureC() > target.engineering.heat.temperatureC() && source.engineering.heat.energyJ() + target.engineering.heat.energyJ() <= initial, "Thermal graph overshot equilibrium or created energy"); h.m_177412_(); });
    }

    @GameTest(m_177046_ = "test_plant", m_177042_ = 100)
    public static void reactorExternalDuctCircuitDisablesIntegratedFeAndRespondsToARealBreak(GameTestHelper h) {
        var origin = h.m_177449_(new BlockPos(40, 8, 20)); var core = ReactorFixtures.build(h.m_177100_(), origin, Direction.NORTH); ReactorFixtures.ready(core);
        // Finds the heat-exchanger cell at layout offset (-21, -2, 27) of the reactor controller's
        // layout and uses its world position as the port.
        var port = PlantLayouts.get("reactor_controller").cells().stream().filter(c -> c.id().equals("reactor_heat_exchanger") && c.x() == -21 && c.y() == -2 && c.z() == 27).findFirst().orElseThrow();
        // A boiler is built nine blocks east of the port, and ducts fill the eight blocks in
        // between.
        var portPos = PlantLayouts.world(origin, Direction.NORTH, port); var boilerPos = portPos.m_122030_(9); var boiler = StructuralEffectsGameTests.build(h.m_177100_(), boilerPos, "steam_boiler", Direction.NORTH);
        cap(boiler, Direction.UP).fill(new FluidStack(Fluids.f_76193_, 1000), IFluidHandler.FluidAction.EXECUTE);
        for (int i = 1; i < 9; i++) h.m_177100_().m_46597_(portPos.m_122030_(i), Axiom.BLOCK_MAP.get("thermal_duct").get().m_49966_());
        h.m_246336_(core.validateStructure() && boiler.inspectPlantNow(), "External heat circuit damaged either required structure");
        // Starts the reactor running with zero FE, so any FE that appears later is new output.
        core.reactor.temperature = 500; core.reactor.rods = 60; core.reactor.flow = 80; core.reactor.fuelRemaining = 2000; core.reactor.running = true; core.runRequested = true; core.energy = 0;
        // After 20 ticks with the circuit connected, external heat mode must be active, no FE may
        // be made, and the unfuelled boiler must have gained heat.
        h.m_177306_(20L, () -> { h.m_246336_(core.reactor.running && core.engineering.externalHeat && core.lastEnergy == 0 && core.energy == 0, "Connected AUTO reactor also produced integrated electricity");
            h.m_246336_(core.coolant > 0 && core.coolant < 100_000 && core.secondaryCoolant == 0 && !core.commissioned && !core.circuitsConnected, "External heat export bypassed real-water cooling or required obsolete commissioning");
            h.m_246336_(boiler.engineering.heat.energyJ() > 0 && boiler.inventory.getStackInSlot(MachineEntity.FUEL).m_41619_(), "Real exchanger/duct path did not heat an unfuelled boiler");
            // Breaking the first duct must turn external heat off within 3 ticks and bring FE
            // output back.
            h.m_177100_().m_7471_(portPos.m_122030_(1), false); h.m_177306_(3L, () -> { h.m_246336_(!core.engineering.externalHeat && core.lastEnergy > 0, "Breaking the only thermal line did not leave AUTO external conversion");
                // Two presses of button 75 must select thermal mode 2, which keeps external heat
                // on and adds no FE even with the line broken.
                core.engineering.button(75); core.engineering.button(75); int energy = core.energy;
                h.m_177306_(2L, () -> { h.m_246336_(core.engineering.thermalMode == 2 && core.engineering.externalHeat && core.lastEnergy == 0 && core.energy == energy, "Forced external mode generated direct FE without a circuit"); h.m_177412_(); });
            }); });
    }
}
