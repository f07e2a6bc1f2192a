/*
 * Checks the reactor's coolant help screen. A reactor is built at ORIGIN with a stock of 5000
 * coolant and its screen is opened by interacting with the controller. The water screen opened
 * from it must show the stock, every point of the intake route and a fluid pump item, and its back
 * button must return to the reactor screen. The click helper here is shared by the other client
 * tests in this package.
 */
package dev.axiom.industrial.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.CoolingNetwork;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.ReactorTest;
import dev.axiom.industrial.ReactorWater;
import dev.axiom.industrial.Texts;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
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

import org.junit.jupiter.api.Test;

/** The reactor's coolant help screen, opened from the reactor screen. */
class ReactorClientTest {
    static final BlockPos ORIGIN = new BlockPos(0, -40, 0);

    /**
     * Takes the first widget whose label starts with the text, so labels with extra text after it
     * still match, and fails with the open screen and every widget label to show what was there;
     * the click lands two pixels inside the widget's top-left corner.
     */
    static void click(Minecraft minecraft, String label) {
        AbstractWidget button = minecraft.f_91080_.m_6702_().stream().filter(w -> w instanceof AbstractWidget b && b.m_6035_().getString().startsWith(label))
                .map(w -> (AbstractWidget) w).findFirst().orElseThrow(() -> new AssertionError("no button " + label + " in " + minecraft.f_91080_ + " " + minecraft.f_91080_.m_6702_().stream().map(w -> w instanceof AbstractWidget b ? b.m_6035_().getString() : "?").toList()));
        minecraft.click(button.m_252754_() + 2, button.m_252907_() + 2);
    }

    @Test
    void waterScreenShowsStockDemandAndTheRoute() {
        Minecraft minecraft = net.minecraft.client.main.Main.start();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server.m_6846_().m_11314_().get(0);
        ServerLevel level = server.m_129783_();
        player.m_6034_(.5, ORIGIN.m_123342_(), -3.5);
        // After the build, the controller entity's coolant is set directly so the status line can
        // be checked against a known stock of 5000.
        ReactorTest.build(level, ORIGIN, Direction.NORTH);
        ((MachineEntity) level.m_7702_(ORIGIN)).coolant = 5000;
        player.f_8941_.m_7179_(player, level, ItemStack.f_41583_, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(ORIGIN), Direction.UP, ORIGIN, false));
        net.minecraft.client.main.Main.tick(minecraft, server);
        Screen parent = assertInstanceOf(MachineScreen.class, minecraft.f_91080_);
        click(minecraft, Texts.t("reactor.axiom.water.open"));
        assertInstanceOf(ReactorWaterScreen.class, minecraft.f_91080_);
        GuiGraphics frame = minecraft.renderFrame(0, -1, -1);
        String shown = String.join(" ", frame.texts.stream().map(GuiGraphics.Text::text).toList());
        assertTrue(shown.contains(Texts.t("reactor.axiom.water.status", 5000, 1000)), shown);
        var route = ReactorWater.route(ORIGIN, Direction.NORTH);
        // Every route point, including the third pipe position, must appear in the text in
        // CoolingNetwork's coordinate format.
        for (BlockPos pos : new BlockPos[]{route.intake(), route.pipe(), route.pipe(3), route.pump(), route.source()})
            assertTrue(shown.contains(CoolingNetwork.coordinates(pos)), CoolingNetwork.coordinates(pos) + " in " + shown);
        assertTrue(frame.items.stream().anyMatch(i -> i.stack().m_150930_(Axiom.ITEM_MAP.get("fluid_pump").get())));
        // Back returns to the reactor screen.
        click(minecraft, net.minecraft.network.chat.Component.m_237115_("gui.back").getString());
        // Back returns to the parent reactor screen that opened the water screen.
        assertEquals(parent, minecraft.f_91080_);
    }
}
