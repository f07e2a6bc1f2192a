/*
 * Immutable snapshot of a machine's structure presentation, created from a MachineEntity by
 * snapshot and carried by StructureVisualNetwork. The compact constructor normalizes every
 * instance, including those built by decode, stopped and dismantled. world maps layout coordinates
 * to world space, and bounds and distanceToSqr use it to measure a point's distance from the whole
 * plant.
 */
package dev.axiom.industrial.effects;

import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.PlantLayouts;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Immutable server-issued authority for real multiblock presentation. */
public record StructureVisualState(ResourceLocation dimension, BlockPos pos, String machineId,
    Direction facing, MachineWorkEffects.Profile profile, boolean active, float intensity,
    long serverTick, boolean assembled, double motionTurns, int progress, int targetTicks) {
  public StructureVisualState {
    pos = pos.m_7949_();
    // Normalize values: a stopped machine carries no intensity, non-finite or negative motion
    // becomes zero, and progress is clamped to the target.
    intensity = active && Float.isFinite(intensity) ? Math.max(0.0f, Math.min(1.0f, intensity)) : 0.0f;
    motionTurns = Double.isFinite(motionTurns) && motionTurns >= 0.0 ? motionTurns : 0.0;
    targetTicks = Math.max(0, targetTicks);
    // targetTicks is clamped first: progress 150 with target 100 stores 100, and a negative target
    // makes both zero.
    progress = Math.max(0, Math.min(progress, targetTicks));
  }
  /**
   * Short form for a plain snapshot: not assembled, no motion and no progress.
   */
  public StructureVisualState(ResourceLocation dimension, BlockPos pos, String machineId,
      Direction facing, MachineWorkEffects.Profile profile, boolean active, float intensity,
      long serverTick) {
    this(dimension, pos, machineId, facing, profile, active, intensity, serverTick, false, 0.0, 0, 0);
  }

  public static StructureVisualState snapshot(MachineEntity machine) {
    boolean assembled = AssemblyPresentation.assembled(machine);
    boolean active = AssemblyPresentation.paidWork(machine);
    // Plants with a layout are shown as active only while assembled.
    if (PlantLayouts.get(machine.machineId()) != null && !assembled) active = false;
    float intensity = active ? 1.0f : 0.0f;
    if (active && machine.isReactor()) {
      // Temperature divided by 900, kept within 0.3..1.0; for example, 450 gives 0.5, 100 gives
      // 0.3 and 1200 gives 1.0.
      intensity = (float) Math.max(0.3, Math.min(1.0, machine.reactor.temperature / 900.0));
    }
    return new StructureVisualState(machine.m_58904_().m_46472_().m_135782_(), machine.m_58899_(),
        machine.machineId(), machine.m_58900_().m_61143_(MachineBlock.FACING),
        MachineWorkEffects.profile(machine.machineId()), active, intensity,
        machine.m_58904_().m_46467_(), assembled, AssemblyPresentation.motionTurns(machine),
        machine.progress, machine.targetTicks);
  }

  /**
   * Clears activity and intensity but keeps assembly and progress.
   */
  public StructureVisualState stopped() {
    return new StructureVisualState(dimension, pos, machineId, facing, profile, false, 0.0f, serverTick,
        assembled, motionTurns, progress, targetTicks);
  }

  /**
   * Also clears assembled; removed sends this form so clients drop the structure.
   */
  public StructureVisualState dismantled() {
    return new StructureVisualState(dimension, pos, machineId, facing, profile, false, 0.0f, serverTick,
        false, motionTurns, progress, targetTicks);
  }

  /** Converts layout coordinates (right, up, inward from the facing) around the controller block center to world space. */
  public static Vec3 world(StructureVisualState state, double right, double y, double forward) {
    Direction backward = state.facing.m_122424_();
    Direction rightward = backward.m_122427_();
    return new Vec3(state.pos.m_123341_() + 0.5 + rightward.m_122429_() * right + backward.m_122429_() * forward,
        state.pos.m_123342_() + y,
        state.pos.m_123343_() + 0.5 + rightward.m_122431_() * right + backward.m_122431_() * forward);
  }

  public AABB bounds() {
    PlantLayouts.Plant plant = PlantLayouts.get(machineId);
    // Without a layout, the box surrounds only the controller block.
    if (plant == null) return new AABB(pos).m_82400_(1.0);
    int[] raw = plant.bounds();
    // The first three and last three layout values are used as opposite corners. They are widened
    // by half a block horizontally, and the upper corner is raised by one block.
    Vec3 a = world(this, raw[0] - 0.5, raw[1], raw[2] - 0.5);
    Vec3 b = world(this, raw[3] + 0.5, raw[4] + 1, raw[5] + 0.5);
    // Rotating by facing can swap which corner is smaller, so each axis takes min and max.
    return new AABB(Math.min(a.f_82479_, b.f_82479_), Math.min(a.f_82480_, b.f_82480_),
        Math.min(a.f_82481_, b.f_82481_), Math.max(a.f_82479_, b.f_82479_),
        Math.max(a.f_82480_, b.f_82480_), Math.max(a.f_82481_, b.f_82481_));
  }

  public double distanceToSqr(Vec3 point) {
    AABB bounds = bounds();
    // On each axis the gap is how far the point lies past the nearer face, or 0 inside. Example:
    // for a box from 0 to 10 and x = 13 the gap is 3, and for x = -2 it is 2.
    double dx = Math.max(bounds.f_82288_ - point.f_82479_, Math.max(0, point.f_82479_ - bounds.f_82291_));
    double dy = Math.max(bounds.f_82289_ - point.f_82480_, Math.max(0, point.f_82480_ - bounds.f_82292_));
    double dz = Math.max(bounds.f_82290_ - point.f_82481_, Math.max(0, point.f_82481_ - bounds.f_82293_));
    return dx * dx + dy * dy + dz * dz;
  }
}
