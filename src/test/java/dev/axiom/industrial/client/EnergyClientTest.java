/*
 * Opens a battery's screen from a server-side use and checks that the screen's text and buttons
 * match the block. The battery is given energy through a saved-data tag, opened by an empty-hand
 * use, and shown after one tick. Button clicks change the block right away, while the text updates
 * only on the next tick and render.
 */
package dev.axiom.industrial.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.Texts;
import dev.axiom.industrial.energy.BatteryEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;

/** The battery screen shows the charge, mode and reserve and its buttons work. */
class EnergyClientTest {
    /**
     * Searches one rendered frame's drawn texts for an exact match, so a label with extra spaces
     * or units fails.
     */
    private static boolean shows(GuiGraphics g, String text) {
        return g.texts.stream().anyMatch(t -> t.text().equals(text));
    }

    @Test
    void batteryScreenShowsChargeModeAndReserveAndItsButtonsChangeThem() {
        Minecraft minecraft = net.minecraft.client.main.Main.start();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server.m_6846_().m_11314_().get(0);
        ServerLevel level = server.m_129783_();
        BlockPos pos = player.m_20183_().m_7918_(2, 0, 0);
        level.m_46597_(pos, Axiom.BLOCK_MAP.get("energy_battery").get().m_49966_());
        BatteryEntity battery = (BatteryEntity) level.m_7702_(pos);
        CompoundTag tag = new CompoundTag();
        // Loading a tag that holds only Energy sets the charge without going through the block's
        // input.
        tag.m_128405_("Energy", 1_234_567);
        battery.m_142466_(tag);
        player.f_8941_.m_7179_(player, level, ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        // The screen opens on the client only after a tick delivers the menu.
        net.minecraft.client.main.Main.tick(minecraft, server);
        BatteryScreen screen = assertInstanceOf(BatteryScreen.class, minecraft.f_91080_);
        GuiGraphics frame = minecraft.renderFrame(0.0F, -1, -1);
        assertTrue(shows(frame, "1,234,567 / 2 000 000 FE"));
        String modeLabel = Texts.t("ui.axiom.legacy.8a991acb3a46"), reserveLabel = Texts.t("ui.axiom.legacy.af22365b8d72");
        // Mode 0's name is drawn after the mode label on the mode button; the reserve starts at
        // 0%.
        assertTrue(shows(frame, modeLabel + Texts.t("ui.axiom.legacy.eca7c7216380")), "mode 0 on the mode button");
        assertTrue(shows(frame, reserveLabel + "0%"));
        // Click the reserve button twice and the mode button once (buttons at x+16, y+174 and y+148).
        int left = (minecraft.m_91268_().m_85445_() - 352) / 2, top = (minecraft.m_91268_().m_85446_() - 270) / 2;
        minecraft.click(left + 20, top + 178);
        minecraft.click(left + 20, top + 178);
        minecraft.click(left + 20, top + 152);
        // The clicked values reach the server-side block at once: two reserve presses take it from
        // 0 to 50, and one mode press takes it from 0 to 1.
        assertEquals(50, battery.reserve());
        assertEquals(1, battery.mode());
        // The text comes from synced data, so a tick is needed before the new reserve and mode
        // show up.
        net.minecraft.client.main.Main.tick(minecraft, server);
        frame = minecraft.renderFrame(0.0F, -1, -1);
        assertTrue(shows(frame, reserveLabel + "50%"));
        assertTrue(shows(frame, modeLabel + Texts.t("ui.axiom.legacy.7595dabfe86a")));
        // The button clicks must leave the charge unchanged, as the menu reports.
        assertEquals(1_234_567, screen.m_6262_().energy());
    }
}
