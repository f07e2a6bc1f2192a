/*
 * Once particles are drawn each frame, casts a ray from the armed vehicle's gun to the first block
 * collider and projects where it stops into 0..1 screen fractions, stored in a shared static
 * marker. During HUD rendering, draw reads that marker and paints only when its vehicle id matches
 * and it is visible. crosshair hides the vanilla crosshair while the player rides an armed
 * vehicle.
 */
package dev.axiom.industrial.client.vehicle;

import dev.axiom.industrial.vehicle.VehicleArmament;
import dev.axiom.industrial.vehicle.VehicleEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector4f;

/** Projects the vehicle gun's aim point into HUD-normalised coordinates. */
@Mod.EventBusSubscriber(modid = "axiom", value = Dist.CLIENT)
public final class VehicleReticle {
    public record Marker(int vehicle, float x, float y, boolean visible) {}

    /**
     * Written by project every frame and read by draw; id -1 with visible false means there is
     * nothing to show.
     */
    private static Marker marker = new Marker(-1, 0, 0, false);

    public static Marker marker() { return marker; }

    @SubscribeEvent
    public static void project(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        // Reset first, so that any early return leaves a hidden marker.
        marker = new Marker(-1, 0, 0, false);
        // Projects only when the camera is the local player and that player rides an armed
        // vehicle.
        if (mc.f_91074_ == null || mc.f_91073_ == null || event.getCamera().m_90592_() != mc.f_91074_
                || !(mc.f_91074_.m_20202_() instanceof VehicleEntity v) || !v.kind().armed) return;
        var gun = VehicleArmament.renderPose(v, event.getPartialTick());
        Vec3 start = gun.muzzle();
        // The ray reaches 96 blocks for aircraft and 64 for other vehicles.
        Vec3 end = start.m_82549_(gun.direction().m_82490_(v.kind().aircraft() ? 96 : 64));
        Vec3 hit = mc.f_91073_.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, v)).m_82450_();
        // Made relative to the camera position, which is the space the stage's pose and projection
        // matrices work in.
        Vec3 relative = hit.m_82546_(event.getCamera().m_90583_());
        Vector4f clip = new Vector4f((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_, 1);
        clip.mul(event.getPoseStack().m_85850_().m_252922_()).mul(event.getProjectionMatrix());
        // w <= 0 means the point is at or behind the camera plane, so the marker stays hidden.
        if (clip.w <= 0) return;
        float x = clip.x / clip.w, y = clip.y / clip.w;
        // Maps device coordinates to 0..1 with y flipped for screen space: x = 0, y = 0 gives
        // (0.5, 0.5). Points beyond ±0.96 horizontally or ±0.94 vertically are hidden.
        marker = new Marker(v.m_19879_(), (x + 1) / 2, (1 - y) / 2,
                Math.abs(x) < .96 && Math.abs(y) < .94);
    }

    @SubscribeEvent
    public static void crosshair(RenderGuiOverlayEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id()) && mc.f_91074_ != null
                && mc.f_91074_.m_20202_() instanceof VehicleEntity v && v.kind().armed) event.setCanceled(true);
    }

    public static void draw(GuiGraphics g, int width, int height, VehicleEntity v) {
        if (marker.vehicle() != v.m_19879_() || !marker.visible()) return;
        // Draws two short vertical posts 6 to 7 pixels either side of centre, each with an inward
        // foot along the bottom, plus a single centre pixel.
        int x = Math.round(marker.x() * width), y = Math.round(marker.y() * height), ink = 0xDCE5D3A2;
        g.m_280509_(x - 7, y - 2, x - 6, y + 3, ink); g.m_280509_(x + 6, y - 2, x + 7, y + 3, ink);
        g.m_280509_(x - 6, y + 2, x - 3, y + 3, ink); g.m_280509_(x + 3, y + 2, x + 6, y + 3, ink);
        g.m_280509_(x, y, x + 1, y + 1, 0xFFFFEFC6);
    }

    private VehicleReticle() {}
}
