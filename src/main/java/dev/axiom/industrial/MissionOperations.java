/*
 * Runs one expedition at a time from a control machine, against a launch facility bound by
 * position. start() checks the plant, the facility's type and layout, the materials, the output
 * room, the energy and the pause signal. It then takes the ingredients once and fixes the tick
 * count and the per-tick energy cost. tick() re-inspects the facility periodically, draws paidFe
 * per tick while not paused, and merges the recipe output into the output slot when progress
 * reaches paidTicks. status is an index into STATES and is shown to the player, and save/load
 * persist the run across reloads.
 */
package dev.axiom.industrial;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** Runs expedition missions from a control machine bound to a launch facility. */
public final class MissionOperations {
    /**
     * These three arrays are parallel by index: program i uses IDS[i], needs FACILITIES[i] and shows
     * NAMES[i]. Two programs share the orbital launch pad.
     */
    public static final String[] IDS = {"mission_marine", "mission_atmosphere", "mission_orbit", "mission_lunar"};
    public static final String[] FACILITIES = {"shipyard", "aircraft_assembly_hangar", "orbital_launch_pad", "orbital_launch_pad"};
    public static final String[] NAMES = {"Морская экспедиция", "Испытательный полёт", "Орбитальная разведка", "Лунная проба"};
    public static final String[] STATES = {
            "Выберите программу и нажмите ПУСК", "Не хватает материалов", "Готово к запуску", "Экспедиция выполняется",
            "Ожидание энергии", "Привяжите площадку ключом", "Нужна другая площадка", "Восстановите сборку площадки",
            "Экспедиция приостановлена", "Освободите выход", "Экспедиция завершена", "Восстановите центр управления"};
    /**
     * The controller that owns this state; its inventory, energy, progress and targetTicks are
     * read and written directly.
     */
    private final MachineEntity machine;
    /**
     * Set only through bind while idle.
     */
    public BlockPos facility;
    public boolean active, paused, facilityReady;
    /**
     * program indexes IDS/FACILITIES/NAMES. paidTicks and paidFe are fixed at start, so later
     * difficulty changes do not alter a running expedition.
     */
    public int program, status, paidTicks, paidFe, completed;
    /**
     * False forces a full facility inspection on the next tick, regardless of the 20-tick cadence.
     */
    private boolean inspected;

    public MissionOperations(MachineEntity machine) { this.machine = machine; }

    /**
     * Returns the program slot for a recipe, or -1 if the recipe is null or not a mission.
     */
    public static int index(ProcessRecipe recipe) {
        if (recipe == null) return -1;
        // Accepts the id with or without the "axiom:" prefix, so both "mission_orbit" and
        // "axiom:mission_orbit" give 2.
        for (int i = 0; i < IDS.length; i++) if (recipe.id().equals(IDS[i]) || recipe.id().equals("axiom:" + IDS[i])) return i;
        return -1;
    }

    /**
     * Rebinding is ignored while a run is active, so cargo paid for one pad cannot finish at
     * another. The stored position is detached from the caller's instance.
     */
    public void bind(BlockPos position) { if (!active) { facility = position.m_7949_(); inspected = false; machine.m_6596_(); } }

    /**
     * Checks in order: the controller's own plant, the distance and loaded state of the pad, the
     * pad's machine id, then the pad's blueprint. Each failure sets its own status and clears
     * facilityReady.
     */
    private boolean inspect(int mode) {
        var level = machine.m_58904_(); facilityReady = false;
        if (!machine.inspectPlantNow()) { status = 11; return false; }
        // The squared distance limit of 4096 allows a pad up to 64 blocks away. An unloaded pad
        // counts as unbound rather than broken.
        if (facility == null || facility.m_123331_(machine.m_58899_()) > 4096 || !level.m_46805_(facility)) { status = 5; return false; }
        // Program 2 and program 3 both accept an orbital_launch_pad.
        if (!(level.m_7702_(facility) instanceof MachineEntity launcher) || !launcher.machineId().equals(FACILITIES[mode])) { status = 6; return false; }
        // The pad's layout is checked relative to its own facing.
        var report = PlantLayouts.inspect(level, facility, launcher.m_58900_().m_61143_(MachineBlock.FACING), launcher.machineId());
        if (!report.valid()) { status = 7; return false; }
        facilityReady = true; return true;
    }

    public boolean start() {
        if (active) return false;
        var recipe = machine.recipe(); int mode = index(recipe); if (mode < 0) return false;
        if (!inspect(mode)) return false;
        // Status 1 is set when any ingredient falls short of its amount summed across all input
        // slots. Nothing has been consumed at this point.
        for (var ingredient : recipe.ingredients().entrySet()) if (count(ingredient.getKey()) < ingredient.getValue()) { status = 1; return false; }
        // Output room is checked before payment, so a full output slot never swallows ingredients.
        if (!outputFits(MachineEntity.stack(recipe.output(), recipe.count()))) { status = 9; return false; }
        // Only one tick's worth of energy is required to start. The rest is drawn tick by tick.
        var difficulty = Axiom.difficulty(); if (machine.energy < recipe.fe() * difficulty.energyMultiplier) { status = 4; return false; }
        // The same position check that pauses a running expedition in tick also blocks departure.
        if (machine.m_58904_().m_276867_(machine.m_58899_())) { status = 8; return false; }
        // Payment belongs to departure. A paused launch keeps its loaded cargo and cannot be billed again.
        for (var ingredient : recipe.ingredients().entrySet()) consume(ingredient.getKey(), ingredient.getValue());
        // Example: 200 recipe ticks with a time multiplier of 2 give paidTicks = 400.
        program = mode; paidTicks = recipe.ticks() * difficulty.timeMultiplier; paidFe = recipe.fe() * difficulty.energyMultiplier;
        // inspected is set to true because inspect just succeeded, which saves a second scan on
        // the first tick.
        machine.progress = 0; machine.targetTicks = paidTicks; active = true; paused = false; inspected = true; status = 3; machine.m_6596_(); return true;
    }

    /**
     * Button 2 toggles pause while running and otherwise tries to start. Button 16 forces a
     * re-inspection using the running program, or the selected recipe's program, or program 0 when
     * the recipe is not a mission.
     */
    public void button(int id) { if (id == 2) { if (active) { paused = !paused; machine.m_6596_(); } else start(); } if (id == 16) { inspected = false; inspect(active ? program : Math.max(0, index(machine.recipe()))); } }

    public void tick() {
        // Clears a stale "running" status once a run has ended or was never active.
        if (!active) { if (status == 3) status = 0; return; }
        // Re-asserted every tick because the controller may overwrite targetTicks for ordinary
        // recipes.
        machine.targetTicks = paidTicks;
        // Re-inspects on the first tick after a change, on every 20th game tick, and on the final
        // tick, so the output is never delivered to a pad broken since the last check.
        if (!inspected || machine.m_58904_().m_46467_() % 20 == 0 || machine.progress + 1 >= paidTicks) { facilityReady = inspect(program); inspected = true; }
        if (!facilityReady) return;
        if (paused || machine.m_58904_().m_276867_(machine.m_58899_())) { status = 8; return; }
        // The recipe is found by the stored program, not by the current selection, so changing the
        // selection mid-run does not change the reward.
        var recipe = machine.recipes().stream().filter(candidate -> index(candidate) == program).findFirst().orElse(null);
        if (recipe == null) { status = 6; return; }
        var out = MachineEntity.stack(recipe.output(), recipe.count());
        if (!outputFits(out)) { status = 9; return; }
        // Energy is checked per tick. A shortfall stalls progress without losing it.
        if (machine.energy < paidFe) { status = 4; return; }
        machine.energy -= paidFe; machine.lastEnergy = -paidFe; machine.progress++; status = 3;
        if (machine.progress >= paidTicks) {
            var current = machine.inventory.getStackInSlot(MachineEntity.OUTPUT);
            // Writes a fresh stack into an empty slot. Otherwise it grows the existing stack by
            // the output count, which outputFits has just confirmed stays within the stack limit.
            if (current.m_41619_()) machine.inventory.setStackInSlot(MachineEntity.OUTPUT, out); else { current.m_41769_(out.m_41613_()); machine.inventory.setStackInSlot(MachineEntity.OUTPUT, current); }
            active = false; paused = false; completed++; status = 10; machine.m_6596_();
        }
    }

    /**
     * Sums matching items across the input slots only. The match is by item type, ignoring any
     * stack data.
     */
    private int count(String id) { int total = 0; var needed = MachineEntity.stack(id, 1).m_41720_(); for (int i = 0; i < MachineEntity.INPUTS; i++) if (machine.inventory.getStackInSlot(i).m_150930_(needed)) total += machine.inventory.getStackInSlot(i).m_41613_(); return total; }
    /**
     * Extracts from successive input slots until the amount is met. start calls it only after
     * count confirmed enough items exist.
     */
    private void consume(String id, int amount) { var item = MachineEntity.stack(id, 1).m_41720_(); for (int i = 0; i < MachineEntity.INPUTS && amount > 0; i++) if (machine.inventory.getStackInSlot(i).m_150930_(item)) amount -= machine.inventory.extractItem(i, amount, false).m_41613_(); }
    /**
     * The output fits when the slot is empty, or when it holds the same item with the same data
     * and the combined count does not exceed that item's max stack size.
     */
    private boolean outputFits(ItemStack out) { var current = machine.inventory.getStackInSlot(MachineEntity.OUTPUT); return current.m_41619_() || ItemStack.m_150942_(current, out) && current.m_41613_() + out.m_41613_() <= current.m_41741_(); }

    public void save(CompoundTag tag) {
        // facility is written only when bound, so load can tell an unbound controller apart.
        var expedition = new CompoundTag(); if (facility != null) expedition.m_128356_("Facility", facility.m_121878_()); expedition.m_128379_("Active", active); expedition.m_128379_("Paused", paused);
        expedition.m_128405_("Program", program); expedition.m_128405_("Ticks", paidTicks); expedition.m_128405_("FE", paidFe); expedition.m_128405_("Completed", completed); tag.m_128365_("Expedition", expedition);
    }
    public void load(CompoundTag tag) {
        var expedition = tag.m_128469_("Expedition"); facility = expedition.m_128441_("Facility") ? BlockPos.m_122022_(expedition.m_128454_("Facility")) : null;
        // Clamps loaded values so a damaged tag cannot select a program outside 0..3, a zero tick
        // count, or a cost above 4096 per tick.
        program = Math.max(0, Math.min(3, expedition.m_128451_("Program"))); paidTicks = Math.max(1, Math.min(27_000, expedition.m_128451_("Ticks"))); paidFe = Math.max(1, Math.min(4_096, expedition.m_128451_("FE")));
        // status and the inspection flags are reset, so a restored active run re-inspects the pad
        // on its first tick before drawing energy.
        active = expedition.m_128471_("Active"); paused = expedition.m_128471_("Paused"); completed = Math.max(0, expedition.m_128451_("Completed")); inspected = false; facilityReady = false; status = 0;
    }
}
