package dev.axiom.industrial.vehicle;

import dev.axiom.industrial.railway.TrainEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Rules for entities riding a vehicle or train: view limits and no attacking or block breaking. */
@Mod.EventBusSubscriber(modid = "axiom")
public final class TransportRiderRules {
  /** Largest head turn, in degrees, away from the vehicle's heading. */
  public static final float HEAD_LIMIT = 85.0F;

  /**
   * True only while the entity's vehicle is a VehicleEntity or a TrainEntity, so passengers of any
   * other entity are left alone.
   */
  public static boolean seated(Entity rider) {
    return rider.m_20202_() instanceof VehicleEntity || rider.m_20202_() instanceof TrainEntity;
  }

  /** Clamps the rider's view to the vehicle heading and aligns the body with it. */
  public static void constrain(Entity rider, float bodyYaw, float previousBodyYaw) {
    // Wrapped to [-180,180) first, so a view at 350 against a heading of 10 counts as 20 degrees
    // off, not 340.
    float relative = Mth.m_14177_(rider.m_146908_() - bodyYaw);
    float yaw = Mth.m_14036_(relative, -HEAD_LIMIT, HEAD_LIMIT);
    // Applied to both current and previous yaw so interpolation between ticks does not swing back
    // across the clamp.
    float correction = yaw - relative;
    rider.m_146922_(rider.m_146908_() + correction);
    rider.f_19859_ += correction;
    rider.m_146926_(Mth.m_14036_(rider.m_146909_(), -65.0F, 65.0F));
    rider.f_19860_ = Mth.m_14036_(rider.f_19860_, -65.0F, 65.0F);
    if (rider instanceof LivingEntity living) {
      living.f_20883_ = bodyYaw;
      living.f_20884_ = previousBodyYaw;
      // Head yaw is clamped relative to the body heading just set, using the same limit as the
      // view.
      living.f_20885_ = bodyYaw + Mth.m_14036_(Mth.m_14177_(living.f_20885_ - bodyYaw), -HEAD_LIMIT, HEAD_LIMIT);
      living.f_20886_ = previousBodyYaw + Mth.m_14036_(
          Mth.m_14177_(living.f_20886_ - previousBodyYaw), -HEAD_LIMIT, HEAD_LIMIT);
    }
  }

  /**
   * Seated riders cannot attack entities or start breaking blocks; both events are cancelled
   * outright.
   */
  @SubscribeEvent public static void attack(AttackEntityEvent event) {
    if (seated(event.getEntity())) event.setCanceled(true);
  }

  @SubscribeEvent public static void breakBlock(PlayerInteractEvent.LeftClickBlock event) {
    if (seated(event.getEntity())) event.setCanceled(true);
  }

  private TransportRiderRules() {}
}
