package dev.axiom.industrial.vehicle;

import net.minecraft.world.phys.Vec3;

/** Vehicle-specific mount kinematics shared by the renderer and the weapon systems. */
public final class VehicleArmament {
  /** A gun mount: pivot point, barrel length and barrel radius. */
  public record Mount(Vec3 pivot, double length, double barrelRadius) {}

  /** Mount geometry per vehicle kind, in model units before the vehicle's visual scale is applied. */
  public static Mount mount(VehicleKind kind) {
    // Tracked kinds are checked before boats, so a kind reporting both takes the tracked mount.
    if (kind.tracked()) return new Mount(new Vec3(0.0, 1.82, -0.30), 3.04, 0.11);
    if (kind.boat()) return new Mount(new Vec3(0.0, 1.32, 1.26), 1.19, 0.065);
    return new Mount(new Vec3(-0.71, 1.0, 1.1), 0.775, 0.035);
  }

  /** Rotates a barrel-space point by aim pitch, then aim yaw, around the mount pivot, scaled to the vehicle. */
  public static Vec3 local(VehicleEntity v, Vec3 barrelPoint) {
    double p = Math.toRadians(v.aimPitch());
    // Yaw is negated so positive aim yaw turns the barrel the same way as the vehicle's own yaw
    // convention.
    double a = Math.toRadians(-v.aimYaw());
    // Pitch turns the point in the y-z plane first; yaw then turns x and the pitched z around the
    // vertical axis.
    double y = barrelPoint.f_82480_ * Math.cos(p) - barrelPoint.f_82481_ * Math.sin(p);
    double z = barrelPoint.f_82480_ * Math.sin(p) + barrelPoint.f_82481_ * Math.cos(p);
    // The pivot offset is added before scaling, so pivot and barrel both scale by modelScale
    // together.
    return mount(v.kind()).pivot().m_82520_(
        barrelPoint.f_82479_ * Math.cos(a) + z * Math.sin(a), y,
        -barrelPoint.f_82479_ * Math.sin(a) + z * Math.cos(a)).m_82490_(v.kind().modelScale());
  }

  /** Gun pose at the current tick, without partial-tick interpolation. */
  public static GunPose pose(VehicleEntity v) {
    Mount mount = mount(v.kind());
    Vec3 breech = VehicleGeometry.modelPoint(v, local(v, Vec3.f_82478_));
    // The muzzle lies mount.length() along barrel z; for a tracked kind that is 3.04 model units
    // before scaling.
    Vec3 muzzle = VehicleGeometry.modelPoint(v, local(v, new Vec3(0.0, 0.0, mount.length())));
    // The sight sits 0.24 above the barrel axis and 0.08 past the muzzle.
    Vec3 sight = VehicleGeometry.modelPoint(v, local(v, new Vec3(0.0, 0.24, mount.length() + 0.08)));
    // Direction is normalised from breech to muzzle, so it needs a nonzero barrel length to be
    // defined.
    return new GunPose(breech, muzzle, muzzle.m_82546_(breech).m_82541_(), sight);
  }

  /** The same pose sampled at a render partial tick. */
  public static GunPose renderPose(VehicleEntity v, float partial) {
    Mount mount = mount(v.kind());
    // Same three points as pose, but placed through the partial-tick variant of modelPoint for
    // smooth rendering.
    Vec3 breech = VehicleGeometry.modelPoint(v, local(v, Vec3.f_82478_), partial);
    Vec3 muzzle = VehicleGeometry.modelPoint(v, local(v, new Vec3(0.0, 0.0, mount.length())), partial);
    Vec3 sight = VehicleGeometry.modelPoint(v, local(v, new Vec3(0.0, 0.24, mount.length() + 0.08)), partial);
    return new GunPose(breech, muzzle, muzzle.m_82546_(breech).m_82541_(), sight);
  }

  /** Breech, muzzle and sight positions plus the unit barrel direction. */
  public record GunPose(Vec3 breech, Vec3 muzzle, Vec3 direction, Vec3 sight) {}
  private VehicleArmament() {}
}
