package dev.axiom.industrial.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Shortens third-person camera rays so the camera stays out of blocks. */
public final class VehicleCameraCollision {
  public static Vec3 clip(Level level, Entity viewer, Vec3 anchor, Vec3 desired) {
    Vec3 ray = desired.m_82546_(anchor);
    double length = ray.m_82553_();
    // A near-zero ray has no direction to scale, so the anchor is returned unchanged.
    if (length < 1.0E-6) return anchor;
    double allowed = length;
    // Eight corner probes around the ray, so a thin gap in one ray does not let the camera clip.
    for (int i = 0; i < 8; i++) {
      // Bits 0, 1 and 2 of i pick the sign on x, y and z, giving all eight corners of a 0.36 cube.
      Vec3 sample = new Vec3((i & 1) == 0 ? -0.18 : 0.18,
          (i & 2) == 0 ? -0.18 : 0.18,
          (i & 4) == 0 ? -0.18 : 0.18);
      Vec3 start = anchor.m_82549_(sample);
      BlockHitResult hit = level.m_45547_(new ClipContext(start, desired.m_82549_(sample),
          ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, viewer));
      if (hit.m_6662_() != HitResult.Type.MISS)
        allowed = Math.min(allowed, Math.max(0.0, start.m_82554_(hit.m_82450_()) - 0.2));
    }
    return anchor.m_82549_(ray.m_82490_(allowed / length));
  }

  private VehicleCameraCollision() {}
}
