/*
 * Starts the client together with an integrated server for each test, then checks the client side
 * of the mod. It looks at the screens and renderers that startup registers, the key mappings and
 * overlays, and the baked inventory icons. It also checks the JEI categories and the menu screens
 * that open when the first connected player uses a machine. The helpers place blocks in the
 * server's level and act as that player, while assertions read client fields. Because all tests
 * share one static client configuration, the after-each hook restores the one flag that a test
 * flips.
 */
package dev.axiom.industrial.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.Content;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.MachineMenu;
import dev.axiom.industrial.ProcessRecipe;
import dev.axiom.industrial.adventure.AdventureRegistry;
import dev.axiom.industrial.client.effects.AssemblyInspectionKey;
import dev.axiom.industrial.client.jei.AxiomJeiPlugin;
import dev.axiom.industrial.commerce.CommerceRegistry;
import dev.axiom.industrial.core.Difficulty;
import dev.axiom.industrial.effects.EffectsClientConfig;
import dev.axiom.industrial.energy.BatteryRegistry;
import dev.axiom.industrial.railway.RailwayRegistry;
import dev.axiom.industrial.vehicle.VehicleRegistry;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import mezz.jei.api.gui.handlers.IGuiClickableArea;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.library.runtime.JeiRuntime;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The client start: registrations from the mod's subscribers, screens for server menus, key input and JEI. */
class ClientTest {
    /**
     * Replaced in each test by start(), so no test reuses another test's client.
     */
    private Minecraft client;
    private MinecraftServer server;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        client = Main.start();
        server = ServerLifecycleHooks.getCurrentServer();
        // The first entry is taken as the player that the tests act for; start() assumes the
        // server already has a player connected.
        player = server.m_6846_().m_11314_().get(0);
    }

    /**
     * keysReachTheirMappingsOnlyWithNoScreenOpen switches ASSEMBLED_MODELS off through F8. This
     * value is static, so without the reset every later test would start with models off.
     */
    @AfterEach
    void resetClientSetting() {
        EffectsClientConfig.ASSEMBLED_MODELS.set(true);
    }

    /**
     * Places the default state of the block registered under id at an offset of x along one axis
     * and 2 along another from the player's block position, and returns that position. Callers
     * that need two machines pass different x values (0 and 3) so the blocks don't land on the
     * same cell.
     */
    private BlockPos machine(String id, int x) {
        BlockPos pos = player.m_20183_().m_7918_(x, 0, 2);
        server.m_129783_().m_46597_(pos, Axiom.BLOCK_MAP.get(id).get().m_49966_());
        return pos;
    }

    private void rightClick(BlockPos pos) {
        // Plays a use with an empty main hand on the UP face of pos as the server player. Opening
        // a menu on the server is what makes the client open the matching screen.
        player.f_8941_.m_7179_(player, server.m_129783_(), ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    private static String key(Component c) {
        // Gives the translation key of a translatable component and null for any other content, so
        // assertions compare keys instead of language-dependent text.
        return c.m_214077_() instanceof TranslatableContents t ? t.m_237508_() : null;
    }

    @Test
    void clientStartRegistersTheModsClientParts() {
        // Screens for every menu the mod opens.
        for (MenuType<?> type : List.of(Axiom.MENU.get(), Axiom.DIFFICULTY_MENU.get(), BatteryRegistry.MENU.get(), CommerceRegistry.MENU.get()))
            assertTrue(MenuScreens.getScreenFactory(type, client, 1, Component.m_237119_()).isPresent(), type.toString());
        // Renderers: the machine's animated parts, the mobs, vehicles and trains, built with their layers.
        assertInstanceOf(EngineeringRenderer.class, client.blockEntityRenderers.get(Axiom.MACHINE.get()));
        // Each listed entity type must have a renderer; the type name is the failure message, so a
        // failure shows which entity is missing one.
        for (var type : List.of(AdventureRegistry.MUTANT.get(), AdventureRegistry.SENTINEL.get(), AdventureRegistry.CRAWLER.get(),
                AdventureRegistry.SPORE_CARRIER.get(), AdventureRegistry.ARC_WARDEN.get(), VehicleRegistry.VEHICLE.get(), RailwayRegistry.TRAIN.get()))
            assertNotNull(client.entityRenderers.get(type), type.toString());
        // A non-empty layer map shows that the model layers those renderers need were registered.
        assertFalse(client.layerDefinitions.isEmpty());
        // Key mappings: F7 blueprint, F8 models, the vehicle keys and the cab key.
        List<KeyMapping> mod = client.f_91066_.f_92059_.subList(7, client.f_91066_.f_92059_.size());
        assertTrue(mod.contains(AssemblyInspectionKey.INSPECT));
        // Each of these codes must match exactly one mod mapping, so a duplicate binding fails
        // just as a missing one does.
        for (int code : new int[]{GLFW.GLFW_KEY_F7, GLFW.GLFW_KEY_F8, GLFW.GLFW_KEY_R, GLFW.GLFW_KEY_LEFT_CONTROL})
            assertEquals(1, mod.stream().filter(k -> k.m_90832_(code, 0)).count(), "key " + code);
        // G is the one code that two mod mappings are expected to share.
        assertEquals(2, mod.stream().filter(k -> k.m_90832_(GLFW.GLFW_KEY_G, 0)).count());
        // HUD overlays and colour handlers; translucent glass, cut-out crops.
        Set<ResourceLocation> overlays = new LinkedHashSet<>();
        // Collecting ids into a set lets the equality check ignore overlay order, and it fails on
        // any extra or missing overlay.
        client.overlays.forEach(o -> overlays.add(o.id()));
        assertEquals(Set.of(new ResourceLocation("axiom", "vehicle_dashboard"), new ResourceLocation("axiom", "railway_dashboard")), overlays);
        ItemStack egg = new ItemStack(Axiom.ITEM_MAP.get("lab_mutant_spawn_egg").get());
        // Layers 0 and 1 of the spawn egg both give 0xFFFFFF, so its colour handler leaves the
        // texture untinted on both layers.
        assertEquals(0xFFFFFF, client.itemColors.m_92676_(egg, 0));
        assertEquals(0xFFFFFF, client.itemColors.m_92676_(egg, 1));
        assertSame(RenderType.m_110466_(), ItemBlockRenderTypes.layer(Axiom.BLOCK_MAP.get("reactor_glass").get()));
        assertSame(RenderType.m_110463_(), ItemBlockRenderTypes.layer(Axiom.BLOCK_MAP.get("flax_crop").get()));
    }

    @Test
    void serverMenusOpenTheScreenTheirLayoutNeedsAndCloseWithIt() {
        // The machines sit at x offsets 0 and 3 so that both can stand at once and each right
        // click hits only its own block.
        BlockPos crusher = machine("crusher", 0);
        BlockPos matrix = machine("assembly_matrix", 3);
        rightClick(crusher);
        EngineeringScreen engineering = assertInstanceOf(EngineeringScreen.class, client.f_91080_);
        MachineMenu menu = (MachineMenu) engineering.m_6262_();
        // The screen's menu must be the very object held by the client player, and its container
        // id must match the server-side menu, or the network sync would target the wrong
        // container.
        assertSame(client.f_91074_.f_36096_, menu);
        assertEquals(player.f_36096_.f_38840_, menu.f_38840_);
        // The client menu works on the client level's copy of the crusher.
        assertTrue(menu.machine.m_58904_().f_46443_);
        // The client menu must not hold the server's block entity; it has to hold a separate copy
        // that lives in a client-side level.
        assertNotSame(server.m_129783_().m_7702_(crusher), menu.machine);
        assertEquals("crusher", menu.machineId());

        // Escape closes the screen here and the menu on the server.
        client.keyPress(GLFW.GLFW_KEY_ESCAPE, 0);
        client.keyRelease(GLFW.GLFW_KEY_ESCAPE);
        assertNull(client.f_91080_);
        // Once the server menu is closed, the player's open container is its own base inventory
        // container again.
        assertSame(player.f_36095_, player.f_36096_);

        rightClick(matrix);
        assertInstanceOf(MachineScreen.class, client.f_91080_);
        // Walking away makes the server close the menu, and the client's screen goes with it.
        player.m_6034_(player.m_20185_() + 20, player.m_20186_(), player.m_20189_());
        Main.tick(client, server);
        assertSame(player.f_36095_, player.f_36096_);
        assertNull(client.f_91080_);
        assertSame(client.f_91074_.f_36095_, client.f_91074_.f_36096_);
    }

    @Test
    void keysReachTheirMappingsOnlyWithNoScreenOpen() {
        // With no screen open, F8 reaches its mapping during the next tick, turns assembled models
        // off and posts the inspection message, which is the last component shown.
        client.keyPress(GLFW.GLFW_KEY_F8, 0);
        client.keyRelease(GLFW.GLFW_KEY_F8);
        Main.tick(client, server);
        assertFalse(EffectsClientConfig.ASSEMBLED_MODELS.get());
        assertEquals("message.axiom.assembly.inspection", key(client.f_91074_.shown.get(client.f_91074_.shown.size() - 1)));
        // A machine screen is now open. F8 must neither switch the setting back on nor close the
        // screen, which shows that keys don't reach mappings while a screen is up.
        rightClick(machine("assembly_matrix", 0));
        client.keyPress(GLFW.GLFW_KEY_F8, 0);
        client.keyRelease(GLFW.GLFW_KEY_F8);
        Main.tick(client, server);
        assertFalse(EffectsClientConfig.ASSEMBLED_MODELS.get());
        assertInstanceOf(MachineScreen.class, client.f_91080_);
    }

    @Test
    void modelBakeWrapsEveryInventoryIcon() {
        // The bake statistics must count one expected model for every catalogue id, with each one
        // wrapped and none missing.
        InventoryIconModels.BakeStats stats = InventoryIconModels.stats();
        assertEquals(InventoryIconModels.catalogueIds().size(), stats.expected());
        assertEquals(stats.expected(), stats.wrapped());
        assertTrue(stats.missing().isEmpty());
        // Spot-checks one real icon: the model stored at its inventory location must be the
        // wrapping type.
        assertInstanceOf(InventoryIconModels.GuiIconModel.class, client.m_91304_().getModel(InventoryIconModels.inventoryLocation("raw_tin")));
    }

    @Test
    void jeiGetsOneCategoryPerMachineWithEveryProcessAtFourDifficulties() {
        JeiRuntime jei = Main.jei();
        Set<String> machines = new LinkedHashSet<>();
        // The set collapses processes that share a machine, so its size is the number of
        // categories JEI should have.
        Content.PROCESSES.forEach(p -> machines.add(p.machine()));
        assertEquals(machines.size(), jei.categories.size());
        for (String machine : machines) {
            RecipeType<?> type = jei.categories.stream().map(IRecipeCategory::getRecipeType)
                    .filter(t -> t.getUid().equals(new ResourceLocation("axiom", "process/" + machine))).findFirst().orElseThrow();
            List<Object> recipes = jei.recipes.get(type);
            // Each recipe is listed once per difficulty. For example, a machine with 3 recipes
            // should show 12 entries, and those entries must cover 4 distinct difficulties.
            assertEquals(4 * Content.recipes(machine).size(), recipes.size(), machine);
            Set<Difficulty> difficulties = new LinkedHashSet<>();
            for (Object r : recipes) difficulties.add(((AxiomJeiPlugin.IndustrialRecipe) r).difficulty());
            assertEquals(4, difficulties.size());
            // The category's only catalyst must be the machine's own item.
            assertEquals(1, jei.catalysts.get(type).size());
            assertTrue(jei.catalysts.get(type).get(0).m_150930_(Axiom.ITEM_MAP.get(machine).get()), machine);
            // Every process lays out with an output slot.
            @SuppressWarnings("unchecked")
            IRecipeCategory<Object> category = (IRecipeCategory<Object>) jei.category(type);
            // The unchecked cast lets each recipe go through the layout. A recipe whose layout has
            // no OUTPUT slot fails, with the machine named in the message.
            for (Object recipe : recipes)
                assertTrue(jei.layout(category, recipe).stream().anyMatch(s -> s.role == RecipeIngredientRole.OUTPUT), machine);
        }
        // The machine screen's recipe area opens that machine's category.
        rightClick(machine("crusher", 0));
        EngineeringScreen screen = (EngineeringScreen) client.f_91080_;
        // Area offsets (0, 0) are passed, and the screen must expose exactly one clickable area,
        // linked to the crusher's process category.
        List<IGuiClickableArea> areas = List.copyOf(jei.clickableAreas(screen, 0, 0));
        assertEquals(1, areas.size());
        assertEquals(new ResourceLocation("axiom", "process/crusher"), areas.get(0).getRecipeTypes().get(0).getUid());
        // The plugin's recipe view opens through the runtime until the client leaves the world.
        ProcessRecipe first = Content.recipes("crusher").get(0);
        // Asking for difficulty index 2 makes the runtime show the first crusher recipe at BRUTAL.
        assertTrue(AxiomJeiPlugin.showRecipe(first.id(), 2));
        assertEquals(Difficulty.BRUTAL, ((AxiomJeiPlugin.IndustrialRecipe) jei.shown.get(0).recipes().get(0)).difficulty());
        // After logout the client has no player, so the same request returns false and opens
        // nothing.
        server.m_6846_().logout(player);
        assertNull(client.f_91074_);
        assertFalse(AxiomJeiPlugin.showRecipe(first.id(), 2));
    }
}
