/*
 * Runs the logic for three power plant machine ids. `inspect` checks the layout and the site,
 * reports a fault through `status`, and on success sets `ready` and the per-tick `rate`. `tick`
 * calls `inspect` on its first run and whenever the game time value is a multiple of 20, then only
 * generates while `ready` is set. A hold on the redstone check or a full buffer stops generation.
 * The commercial station also uses coolant and fuel, and the geothermal station uses coolant.
 * `invalidate` clears both flags, so the next tick inspects again.
 */
package dev.axiom.industrial;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public final class PowerPlantOperations {
    /**
     * Status texts indexed by status; 0 is the initial value before any check sets one, 1 to 9 are
     * faults or holds, 10 is running and 11 waits for backup fuel.
     */
    public static final String[] STATES = {
        "Проверка станции",
        "Соберите электростанцию",
        "Заполните верхний водозабор",
        "Заполните нижний водосброс",
        "Недостаточный перепад воды",
        "Продлите обе скважины: ≥12 блоков до Y ≤ −48",
        "У добывающей скважины нет теплового источника",
        "Подайте воду в охладительный контур",
        "Остановлено редстоуном",
        "Энергобуфер заполнен",
        "Генерация энергии",
        "Подайте топливо в резервный слот"};
    private final MachineEntity machine;
    /**
     * `inspected` forces the first `inspect` regardless of game time; `ready` is set only at the
     * end of a successful `inspect`.
     */
    private boolean inspected, ready;
    /**
     * `status` indexes `STATES`, and `inspect` sets it only on failure. `head`, `wellDepth` and
     * `rate` are reset at the start of every inspection, so a failed check leaves no stale value.
     */
    public int status, head, wellDepth, rate;

    public PowerPlantOperations(MachineEntity machine) {this.machine = machine;}

    public static boolean matches(String id) {
        return id.equals("hydroelectric_station") || id.equals("geothermal_station") || id.equals("commercial_power_station");
    }

    /**
     * Returns how many burn units one item gives, or 0 if it is not fuel. `tick` takes one burn
     * unit per 100 accumulated progress, so a canister of 3200 at speed 50 lasts 6400 ticks.
     */
    public static int thermalFuel(ItemStack stack) {
        if (stack.m_41619_()) return 0;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id != null && id.toString().equals("axiom:fuel_canister")) return 3200;
        if (stack.m_150930_(Items.f_42413_) || stack.m_150930_(Items.f_42414_)) return 400;
        if (stack.m_150930_(Items.f_42585_)) return 1200;
        return 0;
    }

    /** Re-checks the plant layout and site conditions and computes the generation rate. */
    public boolean inspect() {
        ready = false;
        head = wellDepth = rate = 0;
        // Any layout failure from the machine maps to status 1 before the site checks run.
        if (!machine.inspectPlantNow()) {status = 1; return false;}
        var layout = PlantLayouts.get(machine.machineId());
        var level = machine.m_58904_();
        // The facing is needed to turn each layout cell into a world position.
        Direction facing = machine.m_58900_().m_61143_(MachineBlock.FACING);
        // Rate scales with tuning speed, e.g. speed 50 gives 16384 * 50 / 100 = 8192 per tick.
        if (machine.machineId().equals("commercial_power_station")) rate = 16384 * machine.tuning.speed / 100;
        else if (machine.machineId().equals("hydroelectric_station")) {
            BlockPos in = null, out = null;
            for (var c : layout.cells()) {
                if (c.id().equals("hydro_intake")) in = PlantLayouts.world(machine.m_58899_(), facing, c);
                if (c.id().equals("hydro_outlet")) out = PlantLayouts.world(machine.m_58899_(), facing, c);
            }
            if (in == null || !waterNextTo(level, in, true)) {status = 2; return false;}
            if (out == null || !waterNextTo(level, out, false)) {status = 3; return false;}
            // Head is intake Y minus outlet Y, so it is negative when the outlet sits higher.
            // Intake 70 and outlet 60 give head 10 and rate 3840. The 8192 cap is reached from
            // head 22 (22 * 384 = 8448).
            head = in.m_123342_() - out.m_123342_();
            if (head < 4) {status = 4; return false;}
            rate = Math.min(8192, head * 384);
        } else {
            // 999 is a sentinel for "no wellhead seen" and is converted to 0 below.
            int wells = 0, minimum = 999; boolean heat = false;
            for (var c : layout.cells()) {
                if (c.id().equals("geothermal_wellhead")) {
                    ++wells;
                    var start = PlantLayouts.world(machine.m_58899_(), facing, c);
                    var bottom = start; int length = 0;
                    // Walks down at most 256 blocks, never below the level's minimum height. It
                    // stops at the first unloaded block or the first block that is not
                    // `well_casing`. `length` counts the casing blocks and `bottom` is the lowest
                    // one found.
                    for (int i = 1; i <= 256; ++i) {
                        if (start.m_123342_() - i < level.m_141937_()) break;
                        var next = start.m_6625_(i);
                        if (!level.m_46805_(next) || !level.m_8055_(next).m_60713_(Axiom.BLOCK_MAP.get("well_casing").get())) break;
                        bottom = next; ++length;
                    }
                    minimum = Math.min(minimum, length);
                    // The first short or shallow well stops the check, and `wellDepth` then shows
                    // the shortest length seen so far.
                    if (length < 12 || bottom.m_123342_() > -48) {wellDepth = minimum; status = 5; return false;}
                    // Only wellheads at negative layout x are checked for heat, looking at the six
                    // neighbours of the casing bottom for fluid tag `f_13132_`.
                    if (c.x() < 0) for (var d : Direction.values())
                        if (level.m_46805_(bottom.m_121945_(d)) && level.m_6425_(bottom.m_121945_(d)).m_205070_(FluidTags.f_13132_)) heat = true;
                }
            }
            wellDepth = minimum == 999 ? 0 : minimum;
            // Exactly two wellheads are required; with none, `wellDepth` stays 0 and status is 5.
            if (wells != 2) {status = 5; return false;}
            if (!heat) {status = 6; return false;}
            // Each block beyond 12 adds 64, capped at 2048 from depth 44. Depth 20 gives 6144 + 8
            // * 64 = 6656.
            rate = 6144 + Math.min(2048, Math.max(0, wellDepth - 12) * 64);
        }
        ready = true; return true;
    }

    private static boolean waterNextTo(Level level, BlockPos p, boolean source) {
        for (var d : Direction.values()) {
            var q = p.m_121945_(d);
            if (!level.m_46805_(q)) continue;
            var f = level.m_6425_(q);
            if (f.m_205070_(FluidTags.f_13131_) && (!source || f.m_76170_())) return true;
        }
        return false;
    }

    public void tick() {
        // The result of `inspect` is not used here; `ready` carries it to the next line.
        if (!inspected || machine.m_58904_().m_46467_() % 20 == 0) {inspect(); inspected = true;}
        if (!ready) return;
        if (machine.m_58904_().m_276867_(machine.m_58899_())) { status = 8; return; }
        if (machine.energy >= MachineEntity.CAPACITY) { status = 9; return; }
        boolean geo = machine.machineId().equals("geothermal_station");
        if (machine.machineId().equals("commercial_power_station")) {
            // Water per tick is speed / 25 with a floor of 1: speed 50 uses 2 and speed 10 uses 1.
            int water = Math.max(1, machine.tuning.speed / 25);
            if (machine.coolant < water) { status = 7; return; }
            // A new fuel item is taken only after the previous burn has run out. With no fuel the
            // station waits at status 11 and produces nothing.
            if (machine.burn <= 0) {
                int fuel = thermalFuel(machine.inventory.getStackInSlot(MachineEntity.FUEL));
                if (fuel <= 0) { status = 11; return; }
                machine.inventory.extractItem(MachineEntity.FUEL, 1, false);
                machine.burn = fuel;
            }
            machine.coolant -= water;
            machine.progress += machine.tuning.speed;
            if (machine.progress >= 100) { machine.progress -= 100; --machine.burn; }
        }
        // Geothermal uses a fixed 2 coolant per tick; the hydroelectric station uses none.
        if (geo && machine.coolant < 2) { status = 7; return; }
        if (geo) machine.coolant -= 2;
        // Output is clipped to the free space so energy never exceeds `CAPACITY`. For example,
        // rate 8192 with 1000 free adds 1000.
        machine.lastEnergy = Math.min(rate, MachineEntity.CAPACITY - machine.energy);
        machine.energy += machine.lastEnergy;
        status = 10;
        machine.processStatus = 2;
    }

    /**
     * Inspection is deferred to the next tick rather than run here.
     */
    public void invalidate() {inspected = false; ready = false;}
}
