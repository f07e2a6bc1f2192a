/*
 * Models each vehicle as a few boxes turned only about the vertical axis, built from its kind's
 * footprint and placed at its position and yaw. Block shapes, the world border, nearby entities
 * and other vehicles' boxes in a query region become obstacles. Overlap uses a separating-axis
 * test, and motion is clipped by sweeping the boxes axis by axis against obstacles gathered once
 * per call. Everything is static and stateless, and each call rebuilds the parts from the vehicle.
 */
package dev.axiom.industrial.vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.entity.PartEntity;

/** Continuous, yaw-aware vehicle collision built from rotated prisms. */
public final class VehicleCollisionGeometry {
  /**
   * Overlaps thinner than this count as separated, so surfaces that only touch do not collide; it
   * also pads query boxes.
   */
  private static final double EPS = 1.0E-7;

  /** A box rotated about the vertical axis by its yaw. */
  public record Prism(Vec3 center, double halfWidth, double halfHeight, double halfLength, double yaw) {
    public Prism move(Vec3 by) { return new Prism(center.m_82549_(by), halfWidth, halfHeight, halfLength, yaw); }

    /**
     * Projects the half-extents onto world X and Z; at yaw 0 that gives x = halfWidth and z =
     * halfLength, and at 90 degrees the two swap.
     */
    public AABB bounds() {
      double c = Math.abs(Math.cos(yaw)), s = Math.abs(Math.sin(yaw));
      double x = c * halfWidth + s * halfLength, z = s * halfWidth + c * halfLength;
      return new AABB(center.f_82479_ - x, center.f_82480_ - halfHeight, center.f_82481_ - z,
          center.f_82479_ + x, center.f_82480_ + halfHeight, center.f_82481_ + z);
    }

    /**
     * Half the prism's extent along the axis: each half-size times the absolute cosine between the
     * axis and that local axis, with width along (cos, 0, sin) and length along (-sin, 0, cos).
     */
    private double radius(double ax, double ay, double az) {
      double c = Math.cos(yaw), s = Math.sin(yaw);
      return Math.abs(ax * c + az * s) * halfWidth
          + Math.abs(ay) * halfHeight
          + Math.abs(-ax * s + az * c) * halfLength;
    }

    /**
     * An axis-aligned box becomes a yaw-zero prism, so the same test covers both.
     */
    public boolean intersects(AABB other) { return intersects(fromBox(other)); }

    /**
     * Every edge is vertical or along a horizontal face normal, so each edge cross product is
     * already in the five axes and the face normals suffice.
     */
    public boolean intersects(Prism other) {
      Vec3 d = other.center.m_82546_(center);
      for (Vec3 axis : axes(this, other)) {
        // One axis where the centre gap reaches the summed radii, less EPS, proves the two are
        // apart.
        if (Math.abs(d.m_82526_(axis)) >= this.radius(axis.f_82479_, axis.f_82480_, axis.f_82481_)
            + other.radius(axis.f_82479_, axis.f_82480_, axis.f_82481_) - EPS) return false;
      }
      return true;
    }

    /** First intersection in [0,1] when this prism moves by motion toward a stationary obstacle. */
    public double sweepFraction(Prism obstacle, Vec3 motion) {
      // Slab method: each axis allows a time window of overlap, and contact needs the latest entry
      // to come before the earliest exit.
      double enter = Double.NEGATIVE_INFINITY, exit = Double.POSITIVE_INFINITY;
      // Here d runs from the obstacle to the moving prism, the opposite of intersects.
      Vec3 d = this.center.m_82546_(obstacle.center);
      for (Vec3 axis : axes(this, obstacle)) {
        double distance = d.m_82526_(axis), speed = motion.m_82526_(axis);
        double radius = this.radius(axis.f_82479_, axis.f_82480_, axis.f_82481_)
            + obstacle.radius(axis.f_82479_, axis.f_82480_, axis.f_82481_);
        // With no motion along an axis, the prisms either stay apart on it, so the whole move is
        // clear, or the axis sets no limit.
        if (Math.abs(speed) < 1.0E-12) {
          if (Math.abs(distance) >= radius - EPS) return 1.0;
          continue;
        }
        // Solves |distance + speed*t| = radius; with distance 3, radius 2 and speed -2, a = 2.5
        // and b = 0.5, so contact starts at half the move.
        double a = (-radius - distance) / speed, b = (radius - distance) / speed;
        enter = Math.max(enter, Math.min(a, b));
        exit = Math.min(exit, Math.max(a, b));
        if (enter >= exit - 1.0E-12) return 1.0;
      }
      // Overlap already at the start (enter below -EPS) returns 1.0, so a prism embedded in an
      // obstacle can move out freely; contact only in the past or after the move also returns 1.0.
      if (enter < -EPS || exit <= EPS || enter >= 1.0) return 1.0;
      return Math.max(0.0, enter);
    }
  }

  /**
   * Both prisms' horizontal face normals plus the vertical axis, all unit length.
   */
  private static List<Vec3> axes(Prism a, Prism b) {
    return List.of(new Vec3(Math.cos(a.yaw), 0.0, Math.sin(a.yaw)),
        new Vec3(-Math.sin(a.yaw), 0.0, Math.cos(a.yaw)),
        new Vec3(Math.cos(b.yaw), 0.0, Math.sin(b.yaw)),
        new Vec3(-Math.sin(b.yaw), 0.0, Math.cos(b.yaw)),
        new Vec3(0.0, 1.0, 0.0));
  }

  public static Prism fromBox(AABB box) {
    return new Prism(box.m_82399_(), box.m_82362_() / 2.0, box.m_82376_() / 2.0, box.m_82385_() / 2.0, 0.0);
  }

  /**
   * Offsets are model units: (x, z) is turned by the vehicle yaw and y marks the box base, lifted
   * by half the height to get the centre, then everything is multiplied by modelScale. At yaw 90
   * degrees, z = 1 maps to -scale on world X.
   */
  private static Prism local(VehicleEntity v, double x, double y, double z,
      double width, double height, double length) {
    double yaw = Math.toRadians(v.m_146908_());
    double c = Math.cos(yaw), s = Math.sin(yaw);
    double scale = v.kind().modelScale();
    return new Prism(v.m_20182_().m_82520_(
        (x * c - z * s) * scale,
        (y + height / 2.0) * scale,
        (x * s + z * c) * scale),
        width * scale / 2.0, height * scale / 2.0, length * scale / 2.0, yaw);
  }

  public static List<Prism> parts(VehicleEntity vehicle) {
    // Shapes come from the base kind, giving two prisms for ground and water kinds and four for
    // aircraft, never an empty list.
    VehicleKind kind = vehicle.kind().base();
    VehicleGeometry.Footprint size = VehicleGeometry.footprint(kind);
    double width = size.width(), length = size.length();
    ArrayList<Prism> out = new ArrayList<>();
    if (!kind.aircraft()) {
      double h = kind.boat() ? 0.92 : kind.tracked() ? 1.42 : 1.15;
      out.add(local(vehicle, 0.0, 0.0, 0.0, width, h, length));
      double cabinZ = kind.tracked() ? -0.3 : kind.seat().forward();
      double cabinW = kind.boat() ? width * 0.66 : kind.tracked() ? 1.35 : width * 0.9;
      out.add(local(vehicle, 0.0, h, cabinZ, cabinW,
          Math.max(0.2, vehicle.kind().height / vehicle.kind().modelScale() - h), 1.55));
    } else {
      double y = kind.largePlane() ? 1.5 : 1.1;
      double offset = VehicleGeometry.modelBottom(kind);
      out.add(local(vehicle, 0.0, 0.0, 0.0, Math.min(1.28, width), 0.48, 3.6));
      out.add(local(vehicle, 0.0, y - (kind.largePlane() ? 0.58 : 0.38) - offset,
          0.0, width, kind.largePlane() ? 1.26 : 1.05, length));
      double bottom = y + (kind.largePlane() ? 0.40 : 0.27) - offset;
      out.add(local(vehicle, 0.0, bottom, kind.seat().forward() - 0.23, width * 0.9, Math.max(0.2, kind.height - bottom),
          kind.largePlane() ? 2.15 : 1.9));
      // This span expression matches the one in maximumQueryRadius, and the two must change
      // together.
      out.add(local(vehicle, 0.0, y - 0.065 - offset, -0.15, (kind.largePlane() ? 10.2 : 7.5) * 0.58, 0.13, 1.75));
    }
    return List.copyOf(out);
  }

  public static List<Prism> shifted(List<Prism> parts, Vec3 shift) {
    // A zero shift returns the same list unchanged.
    return shift.m_82556_() == 0.0 ? parts : parts.stream().map(p -> p.move(shift)).toList();
  }

  /**
   * Expects a non-empty list, since get(0) throws on an empty one.
   */
  private static AABB bounds(List<Prism> parts) {
    AABB b = parts.get(0).bounds();
    for (int i = 1; i < parts.size(); i++) b = b.m_82367_(parts.get(i).bounds());
    return b;
  }

  public static AABB queryBounds(VehicleEntity vehicle) { return bounds(parts(vehicle)); }

  private static List<Prism> obstacles(VehicleEntity vehicle, AABB query) {
    Level level = vehicle.m_9236_();
    ArrayList<Prism> result = new ArrayList<>();
    for (VoxelShape shape : level.m_186434_(vehicle, query))
      for (AABB box : shape.m_83299_()) result.add(fromBox(box));
    // Border pieces are cut to the query box, so only the part inside it becomes an obstacle.
    if (level.m_6857_().m_187566_(vehicle, query)) for (AABB box : level.m_6857_().m_61946_().m_83299_())
      if (box.m_82381_(query))
        result.add(fromBox(new AABB(Math.max(box.f_82288_, query.f_82288_), Math.max(box.f_82289_, query.f_82289_),
            Math.max(box.f_82290_, query.f_82290_), Math.min(box.f_82291_, query.f_82291_),
            Math.min(box.f_82292_, query.f_82292_), Math.min(box.f_82293_, query.f_82293_))));
    // Identity set so a multipart entity, reached through several parts, adds its obstacles once.
    Set<Entity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    for (Entity entity : level.m_6249_(vehicle, query,
        e -> !e.m_5833_())) {
      Entity owner = entity instanceof PartEntity<?> part ? part.getParent() : entity;
      // Skips the vehicle itself and its own parts, repeats, and owners for which m_7337_ on the
      // vehicle is false.
      if (owner == vehicle || !seen.add(owner) || !vehicle.m_7337_(owner)) continue;
      if (owner instanceof VehicleEntity other) result.addAll(parts(other));
      else result.add(fromBox(owner.m_20191_()));
    }
    // Vehicles whose parts reach into the query from outside it are found with a query widened by the
    // largest vehicle reach.
    for (VehicleEntity other : level.m_45976_(VehicleEntity.class, query.m_82400_(maximumQueryRadius())))
      if (other != vehicle && seen.add(other) && vehicle.m_7337_(other)) result.addAll(parts(other));
    return result;
  }

  /** Largest horizontal reach of any vehicle kind, used to widen vehicle queries. */
  private static double maximumQueryRadius() {
    double r = 0.0;
    for (VehicleKind kind : VehicleKind.values()) {
      VehicleGeometry.Footprint f = VehicleGeometry.footprint(kind);
      r = Math.max(r, Math.hypot(f.width(), f.length()));
      if (kind.aircraft()) r = Math.max(r, (kind.largePlane() ? 10.2 : 7.5) * 0.58 * kind.modelScale());
    }
    return r;
  }

  public static boolean clear(VehicleEntity vehicle) {
    List<Prism> parts = parts(vehicle);
    List<Prism> obstacles = obstacles(vehicle, bounds(parts).m_82400_(EPS));
    // Any part overlapping any obstacle means the current placement is blocked.
    for (Prism part : parts)
      for (Prism obstacle : obstacles)
        if (part.intersects(obstacle)) return false;
    return true;
  }

  /** Clips one movement axis and returns its safe magnitude with motion's sign. */
  private static double clipAxis(List<Prism> parts, List<Prism> obstacles, Vec3 direction, double amount) {
    // Near-zero motion returns exactly zero, so no sweep runs.
    if (Math.abs(amount) < 1.0E-12) return 0.0;
    double fraction = 1.0;
    Vec3 move = direction.m_82490_(amount);
    for (Prism part : parts)
      for (Prism obstacle : obstacles)
        fraction = Math.min(fraction, part.sweepFraction(obstacle, move));
    // Fraction lies in [0, 1], so the result keeps motion's sign and never exceeds it.
    return amount * fraction;
  }

  /** Clips motion vertically first, then along the larger horizontal axis, then along the other. */
  public static Vec3 clip(VehicleEntity vehicle, List<Prism> parts, Vec3 motion) {
    // Obstacles are gathered once over the box stretched by the full motion, so the three axis
    // sweeps share them.
    List<Prism> obstacles = obstacles(vehicle, bounds(parts).m_82369_(motion).m_82400_(EPS));
    double y = clipAxis(parts, obstacles, new Vec3(0.0, 1.0, 0.0), motion.f_82480_);
    // Horizontal sweeps start from the clipped height, not the original one.
    parts = shifted(parts, new Vec3(0.0, y, 0.0));
    double x, z;
    // Equal magnitudes take the else branch, so X goes first.
    if (Math.abs(motion.f_82479_) < Math.abs(motion.f_82481_)) {
      z = clipAxis(parts, obstacles, new Vec3(0.0, 0.0, 1.0), motion.f_82481_);
      x = clipAxis(shifted(parts, new Vec3(0.0, 0.0, z)), obstacles, new Vec3(1.0, 0.0, 0.0), motion.f_82479_);
    } else {
      x = clipAxis(parts, obstacles, new Vec3(1.0, 0.0, 0.0), motion.f_82479_);
      z = clipAxis(shifted(parts, new Vec3(x, 0.0, 0.0)), obstacles, new Vec3(0.0, 0.0, 1.0), motion.f_82481_);
    }
    return new Vec3(x, y, z);
  }

  /** Conservative horizontal distance from the vehicle origin to the farthest part corner. */
  public static double rotationRadius(VehicleEntity vehicle) {
    double result = 0.0;
    for (Prism part : parts(vehicle))
      result = Math.max(result, part.center.m_82546_(vehicle.m_20182_()).m_165924_()
          + Math.hypot(part.halfWidth, part.halfLength));
    return result;
  }

  private VehicleCollisionGeometry() {}
}
