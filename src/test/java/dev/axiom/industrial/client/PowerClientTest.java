/*
 * Tests the plant atlas reached from a controller's screen: the layer, plan and rotation views of
 * a built reactor, the bill-of-materials tooltip, the link to the guide, and pinning a blueprint
 * depending on the world's difficulty mode. Both tests place the player 3.5 blocks north of ORIGIN
 * and open the controller by interacting with it before clicking the atlas button. The iso view is
 * measured by the vertices of the last buffer upload in a frame, and forget resets the client
 * state that the atlas, the pin and the mode leave behind.
 */
package dev.axiom.industrial.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.ReactorTest;
import dev.axiom.industrial.Texts;
import dev.axiom.industrial.WorldDifficulty;

import java.lang.reflect.Field;
import java.util.List;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The plant atlas opened from a reactor's screen. */
class PowerClientTest {
    static final BlockPos ORIGIN = new BlockPos(0, -40, 0);

    /**
     * Looks up a translation under the legacy key prefix from its hex suffix.
     */
    static String legacy(String hex) { return Texts.t("ui.axiom.legacy." + hex); }

    /** The vertices of the iso view drawn in one frame: three faces of four corners per cell. */
    static List<BufferBuilder.Vertex> iso(Minecraft minecraft) {
        // Cleared first so that a frame which uploads nothing yields an empty list rather than the
        // previous frame's vertices.
        BufferUploader.last = null;
        minecraft.renderFrame(0, -1, -1);
        return BufferUploader.last == null ? List.of() : BufferUploader.last.vertices();
    }

    @Test
    void atlasShowsLayersViewsRotationBillAndPinsTheBlueprint() {
        Minecraft minecraft = net.minecraft.client.main.Main.start();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server.m_6846_().m_11314_().get(0);
        ServerLevel level = server.m_129783_();
        player.m_6034_(.5, ORIGIN.m_123342_(), -3.5);
        ReactorTest.build(level, ORIGIN, Direction.NORTH);
        player.m_150109_().m_36054_(new ItemStack(Axiom.ITEM_MAP.get("reactor_casing").get(), 5));
        player.f_8941_.m_7179_(player, level, ItemStack.f_41583_, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(ORIGIN), Direction.UP, ORIGIN, false));
        net.minecraft.client.main.Main.tick(minecraft, server);
        ReactorClientTest.click(minecraft, legacy("165550990c9d"));
        assertInstanceOf(PlantScreen.class, minecraft.f_91080_);
        GuiGraphics frame = minecraft.renderFrame(0, -1, -1);
        // The header's last figure, 27, matches the cell count drawn below it: 27 cells of 12
        // vertices each give 324.
        assertTrue(frame.texts.stream().anyMatch(t -> t.text().startsWith("23 × 5 × 28 / 27")), frame.texts.toString());
        assertEquals(27 * 12, iso(minecraft).size());
        // One layer down (the label then names it): the iso view shows the 18 blocks up to layer 1.
        ReactorClientTest.click(minecraft, "Y −");
        // The layer button's label is the translated prefix with the layer number appended, here
        // 1.
        assertTrue(minecraft.f_91080_.m_6702_().stream().anyMatch(w -> w instanceof net.minecraft.client.gui.components.AbstractWidget b
                && b.m_6035_().getString().equals(legacy("e3e6e19cbde1") + 1)));
        assertEquals(18 * 12, iso(minecraft).size());
        // Plan view of layer 1 draws no iso blocks and shows the empty core as a dot.
        ReactorClientTest.click(minecraft, legacy("9ecc664cbea7"));
        var plan = minecraft.renderFrame(0, -1, -1).fills;
        // Exactly one fill is one pixel wide in this colour; the iso check after it shows that the
        // plan view replaces the iso drawing.
        assertEquals(1, plan.stream().filter(f -> f.x2() - f.x1() == 1 && f.color() == 0xFF6A8090).count());
        assertTrue(iso(minecraft).isEmpty());
        // Rotation turns the iso view.
        ReactorClientTest.click(minecraft, legacy("9ef46d953a08"));
        var before = iso(minecraft);
        ReactorClientTest.click(minecraft, legacy("2d4cea926054"));
        var turned = iso(minecraft);
        assertEquals(before.size(), turned.size());
        assertNotEquals(before, turned);
        // Hovering the first bill row (reactor casing, 19 needed) counts the 5 in the inventory.
        var hover = minecraft.renderFrame(0, 127 + 388 + 5, 50 + 86 + 3);
        assertTrue(hover.tooltips.contains(legacy("250c4f978591") + 19 + legacy("6897cf58ba5c") + 5), hover.tooltips.toString());
        // The shortfall is the count needed minus the count held: 19 − 5 = 14.
        assertTrue(hover.tooltips.contains(legacy("d1dde3928abb") + 14), hover.tooltips.toString());
        // The reactor chapter opens the guide.
        ReactorClientTest.click(minecraft, legacy("099ae62f9944"));
        assertInstanceOf(GuideScreen.class, minecraft.f_91080_);
    }

    /** The operator locks a fresh world through the difficulty choice, then opens the station's atlas. */
    static Minecraft stationAtlas(int mode) {
        Minecraft minecraft = net.minecraft.client.main.Main.start();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server.m_6846_().m_11314_().get(0);
        ServerLevel level = server.m_129783_();
        WorldDifficulty.entryReady(player);
        net.minecraft.client.main.Main.tick(minecraft, server);
        // The mode is chosen on the server through the menu's button id equal to the mode, and the
        // following tick carries it into Axiom.clientMode, which the next line checks.
        player.f_36096_.m_6366_(player, mode);
        net.minecraft.client.main.Main.tick(minecraft, server);
        assertEquals(mode, Axiom.clientMode);
        player.m_6034_(.5, ORIGIN.m_123342_(), -3.5);
        // Only the station controller is placed, facing north, with none of its other cells; the
        // atlas opens from the controller alone.
        level.m_46597_(ORIGIN, Axiom.BLOCK_MAP.get("commercial_power_station").get().m_49966_().m_61124_(MachineBlock.FACING, Direction.NORTH));
        player.f_8941_.m_7179_(player, level, ItemStack.f_41583_, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(ORIGIN), Direction.UP, ORIGIN, false));
        net.minecraft.client.main.Main.tick(minecraft, server);
        ReactorClientTest.click(minecraft, legacy("165550990c9d"));
        assertInstanceOf(PlantScreen.class, minecraft.f_91080_);
        return minecraft;
    }

    @Test
    void pinIsRefusedOutsideGuidedModesAndPinsTheControllersLayoutInThem() {
        Minecraft minecraft = stationAtlas(1);
        // In mode 1 the pin click leaves the atlas open and selects nothing; in mode 0 it closes
        // the screen and selects this controller's layout id.
        ReactorClientTest.click(minecraft, Texts.t("ui.axiom.blueprint.pin"));
        assertInstanceOf(PlantScreen.class, minecraft.f_91080_);
        assertEquals("", SurvivalBlueprint.selectedId());
        minecraft = stationAtlas(0);
        ReactorClientTest.click(minecraft, Texts.t("ui.axiom.blueprint.pin"));
        assertNull(minecraft.f_91080_);
        assertEquals("commercial_power_station", SurvivalBlueprint.selectedId());
    }

    /** The atlas bookmarks itself in the manual, and the pin and the mode are client state: none outlives the test. */
    @AfterEach
    void forget() throws ReflectiveOperationException {
        SurvivalBlueprint.clear();
        // Mode 1 is restored because stationAtlas changes the client's mode.
        Axiom.clientMode = 1;
        // The bookmark field is private to ManualNavigation, so reflection is used to empty it,
        // and later tests that open the manual start with no bookmarked pages.
        Field bookmark = ManualNavigation.class.getDeclaredField("bookmark");
        bookmark.setAccessible(true);
        bookmark.set(null, List.of());
    }
}
