package dev.axiom.industrial.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.Texts;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;

/** The machine control panel on the client: what it shows and where its buttons go. */
class MachineScreenTest {
    private Minecraft minecraft;
    private MinecraftServer server;

    /**
     * Each step advances the client and the server once.
     */
    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) Main.tick(minecraft, server);
    }

    private List<String> shown() {
        GuiGraphics frame = minecraft.renderFrame(0F, -1, -1);
        return frame.texts.stream().map(GuiGraphics.Text::text).toList();
    }

    /** Clicks the centre of the screen's button labelled {@code label}, the {@code index}-th of those. */
    private void click(String label, int index) {
        List<AbstractWidget> buttons = minecraft.f_91080_.m_6702_().stream()
                .filter(w -> w instanceof AbstractWidget b && b.m_6035_().getString().equals(label)).map(w -> (AbstractWidget) w).toList();
        AbstractWidget button = buttons.get(index);
        // Unlike the corner clicks of the other tests, this one hits the centre of the button.
        minecraft.click(button.m_252754_() + button.m_5711_() / 2.0, button.m_252907_() + button.m_93694_() / 2.0);
    }

    @Test
    void panelShowsTheMachineAndItsButtonsReachTheMachine() {
        minecraft = Main.start();
        server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server.m_6846_().m_11314_().get(0);
        tick(1);
        // The machine is placed against the top face of the block below the target spot; its
        // entity is then read one block above it.
        BlockPos below = player.m_20183_().m_7918_(0, -1, -3);
        ItemStack held = MachineEntity.stack("assembly_matrix", 1);
        player.m_21008_(InteractionHand.MAIN_HAND, held);
        player.f_8941_.m_7179_(player, player.m_284548_(), held, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(below), Direction.UP, below, false));
        MachineEntity matrix = (MachineEntity) player.m_284548_().m_7702_(below.m_7494_());
        // Two million FE, which the panel must show grouped with spaces as "2 000 000 FE".
        matrix.getCapability(ForgeCapabilities.ENERGY, null).ifPresent(e -> e.receiveEnergy(2_000_000, false));
        matrix.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).ifPresent(h -> h.insertItem(0, MachineEntity.stack("steel_ingot", 1), false));

        // With an empty hand the use opens the panel instead of placing another block.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.f_8941_.m_7179_(player, player.m_284548_(), ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(matrix.m_58899_()), Direction.UP, matrix.m_58899_(), false));
        MachineScreen screen = assertInstanceOf(MachineScreen.class, minecraft.f_91080_);
        // One tick lets the menu values reach the client before the frame is drawn.
        tick(1);
        List<String> texts = shown();
        // Recipe 1 of 2 (assemble_fuel_rod), the energy rebuilt from its two 16-bit halves, 128 FE/t, one of two inputs ready.
        assertTrue(texts.contains("1 / 2"), texts.toString());
        assertTrue(texts.contains("2 000 000 FE"), texts.toString());
        assertTrue(texts.stream().anyMatch(t -> t.endsWith("128 FE/t")), texts.toString());
        assertTrue(texts.contains("1 / 1"), texts.toString()); // steel: have 1 / need 1
        assertEquals(1, screen.m_6262_().m_38853_(0).m_7993_().m_41613_());

        // Index 0 is the first of the buttons carrying that label.
        click("›", 0); // next recipe: button 1
        assertEquals(1, matrix.selected);
        tick(1);
        assertTrue(shown().contains("2 / 2"));
        click("‹", 0); // previous recipe: button 0
        assertEquals(0, matrix.selected);

        // With both inputs the 200-tick process runs: status 2 and the progress are shown.
        matrix.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).ifPresent(h -> h.insertItem(1, MachineEntity.stack("raw_uranium", 2), false));
        // 100 of the 200 process ticks is half way, hence "50%".
        tick(100);
        texts = shown();
        assertTrue(texts.stream().anyMatch(t -> t.endsWith("50%")), texts.toString());
        // Status 2 ("running") is a hidden-string key, drawn as the key and wrapped to the panel width.
        assertTrue(String.join("", texts).contains("ui.axiom.legacy.30556a28e5c7"), texts.toString());

        // Advanced mode draws the tuning buttons 17-23; the first "−" lowers the speed by 25.
        click(Texts.t("ui.axiom.panel.advanced"), 0);
        click("−", 0);
        // Speed starts at 100, so one "−" of 25 leaves 75.
        assertEquals(75, matrix.tuning.speed);
        tick(1);
        // After a tick the menu's value 46 mirrors the new speed on the client.
        assertEquals(75, screen.m_6262_().value(46));
    }
}
