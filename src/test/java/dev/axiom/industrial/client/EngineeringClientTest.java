/*
 * Drives a client and its integrated server together to check a machine's engineering panel. The
 * test seeds an electrolysis cell's tank, heat and wear on the server, opens its screen by
 * interacting with the block, and reads back the rendered text. A button click on the client only
 * shows up on the server after a Main.tick, so every click is followed by a tick before the
 * machine's fields or the menu's values are asserted. Buttons are found through
 * ReactorClientTest.click, which matches labels by prefix.
 */
package dev.axiom.industrial.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.MachineMenu;
import dev.axiom.industrial.Texts;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;

/** The engineering panel and the station exercise screen opened from it. */
class EngineeringClientTest {
    /**
     * Renders one frame with the mouse off-screen at (-1, -1) and joins every drawn string with "
     * | ", so one check can search the whole panel; text wrapped over two lines comes out split by
     * the separator.
     */
    private static String shown(Minecraft minecraft) {
        GuiGraphics frame = minecraft.renderFrame(0, -1, -1);
        return String.join(" | ", frame.texts.stream().map(GuiGraphics.Text::text).toList());
    }

    @Test
    void panelShowsTheMachineAndItsButtonsAndExercisesReachTheServer() {
        Minecraft minecraft = net.minecraft.client.main.Main.start();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server.m_6846_().m_11314_().get(0);
        ServerLevel level = server.m_129783_();
        BlockPos pos = player.m_20183_().m_7918_(0, 0, -3);
        level.m_46597_(pos, Axiom.BLOCK_MAP.get("electrolysis").get().m_49966_());
        MachineEntity cell = (MachineEntity) level.m_7702_(pos);
        cell.engineering.tank(2).setFluid(new FluidStack(Fluids.f_76193_, 1000));
        // Adds ten times the heat capacity in J/K, so the temperature rises by 10 K whatever the
        // capacity is.
        cell.engineering.heat.add(cell.engineering.heat.capacityJPerK() * 10); // 30.0 °C
        cell.engineering.wear = 12.5;
        player.f_8941_.m_7179_(player, level, ItemStack.f_41583_, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        net.minecraft.client.main.Main.tick(minecraft, server);
        assertInstanceOf(EngineeringScreen.class, minecraft.f_91080_);
        String text = shown(minecraft);
        assertTrue(text.contains("1000 mB"), text);
        assertTrue(text.contains("30") && text.contains("°C"), text);
        // Accepts either decimal separator, since the panel's number format may follow the locale.
        assertTrue(text.contains("12.5") || text.contains("12,5"), text);
        assertTrue(!text.contains(Texts.t("ui.axiom.panel.incomplete")), text); // no plant layout: nothing to complete

        // The pause button reaches the machine, and the panel shows it.
        ReactorClientTest.click(minecraft, Texts.t("ui.axiom.legacy.ef8ab67cac8f"));
        net.minecraft.client.main.Main.tick(minecraft, server);
        // The first labelled button sets paused and the second, found by a different label, clears
        // it; each change is only visible after the following tick.
        assertTrue(cell.engineering.paused);
        shown(minecraft);
        ReactorClientTest.click(minecraft, Texts.t("ui.axiom.legacy.9a42c53f5df0"));
        net.minecraft.client.main.Main.tick(minecraft, server);
        assertTrue(!cell.engineering.paused);

        // Exercises: the dial practice starts on the server and its "+" turns the first dial.
        ReactorClientTest.click(minecraft, Texts.t("ui.axiom.activity.open"));
        assertInstanceOf(StationExerciseScreen.class, minecraft.f_91080_);
        ReactorClientTest.click(minecraft, Texts.t("ui.axiom.activity.start"));
        net.minecraft.client.main.Main.tick(minecraft, server);
        MachineMenu menu = (MachineMenu) player.f_36096_;
        // Data slot 129 reads 1 once the exercise has been started on the server and synced back
        // to the open menu.
        assertEquals(1, menu.value(129));
        int dial = menu.value(134);
        ReactorClientTest.click(minecraft, "+");
        net.minecraft.client.main.Main.tick(minecraft, server);
        // The "+" raises the value in slot 134 by one and wraps at ten: 9 becomes (9 + 1) % 10 =
        // 0.
        assertEquals((dial + 1) % 10, menu.value(134));
        text = shown(minecraft);
        assertTrue(text.contains(Texts.t("ui.axiom.activity.target", menu.value(131), menu.value(134) + menu.value(135) + menu.value(136))), text);

        // A machine whose plant layout lacks its cells still reads as an incomplete plant.
        BlockPos press = pos.m_7918_(4, 0, 0);
        level.m_46597_(press, Axiom.BLOCK_MAP.get("hydraulic_press").get().m_49966_());
        player.f_8941_.m_7179_(player, level, ItemStack.f_41583_, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(press), Direction.UP, press, false));
        net.minecraft.client.main.Main.tick(minecraft, server);
        // This press stands alone, with none of its layout's other cells placed, and its menu's
        // slot 29 reads 0.
        assertEquals(0, ((MachineMenu) player.f_36096_).value(29));
        text = shown(minecraft);
        // The separators are stripped before searching because the message may wrap across several
        // drawn strings.
        assertTrue(text.replace(" | ", "").contains(Texts.t("ui.axiom.legacy.3dab73f5306e")), text);
    }
}
