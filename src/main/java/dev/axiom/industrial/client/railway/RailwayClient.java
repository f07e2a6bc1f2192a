/*
 * Registers the client side of the railway feature on the mod bus: the train entity renderer, the
 * factory that opens RailwayScreen for the railway menu, the CAB key mapping and a dashboard
 * overlay drawn only while the local player rides a TrainEntity. The nested Inputs class listens
 * on the game bus instead and reads CAB and the jump key each client tick. It sends
 * RailwayNetwork.Cab packets carrying the train's entity id and an action number. CAB is shared
 * state: it is registered in keys and polled in Inputs.tick.
 */
package dev.axiom.industrial.client.railway;

import com.mojang.blaze3d.platform.InputConstants;

import dev.axiom.industrial.Texts;
import dev.axiom.industrial.railway.RailwayKind;
import dev.axiom.industrial.railway.RailwayNetwork;
import dev.axiom.industrial.railway.RailwayRegistry;
import dev.axiom.industrial.railway.TrainEntity;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "axiom", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RailwayClient {
    /**
     * Default binding is the G key; both strings are translation keys for the binding's name and
     * category.
     */
    private static final KeyMapping CAB = new KeyMapping(
            "ui.axiom.legacy.9a6816d36833", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G,
            "ui.axiom.legacy.7a9ae4284c8f");

    private RailwayClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(RailwayRegistry.TRAIN.get(), TrainRenderer::new);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the screen factory registration to the main thread instead of running
        // it during parallel setup.
        event.enqueueWork(() -> MenuScreens.m_96206_(RailwayRegistry.MENU.get(),
                (menu, inventory, title) -> new RailwayScreen(menu, inventory, title)));
    }

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        event.register(CAB);
    }

    @SubscribeEvent
    public static void hud(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("railway_dashboard", (gui, g, partial, width, height) -> {
            Minecraft mc = Minecraft.m_91087_();
            // Only shown while riding a train with the HUD visible.
            if (mc.f_91074_ == null || mc.f_91066_.f_92062_
                    || !(mc.f_91074_.m_20202_() instanceof TrainEntity train)) {
                return;
            }
            // A panel from (8,8) to (284,88), 276 by 80 pixels, with a 2-pixel strip along its top
            // in the train kind's colour; text rows follow at y 19, 35, 50 and 67.
            g.m_280509_(8, 8, 284, 88, 0xDF0B1B25);
            g.m_280509_(8, 8, 284, 10, train.kind().color);
            g.m_280614_(mc.f_91062_, Component.m_237115_("item.axiom." + train.kind().item),
                    17, 19, 0xFFE4EEF4, false);
            // Locale.ROOT keeps the decimal separator of the formatted speed the same whatever the
            // player's locale; speed is scaled by 72 before formatting, alongside the train size.
            g.m_280056_(mc.f_91062_, String.format(Locale.ROOT,
                    Texts.t("ui.axiom.legacy.3a6f9e9242eb"), train.speed() * 72F,
                    train.trainSize()), 17, 35, 0xFF67DCC0, false);
            // Only locomotives show throttle and fuel here; every other kind gets one fixed line.
            g.m_280056_(mc.f_91062_,
                    train.kind() == RailwayKind.LOCOMOTIVE
                            ? Texts.t("ui.axiom.legacy.4ae4e712ab47") + train.throttle()
                                    + Texts.t("ui.axiom.legacy.d9432b1e7c4b")
                                    + train.fuel()
                            : Texts.t("ui.axiom.legacy.aedf83faef6f"),
                    17, 50, 0xFFE3BD78, false);
            g.m_280056_(mc.f_91062_, train.waitingForLink()
                            ? Texts.t("ui.axiom.legacy.53f60e0b5ef9")
                            : Texts.t("ui.axiom.legacy.b9b316ae9c43"),
                    17, 67, 0xFFABC2CF, false);
        });
    }

    @Mod.EventBusSubscriber(modid = "axiom", value = Dist.CLIENT)
    public static final class Inputs {
        /**
         * Jump-key state from the previous tick, compared with the current one to find new
         * presses.
         */
        private static boolean braking;

        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            // Acting only in the END phase makes the handler run once per tick rather than twice.
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            Minecraft minecraft = Minecraft.m_91087_();
            boolean open = false;
            // Drains every queued press before the riding check, so presses made on foot are
            // discarded rather than opening the cab on the first tick aboard.
            while (CAB.m_90859_()) {
                open = true;
            }
            if (minecraft.f_91074_ == null
                    || !(minecraft.f_91074_.m_20202_() instanceof TrainEntity train)) {
                // Reset the edge state while not riding, so a jump key already held when boarding
                // counts as a fresh press on the first tick aboard.
                braking = false;
                return;
            }
            // A cab request with action 0 goes out only when no screen is open.
            if (minecraft.f_91080_ == null && open) {
                RailwayNetwork.CHANNEL.sendToServer(new RailwayNetwork.Cab(
                        train.m_19879_(), 0));
            }
            // Brake request is sent once per press of the jump key.
            boolean held = minecraft.f_91080_ == null
                    && minecraft.f_91066_.f_92089_.m_90857_();
            // Example: jump held on ticks 1 to 3 sends action 1 only on tick 1; released on tick 4
            // and pressed on tick 5 sends it again.
            if (held && !braking) {
                RailwayNetwork.CHANNEL.sendToServer(new RailwayNetwork.Cab(
                        train.m_19879_(), 1));
            }
            braking = held;
        }
    }
}
