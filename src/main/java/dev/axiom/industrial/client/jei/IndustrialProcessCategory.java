/*
 * Describes to JEI how one machine's batch recipe is laid out and drawn at a given difficulty. The
 * constructor decides once whether the machine is an engineering processor. That flag picks the
 * canvas size and the output slot position, whether setRecipe adds byproduct and fluid slots, and
 * whether draw hands off to drawEngineering. Slot coordinates placed in setRecipe and fluids line
 * up with the grid, boxes and fluid amounts painted by draw, drawEngineering and drawFluidAmounts,
 * and getTooltipStrings uses the same pixel bands to choose its help text. Labels are chosen
 * between Russian and English through isRu each time they are built.
 */
package dev.axiom.industrial.client.jei;

import dev.axiom.industrial.MachineTuning;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.ProcessRecipe;
import dev.axiom.industrial.Texts;
import dev.axiom.industrial.engineering.EngineeringDefinitions;
import dev.axiom.industrial.engineering.EngineeringFluids;
import dev.axiom.industrial.engineering.ProcessPhysics;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** Dynamic JEI visual layout for one work batch, including engineering controls and targets. */
final class IndustrialProcessCategory implements IRecipeCategory<AxiomJeiPlugin.IndustrialRecipe> {
    private final String machine;
    private final RecipeType<AxiomJeiPlugin.IndustrialRecipe> type;
    private final IDrawable background;
    /**
     * True when the machine is listed in EngineeringDefinitions.PROCESSORS; fixed at construction,
     * it switches layout, drawing and tooltips between the simple and engineering forms.
     */
    private final boolean engineering;
    /**
     * Canvas size, also used by draw to cover the whole background; the engineering layout takes
     * the wider 352 by 276 area for its right column and fluid ports.
     */
    private final int width;
    private final int height;

    IndustrialProcessCategory(String machine, RecipeType<AxiomJeiPlugin.IndustrialRecipe> type, IGuiHelper helper) {
        this.machine = machine;
        this.type = type;
        this.engineering = EngineeringDefinitions.PROCESSORS.contains(machine);
        this.width = engineering ? 352 : 228;
        this.height = engineering ? 276 : 234;
        background = helper.createBlankDrawable(width, height);
    }

    @Override public RecipeType<AxiomJeiPlugin.IndustrialRecipe> getRecipeType() { return type; }
    @Override public Component getTitle() { return Component.m_237115_("block.axiom." + machine); }
    @Override public IDrawable getBackground() { return background; }
    @Override public IDrawable getIcon() { return null; }

    @Override
    public ResourceLocation getRegistryName(AxiomJeiPlugin.IndustrialRecipe recipe) {
        // Including the difficulty gives each difficulty variant of one recipe its own name, and
        // lowercasing with Locale.ROOT keeps that name from varying with the player's locale.
        return new ResourceLocation("axiom", "process/" + recipe.recipe().id() + "/"
                + recipe.difficulty().name().toLowerCase(Locale.ROOT));
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, AxiomJeiPlugin.IndustrialRecipe entry, IFocusGroup focuses) {
        int index = 0;
        // Each ingredient amount is scaled by the difficulty's multiplier for this machine, so the
        // slots show a whole batch rather than the base recipe.
        int multiplier = entry.difficulty().materialMultiplierFor(machine);
        for (Map.Entry<String, Integer> input : entry.recipe().ingredients().entrySet()) {
            int remaining = input.getValue() * multiplier;
            ItemStack lookup = AxiomJeiPlugin.stack(input.getKey(), 1);
            // Splits the scaled amount into stacks no larger than lookup.m_41741_() returns, each
            // in its own slot; for example 3 × 50 = 150 with a limit of 64 gives slots of 64, 64
            // and 22. The loop ends because each pass subtracts a positive amount, so it needs
            // that limit to be at least 1.
            while (remaining > 0) {
                int amount = Math.min(remaining, lookup.m_41741_());
                ItemStack stack = lookup.m_41777_();
                stack.m_41764_(amount);
                // Slots fill a nine-wide grid row by row at an 18 px pitch: index 10 sits at
                // column 1, row 1, which is x = 22, y = 42, the same cells that draw frames. Every
                // chunk's tooltip shows the full batch total, not its own stack size.
                builder.addSlot(RecipeIngredientRole.INPUT, 4 + (index % 9) * 18, 24 + (index / 9) * 18)
                        .setSlotName("input_" + index).addItemStack(stack)
                        .addTooltipCallback((view, tooltip) -> tooltip.add(Component.m_237113_(
                                isRu() ? "Всего в партии: " + number(input.getValue() * multiplier)
                                        : "Batch total: " + number(input.getValue() * multiplier))));
                index++;
                remaining -= amount;
            }
        }
        // The engineering layout moves the main output to the first of the four boxes
        // drawEngineering paints at y = 26.
        builder.addSlot(RecipeIngredientRole.OUTPUT, engineering ? 180 : 202, engineering ? 26 : 96)
                .setSlotName("primary_output")
                .addItemStack(AxiomJeiPlugin.stack(entry.recipe().output(), entry.recipe().count()));
        if (engineering) {
            var spec = EngineeringDefinitions.spec(entry.recipe());
            int secondary = 0;
            for (Map.Entry<String, Integer> output : spec.extraItems().entrySet()) {
                // Byproducts follow at 24 px steps from x = 204, so up to three fit the remaining
                // painted boxes at 204, 228 and 252; secondary is read for x before the
                // post-increment in the slot name.
                builder.addSlot(RecipeIngredientRole.OUTPUT, 204 + 24 * secondary, 26)
                        .setSlotName("secondary_output_" + secondary++)
                        .addItemStack(AxiomJeiPlugin.stack(output.getKey(), output.getValue()))
                        .addTooltipCallback((view, tooltip) -> tooltip.add(Component.m_237113_(
                                isRu() ? "Побочный продукт той же партии; освободите отдельный выход."
                                        : "Byproduct of the same batch; its separate output must have room.")));
            }
            // Fluid inputs and outputs go to separate port rows; fluids throws if a key names no
            // known fluid, so a bad spec fails while the layout is built rather than showing an
            // empty slot.
            fluids(builder, spec.fluidInputs(), true);
            fluids(builder, spec.fluidOutputs(), false);
        }
    }

    private static void fluids(IRecipeLayoutBuilder builder, Map<String, Integer> amounts, boolean input) {
        int port = 0;
        for (Map.Entry<String, Integer> amount : amounts.entrySet()) {
            // A final copy of the port index is needed because the tooltip lambda cannot capture
            // the changing counter; inputs sit at x = 180 and 214 and outputs at 276 and 310,
            // matching drawFluidAmounts.
            final int current = port++;
            Fluid fluid = EngineeringFluids.fluid(amount.getKey());
            if (fluid == null || fluid == Fluids.f_76191_) {
                throw new IllegalArgumentException("Unknown engineering fluid " + amount.getKey());
            }
            // The renderer capacity is set to the amount itself, so each gauge reads as full for
            // its own batch quantity.
            builder.addSlot(input ? RecipeIngredientRole.INPUT : RecipeIngredientRole.OUTPUT,
                            (input ? 180 : 276) + current * 34, 70)
                    .setSlotName((input ? "fluid_input_" : "fluid_output_") + current)
                    .setFluidRenderer(amount.getValue(), false, 16, 24)
                    .addFluidStack(fluid, amount.getValue())
                    .addTooltipCallback((view, tooltip) -> {
                        tooltip.add(Component.m_237113_(
                                (isRu() ? "На партию: " : "Per batch: ") + number(amount.getValue()) + " mB"));
                        tooltip.add(Component.m_237113_(portName(input, current)));
                    });
        }
    }

    /**
     * Port 0 names the first port on each side and any other index names the second, so a third
     * fluid on one side would reuse the second name.
     */
    private static String portName(boolean input, int port) {
        if (isRu()) {
            return input ? (port == 0 ? "Вход сверху" : "Вход сзади контроллера")
                    : (port == 0 ? "Выход спереди контроллера" : "Выход снизу");
        }
        return input ? (port == 0 ? "Top input port" : "Controller rear input port")
                : (port == 0 ? "Controller front output port" : "Bottom output port");
    }

    @Override
    public void draw(AxiomJeiPlugin.IndustrialRecipe entry, IRecipeSlotsView slots, GuiGraphics graphics,
                     double mouseX, double mouseY) {
        Font font = Minecraft.m_91087_().f_91062_;
        // Covers the whole width × height before anything else, then draws a 2 px strip along the
        // top edge.
        graphics.m_280509_(0, 0, width, height, 0xFF101D27);
        graphics.m_280509_(0, 0, width, 2, 0xFF52E2C3);
        // Frames the 9 × 9 cells at the same 18 px pitch as the input slots from setRecipe, giving
        // 81 framed positions.
        for (int y = 0; y < 9; y++) for (int x = 0; x < 9; x++) {
            graphics.m_280509_(3 + x * 18, 23 + y * 18, 21 + x * 18, 41 + y * 18, 0xFF344B5B);
            graphics.m_280509_(4 + x * 18, 24 + y * 18, 20 + x * 18, 40 + y * 18, 0xFF192B38);
        }
        String title = Texts.t(entry.difficulty().translationKey());
        graphics.m_280056_(font, title, 4, 8, 0xFF52E2C3, false);
        // Engineering machines draw their own lower and right panels and skip the simple time,
        // energy and output block below.
        if (engineering) {
            drawEngineering(entry, graphics);
            return;
        }
        graphics.m_280509_(200, 94, 220, 114, 0xFF4C756F);
        graphics.m_280509_(201, 95, 219, 113, 0xFF172A31);
        graphics.m_280056_(font, "→", 180, 99, 0xFF52E2C3, false);
        graphics.m_280056_(font, isRu() ? "ВЫХОД" : "OUTPUT", 190, 82, 0xFFB7C8D2, false);
        ProcessRecipe recipe = entry.recipe();
        // Duration and per-tick energy are scaled by the difficulty's multipliers, and ticks
        // become seconds at 20 per second: 100 ticks × 2 = 200 ticks shows "10.0 s".
        int ticks = recipe.ticks() * entry.difficulty().timeMultiplier;
        int fe = recipe.fe() * entry.difficulty().energyMultiplier;
        String seconds = String.format(Locale.ROOT, "%.1f", ticks / 20.0);
        graphics.m_280056_(font, (isRu() ? "Время: " : "Time: ") + seconds + (isRu() ? " с" : " s"), 4, 190, 0xFFE0EBF0, false);
        // The reactor controller shows a requirement line in place of an energy cost.
        if (machine.equals("reactor_controller")) {
            graphics.m_280056_(font, isRu() ? "Требуется работающий реактор" : "Requires a generating reactor", 4, 202, 0xFFFFBC68, false);
        } else {
            // The total is computed as a long so ticks × FE/t cannot overflow int; 200 ticks at 40
            // FE/t gives a total of 8000 FE.
            graphics.m_280056_(font, number(fe) + " FE/t  ·  " + number((long) ticks * fe) + " FE", 4, 202, 0xFF77BFF6, false);
        }
        // With no PlantLayouts entry the fallback text is shown; otherwise the block count of the
        // assembled structure is listed.
        PlantLayouts.Plant plant = PlantLayouts.get(machine);
        String build = plant == null ? (isRu() ? "Станок + питание" : "Machine + power")
                : (isRu() ? "Сборка комплекса: " : "Assembled structure: ") + number(plant.count()) + (isRu() ? " блоков" : " blocks");
        graphics.m_280056_(font, build, 4, 218, 0xFFB7C8D2, false);
    }

    private void drawEngineering(AxiomJeiPlugin.IndustrialRecipe entry, GuiGraphics graphics) {
        Font font = Minecraft.m_91087_().f_91062_;
        ProcessRecipe recipe = entry.recipe();
        EngineeringDefinitions.Profile profile = EngineeringDefinitions.profile(machine);
        EngineeringDefinitions.Spec spec = EngineeringDefinitions.spec(recipe);
        // Difficulty scales only the displayed tolerances; the targets themselves come from the
        // recipe's spec.
        double tolerance = entry.difficulty().engineeringTolerance;
        text(graphics, isRu() ? "ВЫХОД + ПОБОЧНЫЕ" : "OUTPUT + BYPRODUCTS", 178, 8, 0xFF52E2C3);
        // Four boxes at a 24 px pitch hold the primary output placed by setRecipe at x = 180 and
        // the byproducts at 204, 228 and 252.
        for (int i = 0; i < 4; i++) box(graphics, 180 + i * 24, 26, 16, 16, 0xFF4C756F);
        text(graphics, isRu() ? "СРЕДА: ВХОД → ВЫХОД / mB" : "FLUIDS: IN → OUT / mB", 178, 54, 0xFF77BFF6);
        drawFluidAmounts(graphics, spec.fluidInputs(), true);
        drawFluidAmounts(graphics, spec.fluidOutputs(), false);
        text(graphics, "→", 250, 78, 0xFF52E2C3);
        graphics.m_280509_(174, 108, 346, 109, 0xFF344B5B);
        // The control label is cut to 168 px so it stays inside the right column, which starts
        // at x = 174.
        text(graphics, font.m_92834_(isRu() ? profile.controlRu() : profile.controlEn(), 168),
                178, 114, 0xFFB7C8D2);
        // The control tolerance is the profile's base tolerance times the difficulty factor, so 2
        // × 1.5 shows ± 3.
        text(graphics, decimal(spec.control()) + " ± " + decimal(profile.tolerance() * tolerance)
                        + " " + profile.unit(), 178, 126, 0xFF77BFF6);
        text(graphics, "T: " + decimal(spec.temperatureC()) + " ± "
                + decimal(spec.temperatureToleranceC() * tolerance) + " °C", 178, 140, 0xFFFFBC68);
        text(graphics, (isRu() ? "Точность: ≥ " : "Precision: ≥ ") + spec.precision() + "%", 178, 154, 0xFFE0EBF0);
        text(graphics, isRu() ? "Отклонение → качество ↓" : "Deviation → quality ↓", 178, 168, 0xFFB7C8D2);
        text(graphics, (isRu() ? "Износ ×" : "Wear ×") + decimal(entry.difficulty().wearMultiplier)
                + (entry.difficulty().automaticAssistance ? (isRu() ? " · автоматика" : " · assisted")
                : (isRu() ? " · вручную" : " · manual")), 178, 180, 0xFFB7C8D2);
        graphics.m_280509_(4, 194, 348, 195, 0xFF344B5B);
        double work = electricalWork(recipe, profile, spec);
        // Estimated time is the larger of the base duration and the electrical work at rated
        // power. For example, 200 ticks at 50 FE/t is 10 s and 10,000 J, which at 2000 W takes 5
        // s, so 10 s is shown. Math.max(1, …) keeps a zero power rating from dividing by zero.
        double minTime = Math.max(recipe.ticks() / 20.0, work / Math.max(1D, profile.powerW()));
        // Heat-driven families with no FE cost show a fuel note instead of a work figure.
        boolean direct = List.of("kiln", "coking", "smelting").contains(profile.family()) && recipe.fe() == 0;
        text(graphics, (isRu() ? "Время ≥ " : "Time ≥ ") + decimal(minTime) + (isRu() ? " с · " : " s · ")
                + (direct ? (isRu() ? "топливо / подвод тепла" : "fuel / supplied heat")
                : ((isRu() ? "работа ≥ " : "work ≥ ") + energy(work))), 4, 201, 0xFFE0EBF0);
        // Heat-up energy is the rise above 20 °C times the profile's heat capacity, floored at
        // zero; 820 °C with 500 J/K gives 400,000 J, shown as 400 kJ.
        text(graphics, (isRu() ? "Прогрев от 20 °C: " : "Heat-up from 20 °C: ")
                + energy(Math.max(0D, spec.temperatureC() - 20D) * profile.heatCapacityJPerK())
                + (isRu() ? " · мощность " : " · rated ") + decimal(profile.powerW() / 1000D) + " kW",
                4, 215, 0xFFFFBC68);
        // Hardness in MPa is listed only for families outside this set.
        boolean hardness = !List.of("chemistry", "biology", "electrolysis", "steam", "boiler",
                "turbine", "condenser").contains(profile.family());
        text(graphics, (isRu() ? "Масса: " : "Mass: ") + decimal(spec.massKg()) + " kg"
                + (hardness ? " · " + decimal(spec.hardnessMPa()) + " MPa" : "") + " · FE = J",
                4, 229, 0xFFB7C8D2);
        text(graphics, isRu() ? "Время и расход зависят от нагрева, нагрузки и качества." : "Time and consumption depend on heat, load and quality.",
                4, 243, 0xFFB7C8D2);
        PlantLayouts.Plant plant = PlantLayouts.get(machine);
        String build = plant == null ? (isRu() ? "Станок + ресурсы + питание" : "Machine + resources + power")
                : (isRu() ? "Сборка: " : "Structure: ") + number(plant.count()) + (isRu() ? " блоков" : " blocks");
        text(graphics, build + (isRu() ? " · все выходы свободны" : " · all outputs need room"), 4, 262, 0xFF52E2C3);
    }

    /**
     * Draws two port boxes per side at the fluid slot positions no matter how many fluids exist;
     * the first two map entries supply the amounts and a missing one shows a dash. Each label is
     * centred on its 16 px box by subtracting half its measured width from x + 8.
     */
    private static void drawFluidAmounts(GuiGraphics graphics, Map<String, Integer> amounts, boolean input) {
        var entries = new ArrayList<>(amounts.entrySet());
        for (int slot = 0; slot < 2; slot++) {
            int x = (input ? 180 : 276) + slot * 34;
            box(graphics, x, 70, 16, 24, input ? 0xFF365A79 : 0xFF4C756F);
            String value = slot < entries.size() ? number(entries.get(slot).getValue()) : "—";
            text(graphics, value, x + 8 - Minecraft.m_91087_().f_91062_.m_92895_(value) / 2, 98, 0xFFB7C8D2);
        }
    }

    @Override
    public List<Component> getTooltipStrings(AxiomJeiPlugin.IndustrialRecipe entry, IRecipeSlotsView slots,
                                             double mouseX, double mouseY) {
        // The simple layout has no hover help.
        if (!engineering) return List.of();
        ProcessRecipe recipe = entry.recipe();
        EngineeringDefinitions.Profile profile = EngineeringDefinitions.profile(machine);
        EngineeringDefinitions.Spec spec = EngineeringDefinitions.spec(recipe);
        var lines = new ArrayList<Component>();
        // Hit regions follow the drawn layout. The right column between the dividers at y = 109
        // and y = 194 gives control help, and the band below that divider up to y = 258 gives time
        // and energy help; anywhere else the list stays empty.
        if (mouseX >= 174 && mouseY >= 110 && mouseY < 194) {
            lines.add(Component.m_237113_((isRu() ? profile.controlRu() : profile.controlEn())
                    + ": " + decimal(spec.control()) + " " + profile.unit()));
            lines.add(Component.m_237113_(isRu()
                    ? "Максимальное качество: целевые режим и температура, нужная точность, минимальный износ."
                    : "Best quality: target setting and temperature, required precision and minimal wear."));
            lines.add(Component.m_237113_(isRu()
                    ? "± — масштаб ошибки, зависящий от сложности; внутри него качество тоже меняется."
                    : "± is the difficulty-adjusted error scale; quality also varies within it."));
            lines.add(Component.m_237113_(isRu()
                    ? "Плохие настройки снижают скорость и повышают износ; предметный выход партии фиксирован."
                    : "Poor settings reduce throughput and increase wear; the batch item output remains fixed."));
            MachineTuning.Profile tuning = MachineTuning.PROFILES.get(machine);
            // Only machines whose tuning profile asks for commissioning get a first-batch note,
            // and a machine without a tuning profile skips it.
            if (tuning != null && tuning.commissioning()) {
                lines.add(Component.m_237113_(isRu()
                        ? "Перед первой партией: калибровочный чип, FE и первичная наладка в рабочем окне."
                        : "Before the first batch: calibration chip, FE and commissioning inside the operating window."));
            }
        } else if (mouseY >= 195 && mouseY < 259) {
            lines.add(Component.m_237113_(isRu()
                    ? "Время ≥ максимум базовой длительности и минимальной электрической работы / предельной мощности."
                    : "Time ≥ the greater of base duration and minimum electrical work / rated power."));
            lines.add(Component.m_237113_(isRu()
                    ? "Прогрев, теплопотери и снижение скорости добавляют время сверх указанной оценки."
                    : "Heat-up, heat loss and reduced throughput add time beyond this estimate."));
            lines.add(Component.m_237113_((isRu() ? "Базовая электрическая работа: " : "Base electrical work: ")
                    + energy(electricalWork(recipe, profile, spec))));
            double materialHeat = ProcessPhysics.materialHeatJ(
                    profile.family(), spec.massKg(), spec.temperatureC());
            // Material heat is listed only when ProcessPhysics returns a positive figure for this
            // family.
            if (materialHeat > 0D) {
                lines.add(Component.m_237113_((isRu() ? "Нагрев/обработка материала: "
                        : "Material heating/processing: ") + energy(materialHeat)));
            }
            // Heat loss is the profile's W/K rate times the rise above 20 °C, shown in kW; 5 W/K
            // at 420 °C gives 2 kW.
            lines.add(Component.m_237113_((isRu() ? "Теплопотери в рабочей точке: "
                    : "Heat loss at the target temperature: ")
                    + decimal(profile.heatLossWPerK()
                    * Math.max(0D, spec.temperatureC() - 20D) / 1000D) + " kW"));
            lines.add(Component.m_237113_(isRu()
                    ? "Фактический расход учитывает нагрузку, округление оплаты, качество, износ и отвод тепла."
                    : "Actual consumption includes load, payment rounding, quality, wear and heat rejection."));
            lines.add(Component.m_237113_(isRu()
                    ? "Жидкости и побочные продукты указаны на партию; сложность меняет допуски и износ."
                    : "Fluid and byproduct amounts are per batch; difficulty changes tolerances and wear."));
        }
        return lines;
    }

    /**
     * Base work in joules is ticks × FE/t, computed as a double so large products cannot overflow
     * int. For electrolysis it is raised to the ProcessPhysics minimum for the batch's water
     * input, with 0 used when the spec has no water entry.
     */
    private static double electricalWork(ProcessRecipe recipe, EngineeringDefinitions.Profile profile,
                                         EngineeringDefinitions.Spec spec) {
        double work = (double) recipe.ticks() * recipe.fe();
        if (profile.family().equals("electrolysis")) {
            work = Math.max(work, ProcessPhysics.electrolysisMinimumJ(
                    spec.fluidInputs().getOrDefault("minecraft:water", 0)));
        }
        return work;
    }

    /**
     * Converts joules to kJ, so 1500 J shows as 1.5 kJ.
     */
    private static String energy(double joules) { return decimal(joules / 1000D) + " kJ"; }

    /**
     * Makes two m_280509_ calls: first with bounds one pixel larger on each side in the given
     * colour, then with the exact bounds in a fixed colour, so the given colour remains only as a
     * one-pixel rim.
     */
    private static void box(GuiGraphics graphics, int x, int y, int width, int height, int colour) {
        graphics.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, colour);
        graphics.m_280509_(x, y, x + width, y + height, 0xFF172A31);
    }
    private static void text(GuiGraphics graphics, String value, int x, int y, int colour) {
        graphics.m_280056_(Minecraft.m_91087_().f_91062_, value, x, y, colour, false);
    }
    /**
     * Rounds to one decimal with Locale.ROOT so the separator is always a point, then drops a
     * trailing .0: 2.0 gives "2" and 2.46 gives "2.5".
     */
    private static String decimal(double value) {
        return String.format(Locale.ROOT, "%.1f", value).replaceAll("\\.0$", "");
    }

    /**
     * True when Minecraft.m_91087_().f_91066_.f_92075_ starts with "ru"; since it is read on every
     * call, labels follow the current value.
     */
    private static boolean isRu() {
        return Minecraft.m_91087_().f_91066_.f_92075_.startsWith("ru");
    }

    /**
     * Formats integers with Locale.ROOT grouping, regardless of the player's language; int
     * arguments are widened to long.
     */
    private static String number(long value) {
        return NumberFormat.getIntegerInstance(Locale.ROOT).format(value);
    }
}
