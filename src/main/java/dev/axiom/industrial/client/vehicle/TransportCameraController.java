/*
 * Switches the camera to third-person-back while the local player rides a VehicleEntity or
 * TrainEntity, then puts the earlier camera type back. On each client tick end, update() works out
 * the current ride and compares it with the stored one. Only a change triggers restore() and a
 * possible new save. All state is static and shared by the tick and logout handlers, and stats()
 * reports it. A new world or player object, or logging out, restores the camera first, so a saved
 * camera type never carries into the next session.
 */
package dev.axiom.industrial.client.vehicle;

import dev.axiom.industrial.railway.TrainEntity;
import dev.axiom.industrial.vehicle.VehicleEntity;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Switches to a third-person view while riding a vehicle or train, on the client only. */
@Mod.EventBusSubscriber(modid = "axiom", value = Dist.CLIENT)
public final class TransportCameraController {
    /**
     * world and player are kept only for identity checks. saved is non-null only while a ride is
     * tracked and holds the camera type to return to.
     */
    private static Entity ride; private static Entity player; private static Object world; private static CameraType saved;
    private static long entered; private static long restored;
    public record Stats(long entries, long restores, int mountedId, CameraType original) {}
    /**
     * mountedId is -1 when no ride is tracked.
     */
    public static Stats stats() { return new Stats(entered, restored, ride == null ? -1 : ride.m_19879_(), saved); }
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) update(Minecraft.m_91087_());
    }
    private static void update(Minecraft mc) {
        // These are reference comparisons, so any new level or player object restores the camera
        // before tracking starts again.
        if (world != mc.f_91073_ || player != mc.f_91074_) {
            restore(mc); world = mc.f_91073_; player = mc.f_91074_;
        }
        Entity next = mc.f_91074_ != null && mc.f_91074_.m_6084_() ? mc.f_91074_.m_20202_() : null;
        // && binds tighter than ||, so the candidate is dropped when it is neither type, or when
        // it is non-null and m_213877_ is true.
        if (!(next instanceof VehicleEntity) && !(next instanceof TrainEntity) || next != null && next.m_213877_()) next = null;
        // An unchanged ride, including null to null, returns early, so a camera the user changes
        // mid-ride is left alone.
        if (next == ride) return;
        // Restoring first means a direct switch from ride A to ride B keeps the original camera.
        // If the player starts in FIRST_PERSON, mounting A saves FIRST_PERSON. Switching to B
        // restores FIRST_PERSON, saves it again and sets third person, giving one restore and two
        // entries.
        restore(mc);
        if (next != null) {
            saved = mc.f_91066_.m_92176_();
            ride = next;
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            entered++;
        }
    }
    private static void restore(Minecraft mc) {
        // restored counts only when a camera was actually saved, so calls with no active ride
        // leave it unchanged.
        if (saved != null) { mc.f_91066_.m_92157_(saved); restored++; }
        saved = null; ride = null;
    }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        restore(Minecraft.m_91087_()); world = null; player = null;
    }
    private TransportCameraController() {}
}
