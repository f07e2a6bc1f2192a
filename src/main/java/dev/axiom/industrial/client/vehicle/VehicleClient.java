/*
 * Sets up the client side of vehicles and turns the rider's input into network packets. The outer
 * class listens on the mod bus to register the renderer, the three key mappings, the cargo screen
 * and a dashboard overlay. hud draws that dashboard from the ridden VehicleEntity's state.
 * InputEvents listens on the default bus. It cancels attack clicks by a seated rider and latches
 * them in queuedShot for armed vehicles. On each client tick it drains key presses, folds them
 * with the latch into one action, and sends a VehicleNetwork.Input for the ridden vehicle.
 */
package dev.axiom.industrial.client.vehicle;

import com.mojang.blaze3d.platform.InputConstants;

import dev.axiom.industrial.vehicle.TransportRiderRules;
import dev.axiom.industrial.vehicle.VehicleEntity;
import dev.axiom.industrial.vehicle.VehicleKind;
import dev.axiom.industrial.vehicle.VehicleNetwork;
import dev.axiom.industrial.vehicle.VehicleRegistry;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "axiom", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VehicleClient {
    private static final KeyMapping FIRE = new KeyMapping("key.axiom.vehicle_fire",
            InputConstants.Type.KEYSYM, InputConstants.KEY_R, "key.categories.axiom.vehicles");
    private static final KeyMapping CARGO = new KeyMapping("key.axiom.vehicle_cargo",
            InputConstants.Type.KEYSYM, InputConstants.KEY_G, "key.categories.axiom.vehicles");
    // Held to descend; paired against Jump for the climb input.
    private static final KeyMapping DESCEND = new KeyMapping("key.axiom.vehicle_descend",
            InputConstants.Type.KEYSYM, InputConstants.KEY_LCONTROL, "key.categories.axiom.vehicles");

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(VehicleRegistry.VEHICLE.get(), VehicleRenderer::new);
    }

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        event.register(FIRE);
        event.register(CARGO);
        event.register(DESCEND);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Screen registration is queued with enqueueWork rather than run directly inside the setup
        // handler.
        event.enqueueWork(() -> MenuScreens.m_96206_(VehicleRegistry.MENU.get(), VehicleCargoScreen::new));
    }

    @SubscribeEvent
    public static void overlays(RegisterGuiOverlaysEvent event) {
        // Drawn above every other overlay, only while the local player rides a vehicle and the
        // HUD is not hidden.
        event.registerAboveAll("vehicle_dashboard", (gui, g, partial, width, height) -> hud(g, width, height));
    }

    private static void hud(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || !(mc.f_91074_.m_20202_() instanceof VehicleEntity vehicle)) return;

        int x = 8;
        int y = 8;
        // The panel is at most 258 wide and keeps an 8-unit margin on each side of a narrow
        // window.
        int w = Math.min(258, width - 16);
        Font font = mc.f_91062_;
        VehicleKind kind = vehicle.kind();
        // Dashboard panel with a stripe in the vehicle kind's colour.
        g.m_280509_(x, y, x + w, y + 96, -653584093);
        g.m_280509_(x, y, x + w, y + 2, kind.color);
        g.m_280614_(font, Component.m_237115_("item.axiom." + kind.item), x + 8, y + 8, -1379336, false);
        // Displayed speed is the absolute speed times 72, zero-padded to four characters, so 0.05
        // shows as 03.6 and 0.5 shows as 36.0.
        g.m_280614_(font, Component.m_237110_("hud.axiom.vehicle.speed",
                        String.format(Locale.ROOT, "%04.1f", Math.abs(vehicle.speed()) * 72.0F)),
                x + 8, y + 23, -9510725, false);
        // Aircraft show taxi while m_20096_ is true and flight otherwise. Boats show water and
        // everything else shows land, each with the y of m_20183_ as its argument.
        Component mode = Component.m_237110_(kind.aircraft()
                ? (vehicle.m_20096_() ? "hud.axiom.vehicle.taxi" : "hud.axiom.vehicle.flight")
                : kind.boat() ? "hud.axiom.vehicle.water" : "hud.axiom.vehicle.land",
                vehicle.m_20183_().m_123342_());
        g.m_280614_(font, mode, x + 92, y + 24, -6307631, false);
        bar(g, x + 8, y + 40, w - 16, vehicle.fuel(), kind.fuelCapacity, -4356802);
        g.m_280614_(font, Component.m_237110_("hud.axiom.vehicle.fuel",
                vehicle.fuel(), kind.fuelCapacity), x + 10, y + 42, -788487, true);
        bar(g, x + 8, y + 56, w - 16, (int) vehicle.health(), (int) kind.health, -12351627);
        g.m_280614_(font, Component.m_237110_("hud.axiom.vehicle.health",
                (int) vehicle.health(), (int) kind.health), x + 10, y + 58, -788487, true);
        // The third line shows ammunition plus the bound name of f_92096_ for armed kinds, the
        // liquid amount for tanker trucks, and the slot count otherwise.
        Component extra = kind.armed
                ? Component.m_237110_("hud.axiom.vehicle.ammo", vehicle.ammunition(), mc.f_91066_.f_92096_.m_90863_())
                : kind == VehicleKind.TANKER_TRUCK
                ? Component.m_237110_("hud.axiom.vehicle.liquid", vehicle.liquidAmount())
                : Component.m_237110_("hud.axiom.vehicle.cargo", kind.slots);
        g.m_280614_(font, extra, x + 8, y + 76, -4600100, false);
        Component controls = Component.m_237110_(kind.aircraft() ? "hud.axiom.vehicle.air_controls" : "hud.axiom.vehicle.ground_controls",
                CARGO.m_90863_(), DESCEND.m_90863_());
        int textWidth = font.m_92852_(controls);
        // Shrink the control hint so it fits narrow screens.
        float scale = Math.min(1.0F, (width - 20.0F) / textWidth);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        // Coordinates are divided by scale so that, after the pose is scaled, the strip spans
        // height-52 to height-35 on screen. With width 220 and textWidth 250, the scale is 0.8 and
        // the text starts at (275-250)/2, truncated to 12 scaled units, which is about 9.6 on
        // screen.
        g.m_280509_(6, (int) ((height - 52) / scale), (int) ((width - 6) / scale), (int) ((height - 35) / scale), -1173677789);
        g.m_280614_(font, controls, (int) ((width / scale - textWidth) / 2.0F), (int) ((height - 48) / scale), -2561550, false);
        g.m_280168_().m_85849_();
        // The warning sits at y+101, just below the 96-unit dashboard panel.
        if (vehicle.fuel() == 0) g.m_280614_(font, Component.m_237115_("hud.axiom.vehicle.no_fuel"), x + 8, y + 101, -29843, false);
        if (kind.armed) VehicleReticle.draw(g, width, height, vehicle);
    }

    private static void bar(GuiGraphics g, int x, int y, int w, int value, int max, int color) {
        g.m_280509_(x, y, x + w, y + 12, -14335923);
        // The fill fraction is clamped to 0..1, so a w of 200 with 30 of 60 fills 100 units, and
        // overfull values stop at w.
        g.m_280509_(x, y, x + Math.round(w * Math.max(0.0F, Math.min(1.0F, value / (float) max))), y + 12, color);
    }


    @Mod.EventBusSubscriber(modid = "axiom", value = Dist.CLIENT)
    public static final class InputEvents {
        private static int ticks;
        // Attack clicks by a seated rider are cancelled and latched here until the next client tick.
        private static boolean queuedShot;

        @SubscribeEvent
        public static void attack(InputEvent.InteractionKeyMappingTriggered event) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null || mc.f_91080_ != null || !event.isAttack()
                    || !TransportRiderRules.seated(mc.f_91074_)) return;
            // The attack is cancelled for every seated rider, armed or not, and the hand swing is
            // suppressed; only an armed VehicleEntity queues a shot.
            event.setCanceled(true);
            event.setSwingHand(false);
            if (mc.f_91074_.m_20202_() instanceof VehicleEntity vehicle && vehicle.kind().armed) queuedShot = true;
        }

        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;
            Minecraft mc = Minecraft.m_91087_();
            ticks++;
            // Key presses are consumed every tick; input is sent every second tick unless an action is pending.
            boolean click = queuedShot;
            // The latch is cleared before the checks below, so a latched shot is either used on
            // this tick or dropped if the rider is no longer in a VehicleEntity.
            queuedShot = false;
            int action = 0;
            while (FIRE.m_90859_()) action = 1;
            // Holding f_92096_ fires only on even ticks, which are the ticks when input is sent; a
            // latched click fires on whichever tick it is read.
            if (mc.f_91080_ == null && mc.f_91074_ != null && mc.f_91074_.m_20202_() instanceof VehicleEntity vehicle
                    && vehicle.kind().armed && (click || ticks % 2 == 0 && mc.f_91066_.f_92096_.m_90857_())) action = 1;
            while (CARGO.m_90859_()) action = 2;
            // The return comes after the keys are drained, so presses made while not riding are
            // discarded rather than replayed later.
            if (mc.f_91074_ == null || !(mc.f_91074_.m_20202_() instanceof VehicleEntity vehicle)) return;
            // On odd ticks a packet is sent only when there is an action, so steady movement input
            // goes out at half the tick rate.
            if (ticks % 2 != 0 && action == 0) return;

            // Movement keys and actions are ignored while a screen is open.
            boolean active = mc.f_91080_ == null;
            // forward, turn and climb are each -1, 0 or 1, and pressing both keys of a pair gives
            // 0.
            int forward = active ? (mc.f_91066_.f_92085_.m_90857_() ? 1 : 0) - (mc.f_91066_.f_92087_.m_90857_() ? 1 : 0) : 0;
            int turn = active ? (mc.f_91066_.f_92086_.m_90857_() ? 1 : 0) - (mc.f_91066_.f_92088_.m_90857_() ? 1 : 0) : 0;
            int climb = active ? (mc.f_91066_.f_92089_.m_90857_() ? 1 : 0) - (DESCEND.m_90857_() ? 1 : 0) : 0;
            // For vehicles that are not aircraft, Jump also acts as the brake.
            boolean brake = active && !vehicle.kind().aircraft() && mc.f_91066_.f_92089_.m_90857_();
            // The action is forced to 0 while a screen is open, so a fire or cargo press drained
            // at that time is lost.
            VehicleNetwork.CHANNEL.sendToServer(new VehicleNetwork.Input(
                    vehicle.m_19879_(), forward, turn, climb, brake, active ? action : 0));
        }
    }

    private VehicleClient() {
    }
}
