/*
 * Loads multiblock blueprints from a bundled JSON resource when the class initialises, and checks
 * them block by block against the world. Each blueprint cell is placed relative to an origin and a
 * facing through ReactorStructure.at. Cells named "air" accept real air, and for most plants also
 * cabling, pipes and redstone parts. Other cells defer to PlantMaterials, so copper variants count
 * as one material. inspect returns a Report with the error and match counts, the matched port
 * positions and a short diagnostic text.
 */
package dev.axiom.industrial;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Multiblock plant blueprints loaded from /axiom-plants.json and checked against the world. */
public final class PlantLayouts {
    public record Cell(int x, int y, int z, String id) {}
    /**
     * bounds and bill come straight from the JSON and are not read here.
     */
    public record Plant(String id, String name, String branch, List<Cell> cells, int count, Map<String, Integer> bill, int[] bounds) {
        /**
         * Linear scan over the cells. Returns null when no cell sits at the given offset.
         */
        public String at(int x, int y, int z) { return cells.stream().filter(cell -> cell.x == x && cell.y == y && cell.z == z).map(Cell::id).findFirst().orElse(null); }
    }
    /**
     * A report is valid only when every cell was in a loaded chunk and none mismatched.
     */
    public record Report(boolean loaded, int errors, int matched, List<BlockPos> ports, String diagnostic) { public boolean valid() { return loaded && errors == 0; } }
    /**
     * Keyed by id without a namespace. Insertion order follows the JSON array.
     */
    public static final Map<String, Plant> ALL = new LinkedHashMap<>();
    // Utility blocks that may occupy a blueprint's air cells.
    private static final Set<String> SERVICE_BLOCKS = Set.of(
            "axiom:energy_cable", "axiom:heavy_energy_cable", "axiom:busbar_cable",
            "axiom:thermal_duct", "axiom:item_pipe", "axiom:item_extractor",
            "axiom:fluid_pipe", "axiom:pressure_pipe", "axiom:pressure_valve",
            "axiom:fluid_pump", "axiom:fluid_tank", "axiom:industrial_drum",
            "axiom:cargo_loading_dock", "axiom:cargo_unloading_dock",
            "minecraft:lever", "minecraft:redstone_wire", "minecraft:redstone_torch",
            "minecraft:redstone_wall_torch", "minecraft:repeater", "minecraft:comparator");

    public static boolean allowsServiceBlocks(String plantId) {
        // Only the reactor controller's blueprint demands true air, with or without the "axiom:"
        // prefix.
        return !plantId.replace("axiom:", "").equals("reactor_controller");
    }

    public static boolean matchesAirCell(String plantId, BlockState state) {
        // && binds tighter than ||, so real air always passes, and service blocks pass only where
        // the plant allows them.
        return state.m_60795_() || allowsServiceBlocks(plantId)
                && SERVICE_BLOCKS.contains(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString());
    }

    public static boolean matchesCell(String plantId, Cell cell, BlockState state) {
        return cell.id.equals("air") ? matchesAirCell(plantId, state) : PlantMaterials.matches(cell.id, state);
    }
    static { try (var reader = new InputStreamReader(Objects.requireNonNull(PlantLayouts.class.getResourceAsStream("/axiom-plants.json")), StandardCharsets.UTF_8)) {
        // Gson fills the record components from same-named JSON fields, and a repeated id replaces
        // the earlier plant. Any failure, including a missing resource, becomes
        // ExceptionInInitializerError, which leaves the class unusable.
        var gson = new Gson(); for (var element : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("plants")) { var plant = gson.fromJson(element, Plant.class); ALL.put(plant.id, plant); }
    } catch (Exception error) { throw new ExceptionInInitializerError(error); } }
    public static Plant get(String id) { return ALL.get(id.replace("axiom:", "")); }
    /**
     * Example: "reactor_port" becomes "axiom:reactor_port", and "minecraft:stone" is kept as is.
     */
    public static ResourceLocation key(String id) { return new ResourceLocation(id.equals("air") ? "minecraft:air" : id.contains(":") ? id : "axiom:" + id); }
    /**
     * Throws rather than returning a fallback, so a blueprint naming an unregistered block fails
     * loudly.
     */
    public static BlockState state(String id) { var key = key(id); if (!BuiltInRegistries.f_256975_.m_7804_(key)) throw new IllegalArgumentException("Unknown blueprint block: " + id); return BuiltInRegistries.f_256975_.m_7745_(key).m_49966_(); }
    public static BlockPos world(BlockPos origin, Direction facing, Cell cell) { return ReactorStructure.at(origin, facing, cell.x, cell.y, cell.z); }
    public static Report inspect(Level level, BlockPos origin, Direction facing, String id) {
        // An id with no blueprint yields a valid report with no matches, so standalone machines
        // pass inspection.
        var plant = get(id); if (plant == null) return new Report(true, 0, 0, List.of(), "Одиночная машина");
        int errors = 0, matched = 0; List<BlockPos> ports = new ArrayList<>(); List<String> details = new ArrayList<>();
        for (var cell : plant.cells) {
            // Stops at the first unloaded cell with loaded=false. A partial scan cannot then be
            // mistaken for an assembled plant.
            var position = world(origin, facing, cell); if (!level.m_46805_(position)) return new Report(false, 1, matched, List.of(), "Чанк установки выгружен; работа приостановлена.");
            var state = level.m_8055_(position); boolean good = matchesCell(plant.id, cell, state);
            // Only non-air cells count as matched. Port positions are collected only for
            // reactor_port and coolant_manifold cells that match.
            if (good) { if (!cell.id.equals("air")) matched++; if (cell.id.equals("reactor_port") || cell.id.equals("coolant_manifold")) ports.add(position); }
            else { errors++; if (details.size() < 4) details.add("[" + position.m_123341_() + ", " + position.m_123342_() + ", " + position.m_123343_() + "] нужен " + (cell.id.equals("air") && allowsServiceBlocks(plant.id) ? "воздух или коммуникации" : cell.id)); }
        }
        // The diagnostic lists at most four failing positions, though errors counts them all.
        return new Report(true, errors, matched, ports, errors == 0 ? plant.name + ": собрано " + matched + " блоков" : String.join("; ", details) + ". Ошибок: " + errors);
    }
    private PlantLayouts() {}
}
