/*
 * Runs one block entity type that acts as any of several machines, picking its behaviour each tick
 * from the machine id of the block it sits in. The static tick sends control to mission,
 * power-plant, reactor, engineering, coal-generator or recipe-processing logic, then runs the
 * thermal network, pushes energy out of producers and syncs clients. An 86-slot inventory (inputs
 * 0–80, output 81, fuel 82) is exposed through wrapper handlers that limit what automation may
 * insert or pull. Energy and water tanks are plain int fields behind capability adapters. The
 * update tag carries only the engineering snapshot, and loading returns early when it finds it.
 */
package dev.axiom.industrial;

import dev.axiom.industrial.core.Difficulty;
import dev.axiom.industrial.core.ReactorModel;
import dev.axiom.industrial.energy.EnergyNetwork;
import dev.axiom.industrial.engineering.EngineeringMachine;
import dev.axiom.industrial.engineering.ThermalNetwork;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Helper objects built with this instance (mission, power, tuning, engineering) receive it at
 * construction; the public fields below are the shared state that tick, the capability adapters,
 * the menu data and NBT all read and write.
 */
public class MachineEntity extends BlockEntity implements MenuProvider {
    /**
     * OUTPUT reuses the value of INPUTS, so it is the slot right after inputs 0–80, and FUEL is
     * slot 82. CAPACITY bounds the energy buffer of most machines, while COAL_BUFFER is the coal
     * generator's limit (see capacity).
     */
    public static final int INPUTS = 81, OUTPUT = INPUTS, FUEL = 82, CAPACITY = 2_000_000, COAL_BUFFER = 8_192;
    public final ReactorModel reactor = new ReactorModel();
    public final MissionOperations mission = new MissionOperations(this);
    public final PowerPlantOperations power = new PowerPlantOperations(this);
    public final MachineTuning tuning = new MachineTuning(this);
    public final EngineeringMachine engineering = new EngineeringMachine(this);
    private CompoundTag lastEngineeringView;
    /**
     * lastEnergy is zeroed at the start of each tick and then holds that tick's change: positive
     * when generated, negative (the cost) when a process draws power.
     */
    public int energy, progress, targetTicks, burn, selected, coolant, lastEnergy;
    public long practiceNext, practiceUntil;
    public boolean structureValid;
    private boolean plantChecked, plantValid;
    private int plantMatched;
    public boolean structureLoaded = true, commissioned, autoMode, autoRefuel, runRequested;
    /**
     * processStatus: 0 idle or short of ingredients, 1 short of energy, 2 working, 3 output or
     * buffer full, 4 out of fuel or steam, 5 layout not assembled, 6 tuning check failed.
     * alarmCode is the safety code picked in tickReactor (1 structure, 2 no flow, 3 no waste room,
     * 4 temperature, 5 pressure, 6 redstone, 7 low coolant).
     */
    public int commissionTicks, structureErrors, structureMatched, alarmCode, processStatus, coolantUsed;
    /**
     * valve runs 0–100 in steps of 10 and targetTemperature 400–800 in steps of 25, both through
     * the reactor buttons and both clamped again on load.
     */
    public int valve = 70, targetTemperature = 600, secondaryCoolant, secondaryUsed, irradiationProgress;
    public boolean circuitsConnected;
    public int connectedCircuits;
    /**
     * Clamped to 0–300; reaching 200 scrams the reactor and reaching 240 wears integrity down each
     * tick.
     */
    public double pressure;
    public String structureDiagnostic = "Конструкция ещё не проверена.";
    /**
     * Holds "recipeId:DIFFICULTY" of the running cycle; when the key changes, progress restarts
     * from zero.
     */
    private String operation = "";
    /**
     * pendingWaste means a depleted rod is owed but the output slot had no room. initialInspection
     * forces a structure check every reactor tick until an inspection reports the structure
     * loaded.
     */
    private boolean pendingWaste, initialInspection = true;
    /**
     * Port positions from the last structure inspection; refilled by validateStructure and used
     * for the cooling ring check and as extra energy delivery starts.
     */
    private final java.util.List<BlockPos> reactorPorts = new ArrayList<>();

    public final ItemStackHandler inventory = new ItemStackHandler(86) {
        // Every slot change marks the block entity changed so it is saved.
        @Override protected void onContentsChanged(int slot) { m_6596_(); }
        @Override public boolean isItemValid(int s, ItemStack stack) {
            // The output slot and slots 83–85 refuse everything here, so only code calling
            // setStackInSlot (produce, tickIrradiation) fills them.
            if (s == OUTPUT || s >= 83) {
                return false;
            }
            // The commercial power station accepts items with a positive thermal fuel value; other
            // fuel users accept anything that burns in a furnace; non-fuel machines accept nothing
            // in this slot.
            if (s == FUEL) return machineId().equals("commercial_power_station")
                    ? PowerPlantOperations.thermalFuel(stack) > 0
                    : usesFuel() && ForgeHooks.getBurnTime(stack, RecipeType.f_44108_) > 0;
            // Input slots take any item, except on the coal generator, whose only useful slot is
            // FUEL.
            return !machineId().equals("coal_generator");
        }
    };
    /**
     * Full-inventory view for automation: it cannot insert into the output or slots 83 and up, and
     * it may only pull from those slots or from FUEL when FUEL holds something no longer valid as
     * fuel, such as an empty bucket left after a lava bucket burns or an irradiated core in a
     * reactor.
     */
    private final IItemHandler automation = new IItemHandler() {
        public int getSlots() { return inventory.getSlots(); }
        public ItemStack getStackInSlot(int slot) { return inventory.getStackInSlot(slot); }
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (slot == OUTPUT || slot >= 83) return stack;
            return inventory.insertItem(slot, stack, simulate);
        }
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (slot == OUTPUT || slot >= 83) return inventory.extractItem(slot, amount, simulate);
            if (slot == FUEL && !inventory.isItemValid(FUEL, inventory.getStackInSlot(FUEL))) return inventory.extractItem(slot, amount, simulate);
            // Input slots never hand items to automation.
            return ItemStack.f_41583_;
        }
        public int getSlotLimit(int slot) { return inventory.getSlotLimit(slot); }
        public boolean isItemValid(int slot, ItemStack stack) { return inventory.isItemValid(slot, stack); }
    };
    /**
     * One-slot view onto FUEL, offered on sides where fuel users should only be fed; extraction
     * follows the same invalid-fuel rule as the full view.
     */
    private final IItemHandler fuelAutomation = new IItemHandler() {
        public int getSlots() { return 1; }
        public ItemStack getStackInSlot(int slot) { return slot == 0 ? inventory.getStackInSlot(FUEL) : ItemStack.f_41583_; }
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return slot == 0 ? inventory.insertItem(FUEL, stack, simulate) : stack;
        }
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return slot == 0 && !inventory.isItemValid(FUEL, inventory.getStackInSlot(FUEL))
                    ? inventory.extractItem(FUEL, amount, simulate) : ItemStack.f_41583_;
        }
        // Fixed at 64 rather than asking the inventory for the slot's limit.
        public int getSlotLimit(int slot) { return 64; }
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot == 0 && inventory.isItemValid(FUEL, stack);
        }
    };
    /**
     * Energy adapter over the energy field: producers only give, fuel users neither give nor take,
     * and all other machines only receive.
     */
    private final IEnergyStorage storage = new IEnergyStorage() {
        public int receiveEnergy(int max, boolean simulate) {
            if (!canReceive()) return 0;
            // Negative requests count as zero. Example: energy 1,999,000 and a 5,000 offer moves
            // only the 1,000 that fits under CAPACITY.
            int moved = Math.min(Math.max(0, max), CAPACITY - energy);
            if (!simulate) { energy += moved; m_6596_(); }
            return moved;
        }
        public int extractEnergy(int max, boolean simulate) {
            if (!canExtract()) return 0;
            int moved = Math.min(Math.max(0, max), energy);
            if (!simulate) { energy -= moved; m_6596_(); }
            return moved;
        }
        public int getEnergyStored() { return energy; }
        // Reports the larger of stored energy and the id's capacity, so a coal generator loaded
        // with 10,000 reports a maximum of 10,000 rather than 8,192 and stored never exceeds
        // maximum.
        public int getMaxEnergyStored() { return Math.max(energy, capacity(machineId())); }
        public boolean canExtract() { return isProducer(); }
        public boolean canReceive() { return !isProducer() && !usesFuel(); }
    };
    /**
     * These optionals are rebuilt in reviveCaps after invalidateCaps has killed them.
     */
    private LazyOptional<IItemHandler> itemCap = LazyOptional.of(() -> automation);
    private LazyOptional<IItemHandler> fuelCap = LazyOptional.of(() -> fuelAutomation);
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> storage);
    /**
     * Primary water tank over the coolant field, one tank of ReactorWater.CAPACITY that holds only
     * water.
     */
    private final IFluidHandler cooling = new IFluidHandler() {
        public int getTanks() { return 1; }
        public FluidStack getFluidInTank(int tank) {
            return tank == 0 && coolant > 0 ? new FluidStack(Fluids.f_76193_, coolant) : FluidStack.EMPTY;
        }
        public int getTankCapacity(int tank) { return tank == 0 ? ReactorWater.CAPACITY : 0; }
        public boolean isFluidValid(int tank, FluidStack stack) {
            return tank == 0 && stack.getFluid() == Fluids.f_76193_;
        }
        public int fill(FluidStack stack, FluidAction action) {
            if (!isFluidValid(0, stack)) return 0;
            // A fill is capped by free space; a simulated fill still returns the amount that would
            // fit.
            int moved = Math.min(ReactorWater.CAPACITY - coolant, stack.getAmount());
            if (action.execute() && moved > 0) { coolant += moved; m_6596_(); }
            return moved;
        }
        // Draining by stack works only for water and then acts like draining the same amount.
        public FluidStack drain(FluidStack stack, FluidAction action) {
            return stack.getFluid() == Fluids.f_76193_ ? drain(stack.getAmount(), action) : FluidStack.EMPTY;
        }
        public FluidStack drain(int amount, FluidAction action) {
            int moved = Math.min(coolant, Math.max(0, amount));
            if (moved == 0) return FluidStack.EMPTY;
            if (action.execute()) { coolant -= moved; m_6596_(); }
            return new FluidStack(Fluids.f_76193_, moved);
        }
    };
    /**
     * Secondary water tank over secondaryCoolant with the same rules; it is only reached through
     * coolingAt, since fluidCap wraps the primary tank.
     */
    private final IFluidHandler secondaryCooling = new IFluidHandler() {
        public int getTanks() { return 1; }
        public FluidStack getFluidInTank(int tank) {
            return tank == 0 && secondaryCoolant > 0
                    ? new FluidStack(Fluids.f_76193_, secondaryCoolant) : FluidStack.EMPTY;
        }
        public int getTankCapacity(int tank) { return tank == 0 ? ReactorWater.CAPACITY : 0; }
        public boolean isFluidValid(int tank, FluidStack stack) {
            return tank == 0 && stack.getFluid() == Fluids.f_76193_;
        }
        public int fill(FluidStack stack, FluidAction action) {
            if (!isFluidValid(0, stack)) return 0;
            int moved = Math.min(ReactorWater.CAPACITY - secondaryCoolant, stack.getAmount());
            if (action.execute() && moved > 0) { secondaryCoolant += moved; m_6596_(); }
            return moved;
        }
        public FluidStack drain(FluidStack stack, FluidAction action) {
            return stack.getFluid() == Fluids.f_76193_ ? drain(stack.getAmount(), action) : FluidStack.EMPTY;
        }
        public FluidStack drain(int amount, FluidAction action) {
            int moved = Math.min(secondaryCoolant, Math.max(0, amount));
            if (moved == 0) return FluidStack.EMPTY;
            if (action.execute()) { secondaryCoolant -= moved; m_6596_(); }
            return new FluidStack(Fluids.f_76193_, moved);
        }
    };
    private LazyOptional<IFluidHandler> fluidCap = LazyOptional.of(() -> cooling);

    /**
     * Picks the tank for a reactor port: a horizontal direction is derived from the block's
     * FACING, and the port's signed offset along it decides the side. A port counts as secondary
     * only if it is a coolant manifold and lies on the positive side; for a direction along +x, a
     * manifold at x+3 gives 3 and uses the secondary tank, while one at x-3 gives -3 and uses the
     * primary.
     */
    public IFluidHandler coolingAt(BlockPos port) {
        Direction outward = m_58900_().m_61143_(MachineBlock.FACING).m_122424_().m_122427_();
        int coordinate = (port.m_123341_() - f_58858_.m_123341_()) * outward.m_122429_()
                + (port.m_123343_() - f_58858_.m_123343_()) * outward.m_122431_();
        return f_58857_.m_8055_(port).m_60713_(Axiom.BLOCK_MAP.get("coolant_manifold").get()) && coordinate > 0
                ? secondaryCooling : cooling;
    }

    public MachineEntity(BlockPos pos, BlockState state) { super(Axiom.MACHINE.get(), pos, state); }
    /**
     * Returns an empty id when the block is not a MachineBlock, so every id comparison below
     * fails.
     */
    public String machineId() { return m_58900_().m_60734_() instanceof MachineBlock m ? m.machineId : ""; }
    public boolean isReactor() { return machineId().equals("reactor_controller"); }
    public boolean isMission() { return machineId().equals("mission_control"); }
    public boolean isPowerPlant() { return PowerPlantOperations.matches(machineId()); }
    public boolean usesFuel() {
        return switch (machineId()) {
            case "coal_generator", "primitive_kiln", "coke_oven", "blast_furnace", "steam_boiler",
                    "commercial_power_station" -> true;
            default -> false;
        };
    }
    /**
     * Producers only export energy: power plants, the reactor, the coal generator and the steam
     * turbine.
     */
    public boolean isProducer() { return isPowerPlant() || isReactor() || machineId().equals("coal_generator") || machineId().equals("steam_turbine"); }
    public static int capacity(String id) { return id.equals("coal_generator") ? COAL_BUFFER : CAPACITY; }
    public java.util.List<ProcessRecipe> recipes() { return Content.recipes(machineId()); }
    /**
     * selected may be any int; floorMod wraps it, so with 3 recipes selected 5 picks index 2 and
     * selected -1 also picks index 2. Returns null when the machine has no recipes.
     */
    public ProcessRecipe recipe() { var list = recipes(); return list.isEmpty() ? null : list.get(Math.floorMod(selected, list.size())); }
    public static ItemStack stack(String id, int count) {
        // Ids without a namespace are looked up under "axiom:".
        Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id.contains(":") ? id : "axiom:" + id));
        return new ItemStack(item, count);
    }
    @Override public Component m_5446_() { return m_58900_().m_60734_().m_49954_(); }
    @Override public AbstractContainerMenu m_7208_(int id, Inventory inv, Player player) { return new MachineMenu(id, inv, this); }

    /**
     * Nothing is offered once the entity is removed. The coal generator always exposes only its
     * fuel slot; other fuel users expose the fuel slot on horizontal sides and the full view from
     * above, below or a null side. Engineering fluid handling is checked first, so it wins over
     * the reactor and station tanks when enabled.
     */
    @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (!m_58901_() && cap == ForgeCapabilities.ITEM_HANDLER) {
            return (machineId().equals("coal_generator")
                    || usesFuel() && side != null && side.m_122434_().m_122479_()
                    ? fuelCap : itemCap).cast();
        }
        if (!m_58901_() && cap == ForgeCapabilities.ENERGY) return energyCap.cast();
        if (!m_58901_() && engineering.enabled() && cap == ForgeCapabilities.FLUID_HANDLER) {
            return engineering.capability(side).cast();
        }
        if (!m_58901_() && (isReactor() || machineId().equals("geothermal_station")
                || machineId().equals("commercial_power_station")) && cap == ForgeCapabilities.FLUID_HANDLER) {
            return fluidCap.cast();
        }
        return super.getCapability(cap, side);
    }
    /**
     * Engineering caps are invalidated along with the local ones so no holder keeps a stale
     * handler.
     */
    @Override public void invalidateCaps() { super.invalidateCaps(); itemCap.invalidate(); fuelCap.invalidate(); energyCap.invalidate(); fluidCap.invalidate(); engineering.invalidate(); }
    /**
     * Rebuilds each optional around the same adapter objects, since the old ones cannot be
     * revived.
     */
    @Override public void reviveCaps() {
        super.reviveCaps();
        itemCap = LazyOptional.of(() -> automation);
        fuelCap = LazyOptional.of(() -> fuelAutomation);
        energyCap = LazyOptional.of(() -> storage);
        fluidCap = LazyOptional.of(() -> cooling);
        engineering.revive();
    }

    /**
     * Order matters: lastEnergy is cleared first so each behaviour reports only this tick's
     * change, exactly one behaviour branch runs, then the thermal network, energy push and sync
     * run for every machine kind.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, MachineEntity m) {
        var difficulty = Axiom.difficulty();
        m.lastEnergy = 0;
        if (m.isMission()) m.mission.tick();
        else if (m.isPowerPlant()) m.power.tick();
        else if (m.isReactor()) m.tickReactor(difficulty);
        else if (m.engineering.enabled()) m.engineering.tick();
        else if (m.machineId().equals("coal_generator")) {
            // Burns only while below the buffer, starting a new fuel item when the last has run
            // out. Example: energy 8,150 gives lastEnergy min(80, 42) = 42, which fills the buffer
            // to exactly 8,192.
            if (m.energy < COAL_BUFFER && (m.burn > 0 || m.loadFuel())) {
                m.burn--;
                m.lastEnergy = Math.min(80, COAL_BUFFER - m.energy);
                m.energy += m.lastEnergy;
            }
        } else m.tickProcess(difficulty);
        ThermalNetwork.tick(m);
        // Producers push energy every 10 game ticks, only when they hold any.
        if (m.isProducer() && level.m_46467_() % 10L == 0 && m.energy > 0) m.distributeEnergy();
        // On the server every 4 ticks, a block update is sent only when the engineering snapshot
        // differs from the last one sent, so unchanged machines cost no packets.
        if (!level.f_46443_ && (m.engineering.enabled() || m.isReactor())
                && level.m_46467_() % 4L == 0) {
            var view = m.engineering.snapshot();
            if (!view.equals(m.lastEngineeringView)) {
                m.lastEngineeringView = view;
                level.m_7260_(pos, state, state, 2);
            }
        }
        // Marks the entity changed once a second so field changes made without a notification
        // still get saved.
        if (level.m_46467_() % 20L == 0) m.m_6596_();
    }

    /**
     * Starts burning one fuel item and returns whether it did.
     */
    private boolean loadFuel() {
        ItemStack fuel = inventory.getStackInSlot(FUEL);
        int burn = ForgeHooks.getBurnTime(fuel, RecipeType.f_44108_);
        if (burn <= 0) return false;
        ItemStack remaining = fuel.getCraftingRemainingItem();
        // An item that leaves a remainder, such as a lava bucket, is only used when it is alone in
        // the slot, because the remainder replaces the stack and would otherwise have nowhere to
        // go.
        if (!remaining.m_41619_() && fuel.m_41613_() > 1) return false;
        inventory.extractItem(FUEL, 1, false);
        if (!remaining.m_41619_()) inventory.setStackInSlot(FUEL, remaining);
        this.burn = burn;
        return true;
    }
    /**
     * True when the output slot is empty, or holds the same item with the same tags and the
     * combined count stays within the stack limit.
     */
    private boolean outputFits(ItemStack out) {
        ItemStack slot = inventory.getStackInSlot(OUTPUT);
        return slot.m_41619_() || ItemStack.m_150942_(slot, out) && slot.m_41613_() + out.m_41613_() <= slot.m_41741_();
    }
    /**
     * Copies into an empty slot so the caller's stack is not stored; otherwise grows the slot and
     * sets it back so the change notification fires.
     */
    private void produce(ItemStack out) {
        ItemStack slot = inventory.getStackInSlot(OUTPUT);
        if (slot.m_41619_()) inventory.setStackInSlot(OUTPUT, out.m_41777_());
        else { slot.m_41769_(out.m_41613_()); inventory.setStackInSlot(OUTPUT, slot); }
    }
    /**
     * Counts matching items over input slots 0–80 only; output and fuel are never counted.
     */
    private int count(Item item) {
        int total = 0;
        for (int i = 0; i < INPUTS; i++) {
            ItemStack s = inventory.getStackInSlot(i);
            if (s.m_150930_(item)) total += s.m_41613_();
        }
        return total;
    }
    /**
     * Removes up to needed items across input slots in order until satisfied; callers check count
     * first, so normally the full amount is present.
     */
    private void consume(Item item, int needed) {
        for (int i = 0; i < INPUTS && needed > 0; i++) {
            if (inventory.getStackInSlot(i).m_150930_(item)) needed -= inventory.extractItem(i, needed, false).m_41613_();
        }
    }
    /**
     * Removes one item of the given id from the inputs, or returns false if there is none.
     */
    private boolean take(String id) {
        Item item = stack(id, 1).m_41720_();
        if (count(item) <= 0) return false;
        consume(item, 1);
        return true;
    }

    /** Forces a fresh inspection of the plant layout. */
    public boolean inspectPlantNow() {
        // Clearing the flag makes assembledPlant inspect now instead of waiting for its next
        // scheduled check.
        plantChecked = false;
        return assembledPlant();
    }

    /**
     * Machines without a layout are always assembled. Otherwise the layout is inspected on the
     * first call, once every 20 ticks, and on the tick that would finish a cycle, so a plant
     * broken mid-cycle cannot complete; with targetTicks 100 and progress 99 the check runs before
     * progress reaches 100.
     */
    public boolean assembledPlant() {
        var layout = PlantLayouts.get(machineId());
        if (layout == null) return plantValid = true;
        if (!plantChecked || f_58857_.m_46467_() % 20L == 0
                || targetTicks > 0 && progress + 1 >= targetTicks) {
            var report = PlantLayouts.inspect(f_58857_, f_58858_,
                    m_58900_().m_61143_(MachineBlock.FACING), machineId());
            plantChecked = true;
            plantValid = report.valid();
            plantMatched = report.matched();
            structureDiagnostic = report.diagnostic();
        }
        return plantValid;
    }
    /**
     * Turbine step: each steam cell taken from the inputs gives 200 ticks of up to 2,048 energy
     * per tick, limited by free room below CAPACITY; status 5 unassembled, 3 full, 2 running, 4 no
     * steam.
     */
    private void tickTurbine() {
        if (!assembledPlant()) { processStatus = 5; return; }
        if (energy >= CAPACITY) { processStatus = 3; return; }
        if (burn <= 0 && take("steam_cell")) burn = 200;
        if (burn > 0) { burn--; lastEnergy = Math.min(2048, CAPACITY - energy); energy += lastEnergy; processStatus = 2; }
        else processStatus = 4;
    }

    private void tickProcess(Difficulty difficulty) {
        // Status restarts at 0 each tick; an early return for a missing recipe or short
        // ingredients leaves it there.
        processStatus = 0;
        if (!assembledPlant()) { processStatus = 5; return; }
        var recipe = recipe();
        if (recipe == null) return;
        if (!tuning.check(recipe)) { processStatus = 6; return; }
        String cycle = recipe.id() + ":" + difficulty.name();
        // Switching recipe or difficulty restarts progress so a half-done cycle is not carried
        // into different rules.
        if (!cycle.equals(operation)) { progress = 0; operation = cycle; }
        targetTicks = recipe.ticks() * difficulty.timeMultiplier;
        // Each ingredient needs its count times the difficulty's multiplier for this machine; a
        // shortfall resets progress rather than pausing it.
        for (var entry : recipe.ingredients().entrySet()) {
            if (count(stack(entry.getKey(), 1).m_41720_())
                    < entry.getValue() * difficulty.materialMultiplierFor(recipe.machine())) {
                progress = 0; return;
            }
        }
        ItemStack out = stack(recipe.output(), recipe.count());
        if (!outputFits(out)) { processStatus = 3; return; }
        int cost = tuning.energyCost(recipe.fe() * difficulty.energyMultiplier);
        // A zero energy cost means the recipe burns fuel instead, except on the research
        // workbench, which then runs for free.
        if (cost == 0 && !machineId().equals("research_workbench")) {
            if (burn <= 0 && !loadFuel()) { processStatus = 4; return; }
            burn--;
        } else {
            if (cost > 0) {
                // Energy is paid every tick of the cycle, not at the end; without enough for this
                // tick nothing advances.
                if (energy < cost) { processStatus = 1; return; }
                energy -= cost;
                lastEnergy = -cost;
            }
        }
        processStatus = 2;
        // When tuning does not let the cycle advance, the tick's energy or fuel is still spent and
        // the status stays 2.
        if (!tuning.advance()) return;
        progress++;
        // Completion consumes the same scaled ingredient amounts that were checked and places the
        // output.
        if (progress >= targetTicks) {
            for (var entry : recipe.ingredients().entrySet()) {
                consume(stack(entry.getKey(), 1).m_41720_(), entry.getValue() * difficulty.materialMultiplierFor(recipe.machine()));
            }
            produce(out);
            progress = 0;
            m_6596_();
        }
    }

    private void tickReactor(Difficulty difficulty) {
        // The structure is inspected every tick while running, above 250 degrees or until a loaded
        // inspection happens; otherwise once every 20 ticks.
        if (initialInspection || reactor.running || reactor.temperature > 250.0
                || f_58857_.m_46467_() % 20L == 0) {
            structureValid = validateStructure();
        }
        commissionTicks = 0;
        // With an unloaded structure the reactor does nothing this tick and reports alarm 1 with
        // no coolant use.
        if (!structureLoaded) {
            alarmCode = 1;
            coolantUsed = 0;
            secondaryUsed = 0;
            return;
        }
        var ring = CoolingNetwork.inspect(f_58857_, reactorPorts);
        circuitsConnected = ring.connected();
        connectedCircuits = ring.circuits();
        boolean exchangers = ThermalNetwork.prepareReactor(this);
        ItemStack waste = stack("depleted_fuel_rod", 1);
        // Owed waste is placed before the safety check so a freed output slot clears the waste
        // fault in the same tick.
        if (pendingWaste && outputFits(waste)) { produce(waste); pendingWaste = false; }
        boolean wasteReady = !pendingWaste && outputFits(waste);
        // First match wins, in this order: invalid structure 1, redstone 6, no flow 2, no waste
        // room 3, temperature at scram level 4, pressure 5, coolant below operating demand 7,
        // otherwise 0.
        int safety = !structureValid ? 1 : f_58857_.m_276867_(f_58858_) ? 6
                : reactor.flow <= 0 ? 2 : !wasteReady ? 3 : reactor.temperature >= ReactorModel.SCRAM_TEMPERATURE ? 4
                : pressure >= 200.0 ? 5 : coolant < ReactorWater.operatingDemand(this) ? 7 : 0;
        // The alarm clears only when every check passes and no scram is latched, so a scram's
        // alarm stays until it is reset.
        if (safety != 0) alarmCode = safety; else if (!reactor.scrammed) alarmCode = 0;
        // Redstone and pressure scram the reactor even when idle; other faults scram only a
        // running reactor.
        if (safety == 6 || safety == 5 || reactor.running && safety != 0) { reactor.scram(); runRequested = false; }
        // Auto mode moves rods by 2 every 20 ticks when outside a ±10 band; with target 600, 615
        // degrees adds 2 and 585 removes 2.
        if (autoMode && reactor.running && f_58857_.m_46467_() % 20L == 0) {
            if (reactor.temperature > targetTemperature + 10) reactor.rods = Math.min(100, reactor.rods + 2);
            else if (reactor.temperature < targetTemperature - 10) reactor.rods = Math.max(0, reactor.rods - 2);
        }
        // Auto-refuel restarts a requested run only when every safety check passes and fuel is in
        // the core or in the inputs.
        if (autoRefuel && runRequested && safety == 0 && !reactor.scrammed && !reactor.melted
                && (reactor.fuelRemaining > 0 || count(stack("fuel_rod", 1).m_41720_()) > 0)) reactor.running = true;
        // A running core with no fuel loads one rod from the inputs, worth the difficulty's
        // fuelTicks.
        if (reactor.running && !reactor.scrammed && !reactor.melted && reactor.fuelRemaining == 0
                && structureValid && wasteReady && take("fuel_rod")) reactor.fuelRemaining = difficulty.fuelTicks;
        // Demand is read before the step so the model is told whether this tick's coolant was
        // sufficient.
        int before = reactor.getCoolantDemand();
        var step = reactor.step(difficulty, structureValid, coolant >= before, !wasteReady, !exchangers);
        coolant = Math.max(0, coolant - step.coolantUnits());
        // Example: 600 degrees, valve 70, running gives 500 × 0.4 × (1 − 70/120) + 10 ≈ 93.3;
        // pressure then moves 2% of the gap toward that each tick.
        double targetPressure = Math.max(0, reactor.temperature - 100.0) * .4 * (1 - valve / 120.0)
                + (reactor.running ? 10 : 0);
        pressure = Mth.m_14008_(pressure + (targetPressure - pressure) * .02, 0, 300);
        if (pressure >= 200.0) { reactor.scram(); runRequested = false; alarmCode = 5; }
        if (pressure >= 240.0) reactor.integrity = Math.max(0, reactor.integrity - .15);
        coolantUsed = step.coolantUnits();
        secondaryUsed = 0;
        // Opening the valve trims output by 0.2% per point; valve 70 keeps 86% of the step's
        // energy.
        lastEnergy = (int) (step.energy() * (1 - valve * .002));
        energy = Math.min(CAPACITY, energy + lastEnergy);
        tickIrradiation(difficulty);
        // A spent rod becomes waste at once or is owed; without auto-refuel the run request ends
        // with the fuel.
        if (step.fuelFinished()) {
            if (outputFits(waste)) produce(waste); else pendingWaste = true;
            if (!autoRefuel) runRequested = false;
        }
        if (reactor.scrammed) runRequested = false;
        if (step.meltdown()) meltdownEffect();
    }

    /**
     * Turns irradiation targets in the inputs into irradiated cores placed in the FUEL slot, one
     * per 2,400 × timeMultiplier ticks of exposure.
     */
    private void tickIrradiation(Difficulty difficulty) {
        Item target = stack("irradiation_target", 1).m_41720_();
        // Without targets, progress resets; any other blocked tick keeps it.
        if (count(target) == 0) { irradiationProgress = 0; return; }
        ItemStack out = stack("irradiated_control_core", 1);
        ItemStack slot = inventory.getStackInSlot(FUEL);
        boolean slotFits = slot.m_41619_() || ItemStack.m_150942_(slot, out)
                && slot.m_41613_() < slot.m_41741_();
        // Exposure counts when the reactor made energy this tick, or with external heat while
        // running with rods below 100 and fuel left; the FUEL slot must also have room and the
        // structure must be valid.
        if ((lastEnergy <= 0 && (!engineering.externalHeat || !reactor.running || reactor.rods >= 100
                || reactor.fuelRemaining <= 0)) || !slotFits || !structureValid) return;
        if (++irradiationProgress >= 2_400 * difficulty.timeMultiplier) {
            consume(target, 1);
            if (slot.m_41619_()) inventory.setStackInSlot(FUEL, out);
            else { slot.m_41769_(1); inventory.setStackInSlot(FUEL, slot); }
            irradiationProgress = 0;
            m_6596_();
        }
    }

    @Deprecated public boolean beginCommissioning() {
        // Legacy entry point; performs a structural inspection only.
        commissionTicks = 0;
        return validateStructure();
    }
    /**
     * Empty when the structure is valid, otherwise its diagnostic.
     */
    @Deprecated public String commissioningProblem() { return structureValid ? "" : structureDiagnostic; }
    public String reactorStartProblem() { return reactorStartMessage().getString(); }
    /**
     * Checks start conditions in a fixed order and returns the first failure; an empty component
     * means the reactor may start, which button 2 tests through getString().isEmpty().
     */
    public Component reactorStartMessage() {
        if (!structureLoaded || !structureValid) return Component.m_237113_(structureDiagnostic);
        if (reactor.melted) return Component.m_237115_("reactor.axiom.start.melted");
        if (!Double.isFinite(reactor.integrity) || reactor.integrity < 25) return Component.m_237115_("reactor.axiom.start.integrity");
        if (reactor.scrammed) return Component.m_237115_("reactor.axiom.start.scram");
        if (f_58857_.m_276867_(f_58858_)) return Component.m_237115_("reactor.axiom.start.redstone");
        if (!Double.isFinite(reactor.temperature) || reactor.temperature >= ReactorModel.SCRAM_TEMPERATURE) return Component.m_237115_("reactor.axiom.start.temperature");
        if (!Double.isFinite(pressure) || pressure >= 200) return Component.m_237115_("reactor.axiom.start.pressure");
        if (pendingWaste || !outputFits(stack("depleted_fuel_rod", 1))) return Component.m_237115_("reactor.axiom.start.waste");
        // The water message includes the current and required amounts and the coordinates of the
        // intake the player must supply.
        if (coolant < ReactorWater.START_RESERVE) {
            var route = ReactorWater.route(f_58858_, m_58900_().m_61143_(MachineBlock.FACING));
            return Component.m_237110_("reactor.axiom.start.water", coolant, ReactorWater.START_RESERVE,
                    CoolingNetwork.coordinates(route.intake()));
        }
        if (reactor.fuelRemaining <= 0 && count(stack("fuel_rod", 1).m_41720_()) == 0) {
            return Component.m_237115_("reactor.axiom.start.fuel");
        }
        if (reactor.rods >= 100) return Component.m_237115_("reactor.axiom.start.rods");
        if (reactor.flow <= 0) return Component.m_237115_("reactor.axiom.start.flow");
        return Component.m_237119_();
    }

    public boolean validateStructure() {
        // Ports are cleared first, so a failed or level-less inspection leaves no stale ports for
        // cooling or energy delivery.
        reactorPorts.clear();
        if (f_58857_ == null) return false;
        var report = ReactorStructure.inspect(f_58857_, f_58858_, m_58900_().m_61143_(MachineBlock.FACING));
        structureLoaded = report.loaded();
        structureErrors = report.errors();
        structureMatched = report.matched();
        structureValid = report.valid();
        // Only a loaded inspection ends the initial every-tick checking, whether or not the
        // structure is valid.
        if (structureLoaded) initialInspection = false;
        structureDiagnostic = report.diagnostic();
        reactorPorts.addAll(report.ports());
        // Ports are bound to this controller only when the whole structure is valid.
        if (structureValid) {
            for (BlockPos port : reactorPorts) {
                if (f_58857_.m_7702_(port) instanceof ReactorPortEntity p) p.bindController(f_58858_);
            }
        }
        return structureValid;
    }
    /**
     * Offers at most 262,144 per call; with 500,000 stored, 262,144 are offered and only what the
     * network accepts is removed. A valid reactor also delivers from each of its ports.
     */
    private void distributeEnergy() {
        var starts = new ArrayList<BlockPos>();
        starts.add(f_58858_);
        if (isReactor() && structureValid) starts.addAll(reactorPorts);
        int moved = EnergyNetwork.deliver(f_58857_, this, starts, Math.min(energy, 262144), true);
        if (moved > 0) { energy -= moved; m_6596_(); }
    }
    /**
     * Button ids are routed in order: 64–79 to engineering, 17/18 on the commercial power station
     * to speed, mission buttons, 17–23 to tuning on non-producers, 16 to power-plant inspection,
     * 0/1 to recipe cycling, and the rest to the reactor.
     */
    public void button(Player player, int id) {
        if (id >= 64 && id <= 79) { engineering.button(id); return; }
        if (machineId().equals("commercial_power_station") && (id == 17 || id == 18)) {
            // Speed moves by 25 within 25–100; at 25, button 17 leaves it at 25.
            tuning.speed = Mth.m_14045_(tuning.speed + (id == 17 ? -25 : 25), 25, 100);
            power.invalidate();
            m_6596_();
            return;
        }
        if (isMission() && id != 0 && id != 1) { mission.button(id); return; }
        // Recipe cycling is locked while a mission is active.
        if (isMission() && mission.active && (id == 0 || id == 1)) return;
        if (id >= 17 && id <= 23 && !isProducer()) { tuning.button(id); return; }
        if (isPowerPlant() && id == 16) { power.inspect(); return; }
        if (id == 0 || id == 1) {
            int count = recipes().size();
            // Cycling wraps around the recipe list and restarts progress.
            if (count > 0) { selected = Math.floorMod(selected + (id == 0 ? -1 : 1), count); progress = 0; }
            m_6596_();
            return;
        }
        if (!isReactor()) return;
        switch (id) {
            case 2 -> {
                // Button 2 stops a running or requested reactor; otherwise it re-inspects and
                // starts only when no start problem is found, else tells the player why.
                if (reactor.running || runRequested) { reactor.running = false; runRequested = false; }
                else {
                    structureValid = validateStructure();
                    var problem = reactorStartMessage();
                    if (problem.getString().isEmpty()) {
                        reactor.running = true;
                        runRequested = true;
                        alarmCode = 0;
                    } else {
                        player.m_213846_(Component.m_237110_("reactor.axiom.start.failed", problem));
                    }
                }
            }
            case 3 -> reactor.rods = Math.max(0, reactor.rods - 10);
            case 4 -> reactor.rods = Math.min(100, reactor.rods + 10);
            case 5 -> reactor.flow = Math.max(0, reactor.flow - 10);
            case 6 -> reactor.flow = Math.min(100, reactor.flow + 10);
            case 7 -> { reactor.scram(); runRequested = false; }
            case 8 -> {
                boolean repaired = false;
                // Repair needs a cold (80 or less), stopped, unmelted reactor with a maintenance
                // kit in the inputs; the kit is used only if the repair succeeds. The scram reset
                // is tried either way.
                if (reactor.integrity < 100 && reactor.temperature <= 80 && !reactor.running
                        && !reactor.melted && count(stack("maintenance_kit", 1).m_41720_()) > 0) {
                    repaired = reactor.repair();
                    if (repaired) take("maintenance_kit");
                }
                boolean reset = reactor.resetScram();
                player.m_5661_(Component.m_237113_(repaired ? "Корпус отремонтирован."
                        : reset ? "Блокировка снята. Пуск вручную."
                                : "Дождитесь охлаждения. Для ремонта нужен комплект обслуживания; "
                                        + "расплавленный реактор заменяется."), true);
            }
            case 9 -> autoMode = !autoMode;
            case 10 -> targetTemperature = Math.max(400, targetTemperature - 25);
            case 11 -> targetTemperature = Math.min(800, targetTemperature + 25);
            case 12 -> valve = Math.max(0, valve - 10);
            case 13 -> valve = Math.min(100, valve + 10);
            // Buttons 14 and 16 both re-inspect and show the diagnostic; 14 also zeroes
            // commissionTicks.
            case 14 -> { commissionTicks = 0; structureValid = validateStructure(); player.m_213846_(Component.m_237113_(structureDiagnostic)); }
            case 15 -> autoRefuel = !autoRefuel;
            case 16 -> { structureValid = validateStructure(); player.m_213846_(Component.m_237113_(structureDiagnostic)); }
            default -> { }
        }
        // Every reactor button path ends here so the change is saved.
        m_6596_();
    }
    /**
     * Forces the melted, zero-integrity, scrammed state and then the meltdown effects.
     */
    public void breakHotReactor() { reactor.melted = true; reactor.integrity = 0; reactor.scram(); meltdownEffect(); }

    private void meltdownEffect() {
        // Effects run only on the server and only with a level.
        if (f_58857_ == null || f_58857_.f_46443_) return;
        reactor.melted = true;
        reactor.fuelRemaining = 0;
        energy = 0;
        m_6596_();
        if (Axiom.REACTOR_EXPLOSIONS.get()) {
            f_58857_.m_254849_(null, f_58858_.m_123341_() + .5, f_58858_.m_123342_() + .5,
                    f_58858_.m_123343_() + .5, 6.0f, Level.ExplosionInteraction.BLOCK);
        }
        AreaEffectCloud cloud = new AreaEffectCloud(f_58857_,
                f_58858_.m_123341_() + .5, f_58858_.m_123342_() + .5, f_58858_.m_123343_() + .5);
        cloud.m_19712_(8.0f);
        cloud.m_19734_(2400);
        // The radius shrinks by 1/300 per tick, so over the 2,400-tick duration it falls by 8 and
        // reaches zero when the cloud expires.
        cloud.m_19738_(-0.0033333334f);
        cloud.m_19740_(0);
        cloud.m_19716_(new MobEffectInstance(MobEffects.f_19614_, 200, 1));
        cloud.m_19716_(new MobEffectInstance(MobEffects.f_19613_, 400, 1));
        f_58857_.m_7967_(cloud);
    }

    /**
     * Integer values synced to the menu, indexed by id; unknown ids go to engineering. Energy is
     * split into 16-bit halves: 2,000,000 gives 33,920 low and 30 high, and 30 × 65,536 + 33,920
     * rebuilds it. Coolant amounts are sent divided by 10, and id 13 packs running, scrammed,
     * melted and structure flags as bits 1, 2, 4 and 8.
     */
    public int data(int id) { return switch (id) {
        case 0 -> energy & 0xFFFF; case 1 -> energy >>> 16; case 2 -> progress; case 3 -> targetTicks;
        case 4 -> burn; case 5 -> Axiom.difficulty().ordinal(); case 6 -> selected;
        case 7 -> (int) reactor.temperature; case 8 -> (int) reactor.integrity; case 9 -> reactor.rods;
        case 10 -> reactor.flow; case 11 -> coolant / 10; case 12 -> reactor.fuelRemaining;
        case 13 -> (reactor.running ? 1 : 0) | (reactor.scrammed ? 2 : 0) | (reactor.melted ? 4 : 0) | (structureValid ? 8 : 0);
        // lastEnergy is negative while a process draws power. >>> fills the top with zeros, but the
        // high half keeps the sign in its top bit, and the (high << 16) | low rebuild gets it back.
        case 14 -> lastEnergy & 0xFFFF; case 15 -> lastEnergy >>> 16; case 16 -> (int) pressure;
        case 17 -> valve; case 18 -> targetTemperature; case 19 -> autoMode ? 1 : 0;
        case 20 -> 0; case 21 -> structureValid ? 1 : 0; case 22 -> structureErrors; case 23 -> alarmCode;
        case 24 -> autoRefuel ? 1 : 0; case 25 -> ReactorStructure.BLOCKS; case 26 -> structureMatched;
        case 27 -> coolantUsed; case 28 -> processStatus;
        case 29 -> isReactor() ? (structureValid ? 1 : 0) : (plantValid ? 1 : 0);
        case 30 -> PlantLayouts.get(machineId()) == null ? 0 : PlantLayouts.get(machineId()).count();
        case 31 -> isReactor() ? structureMatched : plantMatched;
        case 32 -> secondaryCoolant / 10; case 33 -> connectedCircuits; case 34 -> circuitsConnected ? 1 : 0;
        case 35 -> irradiationProgress; case 36 -> secondaryUsed;
        case 37 -> mission.active ? 1 : 0; case 38 -> mission.paused ? 1 : 0;
        case 39 -> mission.facility != null ? 1 : 0; case 40 -> mission.status;
        case 41 -> mission.program;
        case 42 -> power.status; case 43 -> power.head; case 44 -> power.wellDepth; case 45 -> power.rate;
        case 46 -> tuning.speed; case 47 -> tuning.precision; case 48 -> tuning.regulation;
        case 49 -> tuning.commissioned ? 1 : 0; case 50 -> tuning.status;
        case 51 -> MachineTuning.target(recipe()); case 52 -> MachineTuning.requiredPrecision(recipe());
        case 53 -> tuning.requiresCommissioning() ? 1 : 0; case 54 -> tuning.calibrationTicks;
        default -> engineering.data(id);
    }; }

    /**
     * Saves all machine state; ReactorVersion 5 tells the loader the control fields are present.
     */
    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag); mission.save(tag); tuning.save(tag); engineering.save(tag); tag.m_128365_("Inventory", inventory.serializeNBT());
        tag.m_128356_("PracticeNext", practiceNext); tag.m_128356_("PracticeUntil", practiceUntil);
        tag.m_128405_("Energy", energy); tag.m_128405_("Progress", progress);
        tag.m_128405_("Burn", burn); tag.m_128405_("Selected", selected); tag.m_128359_("Operation", operation);
        tag.m_128405_("Coolant", coolant); tag.m_128379_("PendingWaste", pendingWaste);
        tag.m_128347_("Temperature", reactor.temperature); tag.m_128347_("Integrity", reactor.integrity);
        tag.m_128405_("Rods", reactor.rods); tag.m_128405_("Flow", reactor.flow);
        tag.m_128405_("ReactorVersion", 5); tag.m_128405_("SecondaryCoolant", secondaryCoolant);
        tag.m_128405_("Irradiation", irradiationProgress);
        tag.m_128379_("Commissioned", commissioned); tag.m_128405_("CommissionTicks", commissionTicks);
        tag.m_128347_("Pressure", pressure); tag.m_128405_("Valve", valve); tag.m_128405_("TargetTemperature", targetTemperature);
        tag.m_128379_("AutoMode", autoMode); tag.m_128379_("AutoRefuel", autoRefuel);
        tag.m_128379_("RunRequested", runRequested); tag.m_128405_("Alarm", alarmCode);
        tag.m_128379_("Running", reactor.running); tag.m_128379_("Scrammed", reactor.scrammed);
        tag.m_128379_("Melted", reactor.melted);
        tag.m_128405_("FuelRemaining", reactor.fuelRemaining); tag.m_128356_("TotalEnergy", reactor.totalEnergy);
        tag.m_128347_("DecayHeat", reactor.decayHeat); tag.m_128405_("SevereTicks", reactor.severeTicks);
    }

    @Override public void m_142466_(CompoundTag tag) {
        // A tag with EngineeringView is the client update tag and only refreshes the snapshot;
        // everything below is the full load.
        if (tag.m_128441_("EngineeringView")) { engineering.readSnapshot(tag.m_128469_("EngineeringView")); return; }
        // Structure and circuit state are never trusted from disk; the first reactor tick inspects
        // again.
        initialInspection = true;
        structureValid = false;
        circuitsConnected = false;
        connectedCircuits = 0;
        power.invalidate();
        mission.load(tag);
        tuning.load(tag); practiceNext = Math.max(0L, tag.m_128454_("PracticeNext"));
        practiceUntil = Math.max(0L, tag.m_128454_("PracticeUntil")); super.m_142466_(tag);
        // The size is forced to 86 so saves with another slot count still fit this inventory.
        CompoundTag inventoryTag = tag.m_128469_("Inventory").m_6426_(); inventoryTag.m_128405_("Size", 86);
        inventory.deserializeNBT(inventoryTag);
        energy = Mth.m_14045_(tag.m_128451_("Energy"), 0, CAPACITY); progress = Math.max(0, tag.m_128451_("Progress"));
        burn = Math.max(0, tag.m_128451_("Burn")); selected = Math.max(0, tag.m_128451_("Selected"));
        operation = tag.m_128461_("Operation");
        coolant = Mth.m_14045_(tag.m_128451_("Coolant"), 0, ReactorWater.CAPACITY);
        pendingWaste = tag.m_128471_("PendingWaste");
        engineering.load(tag);
        // Reactor model fields load only when the tag has a temperature.
        if (tag.m_128441_("Temperature")) {
            reactor.temperature = tag.m_128459_("Temperature"); reactor.integrity = tag.m_128459_("Integrity");
            reactor.rods = tag.m_128451_("Rods"); reactor.flow = tag.m_128451_("Flow");
            reactor.running = tag.m_128471_("Running"); reactor.scrammed = tag.m_128471_("Scrammed");
            reactor.melted = tag.m_128471_("Melted");
            reactor.fuelRemaining = tag.m_128451_("FuelRemaining"); reactor.totalEnergy = tag.m_128454_("TotalEnergy");
            reactor.decayHeat = tag.m_128459_("DecayHeat"); reactor.severeTicks = tag.m_128451_("SevereTicks");
        }
        secondaryCoolant = Mth.m_14045_(tag.m_128451_("SecondaryCoolant"), 0, ReactorWater.CAPACITY);
        irradiationProgress = Mth.m_14045_(tag.m_128451_("Irradiation"), 0, 2_400 * 3);
        // Version 4 and later saves restore the control fields with clamps; a non-finite pressure
        // loads as 300, which the next reactor tick treats as over-pressure.
        if (tag.m_128451_("ReactorVersion") >= 4) {
            commissioned = false; commissionTicks = 0;
            pressure = Double.isFinite(tag.m_128459_("Pressure"))
                    ? Mth.m_14008_(tag.m_128459_("Pressure"), 0, 300) : 300;
            valve = Mth.m_14045_(tag.m_128451_("Valve"), 0, 100); targetTemperature = Mth.m_14045_(tag.m_128451_("TargetTemperature"), 400, 800);
            autoMode = tag.m_128471_("AutoMode"); autoRefuel = tag.m_128471_("AutoRefuel");
            runRequested = tag.m_128471_("RunRequested"); alarmCode = Mth.m_14045_(tag.m_128451_("Alarm"), 0, 9);
            // Alarm codes 2 and 7+ from version 4 saves are cleared on load.
            if (tag.m_128451_("ReactorVersion") == 4 && (alarmCode == 2 || alarmCode >= 7)) {
                alarmCode = 0;
            }
        } else if (isReactor()) {
            reactor.running = false; reactor.scrammed = true; runRequested = false;
            commissioned = false; reactor.temperature = ReactorModel.AMBIENT; reactor.decayHeat = 0;
            reactor.severeTicks = 0; pressure = 0;
        }
    }

    /**
     * Only the engineering snapshot goes to clients, matching the early-return branch in the load
     * method.
     */
    @Override public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("EngineeringView", engineering.snapshot());
        return tag;
    }
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.m_195640_(this); }

    /**
     * The plate press grows its render box to enclose every cell of its layout, padded by 0.1, so
     * it is not culled while any part is visible; other machines keep the default box.
     */
    @Override public net.minecraft.world.phys.AABB getRenderBoundingBox() {
        if (!machineId().equals("plate_press")) return super.getRenderBoundingBox();
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(f_58858_);
        var plant = PlantLayouts.get(machineId());
        if (plant != null) {
            for (var cell : plant.cells()) {
                box = box.m_82367_(new net.minecraft.world.phys.AABB(PlantLayouts.world(f_58858_,
                        m_58900_().m_61143_(MachineBlock.FACING), cell)));
            }
        }
        return box.m_82400_(.1);
    }

    public Packet m_58483_() { return getUpdatePacket(); }
}
