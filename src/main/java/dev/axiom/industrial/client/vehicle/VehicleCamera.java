/*
 * Moves the camera behind a ridden VehicleEntity or TrainEntity each time camera angles are
 * computed, using a height and distance taken from the vehicle's kind. VehicleCameraCollision.clip
 * then pulls the position in so the camera does not pass through blocks. place sets the result on
 * the Camera through a method found by reflection. Both methods share the unavailable flag: after
 * the first failed lookup or call, both return at once and leave the camera where the event found
 * it.
 */
package dev.axiom.industrial.client.vehicle;

import com.mojang.logging.LogUtils;

import dev.axiom.industrial.railway.TrainEntity;
import dev.axiom.industrial.vehicle.VehicleCameraCollision;
import dev.axiom.industrial.vehicle.VehicleEntity;

import java.lang.reflect.Method;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

@Mod.EventBusSubscriber(modid = "axiom", value = Dist.CLIENT)
public final class VehicleCamera {
    /**
     * Cached after the first successful lookup, so the reflective search runs only once.
     */
    private static Method setPosition;
    private static boolean unavailable;

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        Camera camera = event.getCamera();
        // Skips the frame when the camera does not follow mc.f_91074_, or when the current camera
        // type's m_90612_ check is true.
        if (unavailable || mc.f_91073_ == null || mc.f_91074_ == null || camera.m_90592_() != mc.f_91074_
                || mc.f_91066_.m_92176_().m_90612_()) return;
        Entity vehicle = mc.f_91074_.m_20202_();
        if (!(vehicle instanceof VehicleEntity) && !(vehicle instanceof TrainEntity)) return;
        // Trains use a fixed 1.6. A VehicleEntity uses three quarters of its kind's height but at
        // least 1.2, so height 2.0 gives 1.5 and height 1.0 gives 1.2.
        double height = vehicle instanceof VehicleEntity v ? Math.max(1.2D, v.kind().height * 0.75D) : 1.6D;
        boolean weaponView = vehicle instanceof VehicleEntity v && v.kind().armed && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK;
        if (weaponView) {
            VehicleEntity v = (VehicleEntity) vehicle;
            height = v.kind().height + v.kind().modelScale() * 0.75D;
        }
        double distance = vehicle instanceof VehicleEntity v ? v.kind().cameraDistance() : 7.5D;
        double partial = event.getPartialTick();
        Vec3 anchor = new Vec3(
                Mth.m_14139_(partial, vehicle.f_19854_, vehicle.m_20185_()),
                Mth.m_14139_(partial, vehicle.f_19855_, vehicle.m_20186_()) + height,
                Mth.m_14139_(partial, vehicle.f_19856_, vehicle.m_20189_()));
        // The pitch is written to the event before look is computed, so the extra 5 degrees tilts
        // the view and also moves the camera along that steeper line.
        if (weaponView) event.setPitch(event.getPitch() + 5.0F);
        Vec3 look = Vec3.m_82498_(event.getPitch(), event.getYaw());
        Vec3 desired = anchor.m_82546_(look.m_82490_(distance));
        Vec3 position = VehicleCameraCollision.clip(mc.f_91073_, mc.f_91074_, anchor, desired);
        place(camera, position);
    }


    public static void place(Camera camera, Vec3 position) {
        if (unavailable) return;
        try {
            if (setPosition == null) {
                setPosition = ObfuscationReflectionHelper.findMethod(Camera.class, "m_90584_",
                        double.class, double.class, double.class);
            }
            setPosition.invoke(camera, position.f_82479_, position.f_82480_, position.f_82481_);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Set before logging, so a failure is reported once and later frames skip positioning.
            unavailable = true;
            LogUtils.getLogger().error("AXIOM vehicle camera could not be positioned; retaining the vanilla camera", exception);
        }
    }

    private VehicleCamera() {
    }
}
