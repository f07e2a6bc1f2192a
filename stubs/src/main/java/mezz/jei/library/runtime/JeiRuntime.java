// Stand-in for JEI JeiRuntime: members this mod calls, plain behaviour.
package mezz.jei.library.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.handlers.IGuiClickableArea;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.ingredient.IRecipeSlotTooltipCallback;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fml.ModLoader;

/**
 * JEI as a host: builds each @JeiPlugin class, calls its register methods with registrations that record
 * what they are given, then hands it this runtime. The recipes GUI records what it is asked to show.
 */
public final class JeiRuntime implements IJeiRuntime, IRecipesGui {
    public record Shown(IRecipeCategory<?> category, List<?> recipes) {}

    /** One recipe slot as a category lays it out. */
    public static final class Slot implements IRecipeSlotBuilder {
        public final RecipeIngredientRole role;
        public final int x;
        public final int y;
        public String name;
        public final List<ItemStack> items = new ArrayList<>();
        public final Map<Fluid, Long> fluids = new LinkedHashMap<>();
        public long fluidCapacity;
        public final List<IRecipeSlotTooltipCallback> tooltips = new ArrayList<>();

        Slot(RecipeIngredientRole role, int x, int y) {
            this.role = role;
            this.x = x;
            this.y = y;
        }

        @Override public IRecipeSlotBuilder setSlotName(String name) { this.name = name; return this; }
        @Override public IRecipeSlotBuilder addItemStack(ItemStack stack) { items.add(stack); return this; }
        /**
         * The same fluid added twice becomes one entry with the amounts summed, whereas JEI keeps
         * each added fluid as its own ingredient in the slot.
         */
        @Override public IRecipeSlotBuilder addFluidStack(Fluid fluid, long amount) { fluids.merge(fluid, amount, Long::sum); return this; }
        /**
         * Only the capacity is kept; JEI also uses the showCapacity flag and the width and height
         * to draw the fluid.
         */
        @Override public IRecipeSlotBuilder setFluidRenderer(long capacity, boolean showCapacity, int width, int height) { fluidCapacity = capacity; return this; }
        @Override public IRecipeSlotBuilder addTooltipCallback(IRecipeSlotTooltipCallback callback) { tooltips.add(callback); return this; }
    }

    public final List<IModPlugin> plugins = new ArrayList<>();
    public final List<IRecipeCategory<?>> categories = new ArrayList<>();
    public final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    public final Map<RecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();
    public final Map<Class<?>, IGuiContainerHandler<?>> guiHandlers = new LinkedHashMap<>();
    public final List<Shown> shown = new ArrayList<>();

    private static final IGuiHelper GUI_HELPER = (width, height) -> new IDrawable() {
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
    };
    private static final IJeiHelpers HELPERS = () -> GUI_HELPER;

    /** Loads every @JeiPlugin found with the mod, as JEI does when the client joins a world. */
    public static JeiRuntime start() {
        JeiRuntime runtime = new JeiRuntime();
        for (Class<?> c : ModLoader.jeiPlugins()) {
            try {
                runtime.plugins.add((IModPlugin) c.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create JEI plugin " + c.getName(), e);
            }
        }
        IRecipeCategoryRegistration categories = new IRecipeCategoryRegistration() {
            @Override public void addRecipeCategories(IRecipeCategory<?>... added) { runtime.categories.addAll(Arrays.asList(added)); }
            @Override public IJeiHelpers getJeiHelpers() { return HELPERS; }
        };
        IRecipeRegistration recipes = new IRecipeRegistration() {
            @Override public <T> void addRecipes(RecipeType<T> type, List<T> added) {
                runtime.recipes.computeIfAbsent(type, t -> new ArrayList<>()).addAll(added);
            }
        };
        IRecipeCatalystRegistration catalysts = (stack, types) -> {
            for (RecipeType<?> type : types) runtime.catalysts.computeIfAbsent(type, t -> new ArrayList<>()).add(stack);
        };
        IGuiHandlerRegistration handlers = new IGuiHandlerRegistration() {
            @Override public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> guiClass, IGuiContainerHandler<T> handler) {
                runtime.guiHandlers.put(guiClass, handler);
            }
        };
        // An exception thrown by any plugin here escapes and stops the start, whereas JEI catches
        // and logs a plugin's error and goes on with the other plugins.
        for (IModPlugin plugin : runtime.plugins) plugin.registerCategories(categories);
        for (IModPlugin plugin : runtime.plugins) plugin.registerRecipes(recipes);
        for (IModPlugin plugin : runtime.plugins) plugin.registerRecipeCatalysts(catalysts);
        for (IModPlugin plugin : runtime.plugins) plugin.registerGuiHandlers(handlers);
        for (IModPlugin plugin : runtime.plugins) plugin.onRuntimeAvailable(runtime);
        return runtime;
    }

    /** The client left the world. */
    public void stop() {
        for (IModPlugin plugin : plugins) plugin.onRuntimeUnavailable();
    }

    /** The category registered for a recipe type, or null. */
    public IRecipeCategory<?> category(RecipeType<?> type) {
        for (IRecipeCategory<?> category : categories) if (category.getRecipeType().equals(type)) return category;
        return null;
    }

    /** The clickable areas the screen's registered handler reports at the mouse position (GUI-relative). */
    @SuppressWarnings("unchecked")
    public <T extends AbstractContainerScreen<?>> Collection<IGuiClickableArea> clickableAreas(T screen, double mouseX, double mouseY) {
        for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass()) {
            IGuiContainerHandler<T> handler = (IGuiContainerHandler<T>) guiHandlers.get(c);
            if (handler != null) return handler.getGuiClickableAreas(screen, mouseX - screen.getGuiLeft(), mouseY - screen.getGuiTop());
        }
        return List.of();
    }

    /** Lays out one recipe as JEI does before showing it, and returns its slots. */
    public <T> List<Slot> layout(IRecipeCategory<T> category, T recipe) {
        List<Slot> slots = new ArrayList<>();
        IRecipeLayoutBuilder builder = (role, x, y) -> {
            Slot slot = new Slot(role, x, y);
            slots.add(slot);
            return slot;
        };
        category.setRecipe(builder, recipe, new IFocusGroup() {});
        return slots;
    }

    @Override
    public IRecipesGui getRecipesGui() {
        return this;
    }

    @Override
    public <T> void showRecipes(IRecipeCategory<T> recipeCategory, List<T> recipes, List<IFocus<?>> focuses) {
        // Only records the request; JEI's recipes GUI opens a screen showing these recipes.
        shown.add(new Shown(recipeCategory, List.copyOf(recipes)));
    }
}
