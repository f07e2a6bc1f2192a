/*
 * Builds the sorted list of recipe entries that the guide screens show and search. load gathers
 * entries in turn from the mod's process recipes, the crafting and cooking recipes of the current
 * client level, fixed world entries for ores and crops, and fill and empty interactions for fluid
 * cells. Every entry passes through entry, which precomputes a lower-case search string. For
 * industrial processes, entry also works out the tuning target, the required precision and the
 * fluid or by-product flows. The Part, Flow and Entry records then answer the guide's lookups,
 * such as whether an entry produces or uses a given item or fluid id.
 */
package dev.axiom.industrial.client;

import dev.axiom.industrial.Content;
import dev.axiom.industrial.IndustrialFluids;
import dev.axiom.industrial.MachineTuning;
import dev.axiom.industrial.ProcessRecipe;
import dev.axiom.industrial.Texts;
import dev.axiom.industrial.core.Difficulty;
import dev.axiom.industrial.engineering.EngineeringDefinitions;
import dev.axiom.industrial.engineering.EngineeringFluids;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.SmokingRecipe;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.registries.ForgeRegistries;

final class GuideRecipes {
    /**
     * These are the entry type codes. INDUSTRIAL and EXPEDITION both count as industrial(), but
     * only INDUSTRIAL gets tuning and flows in entry.
     */
    static final int INDUSTRIAL = 1, CRAFTING = 2, COOKING = 3, WORLD = 4, EXPEDITION = 5;
    /**
     * One ingredient slot: the items that may fill it, how many are needed, and its grid column
     * and row.
     */
    record Part(List<ItemStack> alternatives, int count, int column, int row) {
        ItemStack icon(long tick) {
            // Advances one alternative every 40 ticks; for example, tick 130 with three
            // alternatives gives 130 / 40 = 3 and floorMod(3, 3) = 0, the first one. floorMod
            // keeps the index non-negative even if the cast yields a negative int, and an empty
            // list returns ItemStack.f_41583_.
            return alternatives.isEmpty() ? ItemStack.f_41583_ : alternatives.get(Math.floorMod((int) (tick / 40), alternatives.size()));
        }
        /**
         * Compares registry key strings, so a match on any one alternative counts.
         */
        boolean contains(String id) { return alternatives.stream().anyMatch(s -> key(s).equals(id)); }
    }
    /**
     * A fluid or extra-item stream of an industrial process; output separates consumed streams
     * from produced ones, and fluids are shown through their cell or bucket item.
     */
    record Flow(String id, int count, boolean fluid, boolean output) {
        ItemStack icon() { return GuideScreen.stack(fluid ? cellId(id) : id); }
        String name() { return fluid ? fluidName(id) : GuideScreen.itemName(id).getString(); }
        /**
         * && binds tighter than ||, so only fluid flows also match their cell id; looking up a
         * water bucket therefore finds recipes that take minecraft:water.
         */
        boolean matches(String key) { return id.equals(key) || fluid && cellId(id).equals(key); }
        /**
         * Picks one of three labels: fluid output, fluid input, or any non-fluid flow, which entry
         * only ever adds as an output.
         */
        String role() { return fluid ? output ? Texts.t("ui.axiom.legacy.ea35db097eae") : Texts.t("ui.axiom.legacy.19f5b071bb2a") : Texts.t("ui.axiom.legacy.20d51acc60cb"); }
    }
    /**
     * One guide row; tuningTarget stays -1 and flows stays empty unless the entry is an INDUSTRIAL
     * process whose machine does not end in reactor_controller.
     */
    record Entry(String id, int type, String machine, ItemStack output, int count, int ticks, int fe, List<Part> parts, boolean shaped, String hint, String search,
                 int tuningTarget, int minPrecision, List<Flow> flows) {
        /**
         * Mod entries are recognised by the recipe id or by the output's registry key; load sorts
         * them first.
         */
        boolean isAxiom() { return id.startsWith("axiom:") || key(output).startsWith("axiom:"); }
        boolean produces(String id) { return key(output).equals(id) || flows.stream().anyMatch(f -> f.output() && f.matches(id)); }
        boolean uses(String id) { return parts.stream().anyMatch(p -> p.contains(id)) || flows.stream().anyMatch(f -> !f.output() && f.matches(id)); }
        boolean industrial() { return type == INDUSTRIAL || type == EXPEDITION; }
        /**
         * A process view needs one row per ingredient part plus one per flow.
         */
        int processRows() { return parts.size() + flows.size(); }
        boolean fluidLink(String id) { return flows.stream().anyMatch(f -> f.fluid() && f.matches(id)); }
        String tuningDescription(Difficulty difficulty) {
            // Entries without tuning data (target -1) describe nothing.
            if (tuningTarget < 0) return "";
            EngineeringDefinitions.Profile p = EngineeringDefinitions.profile(machine);
            // Rebuilds a ProcessRecipe from the stored fields with an empty ingredient map, so the
            // spec is computed without ingredients.
            EngineeringDefinitions.Spec spec = EngineeringDefinitions.spec(new ProcessRecipe(id, machine, key(output),
                    count, ticks, fe, Map.of()));
            // The tolerance is scaled by the difficulty; a profile tolerance of 2.0 at
            // engineeringTolerance 1.5 shows as ± 3.
            return decimal(spec.control()) + " ± " + decimal(p.tolerance() * difficulty.engineeringTolerance)
                    + " " + p.unit() + Texts.t("ui.axiom.legacy.7b82a2e8ee16") + spec.precision() + "%";
        }
    }

    private static String decimal(double n) {
        // Rounds to one decimal in the root locale, so the separator is always a dot, then strips
        // a trailing .0: 3.04 prints as 3 and 2.46 as 2.5.
        return String.format(java.util.Locale.ROOT, "%.1f", n).replaceAll("\\.0$", "");
    }
    /**
     * Water and lava map to their buckets; any other fluid id gets a _fluid_cell suffix, so
     * axiom:brine becomes axiom:brine_fluid_cell.
     */
    private static String cellId(String id) {
        return id.equals("minecraft:water") ? "minecraft:water_bucket"
                : id.equals("minecraft:lava") ? "minecraft:lava_bucket" : id + "_fluid_cell";
    }
    private static String fluidName(String id) {
        // A null lookup falls back to showing the raw id.
        Fluid fluid = ForgeRegistries.FLUIDS.getValue(new ResourceLocation(id));
        return fluid == null ? id : new FluidStack(fluid, 1).getDisplayName().getString();
    }
    /**
     * Registry key of the stack's item as a namespace:path string, the form every id comparison
     * here uses.
     */
    static String key(ItemStack stack) { return BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString(); }
    /**
     * Lays the index-th ingredient on a grid three wide: index 4 lands at column 1, row 1.
     */
    private static Part part(String id, int count, int index) {
        return new Part(List.of(GuideScreen.stack(id)), count, index % 3, index / 3);
    }

    /**
     * The search text joins the recipe id, the output key, display and English names of the output
     * and the machine, every ingredient alternative and, later, every flow. It is lower-cased in
     * the root locale so filtering can ignore case. Entries that get no tuning keep target -1,
     * precision 0 and no flows.
     */
    private static Entry entry(String id, int type, String machine, ItemStack out, int count,
                               int ticks, int fe, List<Part> parts, boolean shaped, String hint) {
        StringBuilder search = new StringBuilder(id).append(' ').append(key(out)).append(' ').append(out.m_41786_().getString())
                .append(' ').append(Encyclopedia.english(key(out))).append(' ').append(machine).append(' ')
                .append(GuideScreen.itemName(machine).getString()).append(' ').append(Encyclopedia.english(machine));
        for (Part part : parts) for (ItemStack ingredient : part.alternatives())
            search.append(' ').append(key(ingredient)).append(' ').append(ingredient.m_41786_().getString())
                    .append(' ').append(Encyclopedia.english(key(ingredient)));
        int target = -1;
        int precision = 0;
        List<Flow> flows = new java.util.ArrayList<>();
        if (type == INDUSTRIAL && !machine.endsWith("reactor_controller")) {
            ProcessRecipe recipe = new ProcessRecipe(id, machine, key(out), count, ticks, fe, Map.of());
            target = MachineTuning.target(recipe);
            precision = MachineTuning.requiredPrecision(recipe);
            EngineeringDefinitions.Spec physical = EngineeringDefinitions.spec(recipe);
            // Flows are added in a fixed order: fluid inputs, then extra items as outputs, then
            // fluid outputs.
            physical.fluidInputs().forEach((fluid, n) -> flows.add(new Flow(fluid, n, true, false)));
            physical.extraItems().forEach((item, n) -> flows.add(new Flow(item, n, false, true)));
            physical.fluidOutputs().forEach((fluid, n) -> flows.add(new Flow(fluid, n, true, true)));
        }
        // Each flow also adds its cell item's key, so searching for a cell or bucket finds the
        // recipe.
        for (Flow flow : flows) search.append(' ').append(flow.id()).append(' ').append(flow.name())
                .append(' ').append(key(flow.icon())).append(' ').append(Encyclopedia.english(key(flow.icon())));
        // List.copyOf makes parts and flows immutable and detached from the caller's lists.
        return new Entry(id, type, machine, out, count, ticks, fe, List.copyOf(parts), shaped, hint,
                search.toString().toLowerCase(java.util.Locale.ROOT), target, precision, List.copyOf(flows));
    }

    /**
     * With minecraft.f_91073_ null, no level recipes are read and only mod processes, world and
     * cell entries are returned.
     */
    static List<Entry> load(Minecraft minecraft) {
        List<Entry> entries = new ArrayList<>();
        for (ProcessRecipe recipe : Content.PROCESSES) {
            List<Part> parts = new ArrayList<>();
            // parts.size() is read before each add, so the n-th ingredient gets index n; the map's
            // iteration order decides the layout.
            recipe.ingredients().forEach((id, count) -> parts.add(part(id, count, parts.size())));
            String hint = recipe.output().equals("axiom:irradiated_control_core") ? Texts.t("ui.axiom.legacy.6e5db7faa5ad") : Texts.t("ui.axiom.legacy.c4c7e6b7070b");
            // Processes on a mission_control machine become EXPEDITION entries, with a hint naming
            // a facility picked from the recipe id: marine, atmosphere, or a default.
            boolean mission = recipe.machine().endsWith("mission_control");
            if (mission) {
                String facility = recipe.id().contains("marine") ? Texts.t("ui.axiom.legacy.9de3018b381c") : recipe.id().contains("atmosphere") ? Texts.t("ui.axiom.legacy.8f2664152f58") : Texts.t("ui.axiom.legacy.6c22a1db4a3d");
                hint = Texts.t("ui.axiom.legacy.3ca14ce3cb30")
                        + facility + Texts.t("ui.axiom.legacy.443fb23b89eb");
            }
            entries.add(entry(recipe.id(), mission ? EXPEDITION : INDUSTRIAL, recipe.machine(), GuideScreen.stack(recipe.output()),
                    recipe.count(), recipe.ticks(), recipe.fe(), parts, false, hint));
        }
        if (minecraft.f_91073_ != null)
            for (Recipe<?> recipe : minecraft.f_91073_.m_7465_().m_44051_()) {
                int type;
                int ticks = 0;
                String machine;
                // Only crafting and cooking recipes are kept; any other type hits the continue
                // below. Cooking recipes keep their time as ticks and pick a machine by subclass,
                // with the furnace as the fallback.
                if (recipe instanceof CraftingRecipe) { type = CRAFTING; machine = "minecraft:crafting_table"; }
                else if (recipe instanceof AbstractCookingRecipe cooking) {
                    type = COOKING; ticks = cooking.m_43753_();
                    machine = recipe instanceof BlastingRecipe ? "minecraft:blast_furnace"
                            : recipe instanceof SmokingRecipe ? "minecraft:smoker"
                            : recipe instanceof CampfireCookingRecipe ? "minecraft:campfire" : "minecraft:furnace";
                } else continue;
                ItemStack result = recipe.m_8043_(minecraft.f_91073_.m_9598_());
                if (result.m_41619_() || recipe.m_5598_()) continue;
                List<Part> parts = new ArrayList<>();
                int index = 0;
                // Shaped recipes use their own width and others use 3; in a width-2 shaped recipe
                // the third ingredient goes to column 0, row 1.
                int gridWidth = recipe instanceof ShapedRecipe shaped ? shaped.m_44220_() : 3;
                for (Ingredient ingredient : recipe.m_7527_()) {
                    // Slots where m_43947_ is true add no part but still advance index, so later
                    // parts keep their grid positions.
                    if (!ingredient.m_43947_())
                        parts.add(new Part(java.util.Arrays.stream(ingredient.m_43908_()).map(ItemStack::m_41777_).toList(),
                                1, index % gridWidth, index / gridWidth));
                    index++;
                }
                String hint = type == COOKING ? Texts.t("ui.axiom.legacy.b6a5d76cf34d")
                        : recipe instanceof ShapedRecipe ? Texts.t("ui.axiom.legacy.08ba36bff5ea") : Texts.t("ui.axiom.legacy.ee01cd7a1eb2");
                // Level recipes carry 0 FE and take their count from the result stack.
                entries.add(entry(recipe.m_6423_().toString(), type, machine, result.m_41777_(), result.m_41613_(),
                        ticks, 0, parts, recipe instanceof ShapedRecipe, hint));
            }
        // ores and heights are parallel arrays: heights[i] holds the two numbers printed in ore
        // i's hint, so tin shows -16 … 96.
        String[] ores = {"tin", "nickel", "bauxite", "lead", "silver", "uranium", "tungsten", "titanium", "cobalt",
                "lithium", "manganese", "zirconium"};
        int[][] heights = {{-16, 96}, {-48, 48}, {0, 128}, {-48, 40}, {-56, 32}, {-64, 8}, {-64, -16}, {-64, 24},
                {-56, 24}, {-16, 80}, {-32, 64}, {-64, 0}};
        for (int i = 0; i < ores.length; i++) {
            String ore = ores[i];
            String hint = Texts.t("ui.axiom.legacy.8324a937d9c3")
                    + heights[i][0] + " … " + heights[i][1] + Texts.t("ui.axiom.legacy.32e0e897785e");
            // Each ore yields three entries sharing one hint: the raw ore obtained from the ore
            // block, plus the plain and the deepslate ore blocks with no inputs.
            entries.add(entry("world:raw_" + ore, WORLD, "minecraft:diamond_pickaxe", GuideScreen.stack("raw_" + ore), 1, 0, 0,
                    List.of(part(ore + "_ore", 1, 0)), false, hint));
            for (String prefix : new String[]{"", "deepslate_"})
                entries.add(entry("world:" + prefix + ore + "_ore", WORLD, "minecraft:diamond_pickaxe",
                        GuideScreen.stack(prefix + ore + "_ore"), 1, 0, 0, List.of(), false, hint));
        }
        // Each pair is output then seed; a harvest lists two outputs from one seed.
        String[][] crops = {{"hybrid_wheat", "hybrid_wheat_seeds"}, {"oilseed_pod", "oilseed_seeds"}, {"flax_fiber", "flax_seeds"}};
        for (String[] crop : crops)
            entries.add(entry("world:harvest_" + crop[0], WORLD, "minecraft:farmland",
                    GuideScreen.stack(crop[0]), 2, 0, 0, List.of(part(crop[1], 1, 0)), false, Texts.t("ui.axiom.legacy.3300df74dd12")));
        // LinkedHashSet keeps the IDS order first and drops duplicates from the engineering
        // sources, so each fluid gets at most one pair of cell entries.
        Set<String> cellFluids = new LinkedHashSet<>(Arrays.asList(IndustrialFluids.IDS));
        cellFluids.addAll(EngineeringFluids.SOURCES.keySet());
        for (String fluid : cellFluids) {
            ItemStack cell = GuideScreen.stack(fluid + "_fluid_cell");
            // Fluids whose cell stack reports m_41619_ get no entries; every other fluid gets a
            // fill entry and an empty entry.
            if (cell.m_41619_()) continue;
            entries.add(entry("interaction:fill_" + fluid + "_cell", WORLD, "industrial_drum", cell, 1, 0, 0,
                    List.of(part("empty_fluid_cell", 1, 0)), false, Texts.t("ui.axiom.legacy.2b9d9f4fdc62")));
            entries.add(entry("interaction:empty_" + fluid + "_cell", WORLD, "industrial_drum",
                    GuideScreen.stack("empty_fluid_cell"), 1, 0, 0, List.of(part(fluid + "_fluid_cell", 1, 0)), false,
                    Texts.t("ui.axiom.legacy.e9303aa77951")));
        }
        // reversed() puts mod entries (true) first; ties are broken by output display name, then
        // by id.
        entries.sort(Comparator.comparing(Entry::isAxiom).reversed()
                .thenComparing(e -> e.output().m_41786_().getString()).thenComparing(Entry::id));
        return entries;
    }
}
