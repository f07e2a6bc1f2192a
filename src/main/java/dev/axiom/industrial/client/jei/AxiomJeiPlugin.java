/*
 * Registers the mod's machine processes with JEI, with one recipe type and category per machine.
 * Each process is listed once per Difficulty value, each machine's item is its catalyst, and
 * clickable areas are added to the two machine screens. The static block builds TYPES from
 * Content.PROCESSES at class load. registerCategories then fills CATEGORIES, which showRecipe
 * looks up later, so showRecipe needs registered categories and a live runtime from the runtime
 * callbacks.
 */
package dev.axiom.industrial.client.jei;

import com.mojang.logging.LogUtils;

import dev.axiom.industrial.Content;
import dev.axiom.industrial.ProcessRecipe;
import dev.axiom.industrial.client.EngineeringScreen;
import dev.axiom.industrial.client.MachineScreen;
import dev.axiom.industrial.core.Difficulty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGuiClickableArea;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public final class AxiomJeiPlugin implements IModPlugin {
    /** One process paired with the Difficulty variant it is shown for. */
    public record IndustrialRecipe(ProcessRecipe recipe, Difficulty difficulty) {}

    /**
     * Keys follow the first process of each machine in Content.PROCESSES order, which fixes the
     * category order.
     */
    private static final Map<String, RecipeType<IndustrialRecipe>> TYPES = new LinkedHashMap<>();
    /**
     * Empty until registerCategories runs, so showRecipe returns false before registration.
     */
    private static final Map<String, IndustrialProcessCategory> CATEGORIES = new LinkedHashMap<>();
    public static IJeiRuntime runtime;

    static {
        // One recipe type per machine that has at least one process.
        Content.PROCESSES.forEach(recipe -> TYPES.computeIfAbsent(recipe.machine(), id -> RecipeType.create("axiom",
                "process/" + id, IndustrialRecipe.class)));
    }

    @Override
    public ResourceLocation getPluginUid() {
        return new ResourceLocation("axiom", "industrial_processes");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // Cleared first, so a repeated registration does not keep categories from the previous
        // one.
        CATEGORIES.clear();
        TYPES.forEach((machine, type) -> {
            IndustrialProcessCategory category = new IndustrialProcessCategory(
                    machine, type, registration.getJeiHelpers().getGuiHelper());
            CATEGORIES.put(machine, category);
            registration.addRecipeCategories(category);
        });
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        runtime = jeiRuntime;
    }

    @Override
    public void onRuntimeUnavailable() {
        runtime = null;
    }

    /** Whether the JEI runtime is currently available. */
    public static boolean runtimeReady() {
        return runtime != null;
    }

    /** Opens JEI's recipe view on one process at the given difficulty index. */
    public static boolean showRecipe(String processId, int difficulty) {
        // The index must lie from 0 to Difficulty.values().length - 1.
        if (runtime == null || difficulty < 0 || difficulty >= Difficulty.values().length) return false;
        // A linear search by id; if ids repeat, the first match wins.
        ProcessRecipe recipe = Content.PROCESSES.stream().filter(entry -> entry.id().equals(processId)).findFirst().orElse(null);
        if (recipe == null) return false;
        IndustrialProcessCategory category = CATEGORIES.get(recipe.machine());
        if (category == null) return false;
        // Shows only the requested Difficulty variant, not every variant registered for the
        // process.
        runtime.getRecipesGui().showRecipes(category,
                List.of(new IndustrialRecipe(recipe, Difficulty.values()[difficulty])), List.of());
        return true;
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        TYPES.forEach((machine, type) -> {
            List<IndustrialRecipe> recipes = new ArrayList<>();
            // Each process yields one entry per Difficulty value. The logged difficultyVariants
            // computes the same product over all processes.
            Content.recipes(machine).forEach(recipe -> {
                for (Difficulty difficulty : Difficulty.values()) recipes.add(new IndustrialRecipe(recipe, difficulty));
            });
            registration.addRecipes(type, recipes);
        });
        LogUtils.getLogger().info(
                "AXIOM_JEI_READY categories={} processes={} difficultyVariants={}",
                TYPES.size(), Content.PROCESSES.size(), Content.PROCESSES.size() * Difficulty.values().length);
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // The catalyst item id is the machine id prefixed with axiom:.
        TYPES.forEach((machine, type) -> registration.addRecipeCatalyst(stack("axiom:" + machine, 1), type));
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // Each screen opens its machine's recipe category from one clickable area;
        // the whole screen is reported to JEI as an extra area.
        registration.addGuiContainerHandler(MachineScreen.class, new IGuiContainerHandler<>() {
            @Override
            public Collection<IGuiClickableArea> getGuiClickableAreas(MachineScreen screen, double mouseX, double mouseY) {
                RecipeType<IndustrialRecipe> type = TYPES.get(screen.m_6262_().machineId());
                // Screens whose machine has no process get no clickable area.
                if (type == null) return List.of();
                // The reactor controller uses a strip at (235, 175), 80 wide. Other machines use
                // (185, 113), 139 wide. Both are 9 high.
                Rect2i area = area(screen, screen.m_6262_().machineId().equals("reactor_controller") ? 235 : 185,
                        screen.m_6262_().machineId().equals("reactor_controller") ? 175 : 113,
                        screen.m_6262_().machineId().equals("reactor_controller") ? 80 : 139, 9, false);
                return List.of(IGuiClickableArea.createBasic(area.m_110085_(), area.m_110086_(), area.m_110090_(), area.m_110091_(), type));
            }

            @Override
            public java.util.List<Rect2i> getGuiExtraAreas(MachineScreen screen) {
                // The whole scaled screen is reported in absolute coordinates.
                return java.util.List.of(area(screen, 0, 0, screen.getXSize(), screen.getYSize(), true));
            }
        });
        registration.addGuiContainerHandler(EngineeringScreen.class, new IGuiContainerHandler<>() {
            @Override
            public Collection<IGuiClickableArea> getGuiClickableAreas(EngineeringScreen screen, double mouseX, double mouseY) {
                RecipeType<IndustrialRecipe> type = TYPES.get(screen.m_6262_().machineId());
                if (type == null) return List.of();
                Rect2i bounds = area(screen, 224, 72, 234, 20, false);
                return List.of(IGuiClickableArea.createBasic(bounds.m_110085_(), bounds.m_110086_(),
                        bounds.m_110090_(), bounds.m_110091_(), type));
            }

            @Override
            public java.util.List<Rect2i> getGuiExtraAreas(EngineeringScreen screen) {
                return java.util.List.of(area(screen, 0, 0, screen.getXSize(), screen.getYSize(), true));
            }
        });
    }

    /**
     * Scales a GUI-relative rectangle by fit, the smaller of f_96543_/(getXSize()+12) and
     * f_96544_/(getYSize()+12), capped at 1 so the GUI only shrinks. Relative results subtract the
     * unscaled gui offset. At fit 0.5, x 185 and guiLeft 10: round(97.5)=98, minus 10 gives 88,
     * and width 139 becomes 70.
     */
    private static Rect2i area(AbstractContainerScreen<?> screen, int x, int y, int width, int height, boolean absolute) {
        float fit = Math.min(1.0f, Math.min(screen.f_96543_ / (screen.getXSize() + 12.0f),
                screen.f_96544_ / (screen.getYSize() + 12.0f)));
        int left = Math.round((screen.getGuiLeft() + x) * fit) - (absolute ? 0 : screen.getGuiLeft());
        int top = Math.round((screen.getGuiTop() + y) * fit) - (absolute ? 0 : screen.getGuiTop());
        // Width and height never drop below 1, even at very small fit.
        return new Rect2i(left, top, Math.max(1, Math.round(width * fit)), Math.max(1, Math.round(height * fit)));
    }

    static ItemStack stack(String id, int count) {
        // Ids without a colon get the axiom namespace, so press becomes axiom:press, while an id
        // that already has a namespace is used as is.
        return new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id.contains(":") ? id : "axiom:" + id)), count);
    }
}
