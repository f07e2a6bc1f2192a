/*
 * Decides whether a machine is doing work, maps its id to an effect profile, and on server ticks
 * spawns particles near working machines for players close enough to see them. tick first runs
 * MachineEntity.tick and publishes the structure visual state on every call, then, on a one-in-ten
 * schedule for working machines, picks a profile and spawn point and calls particles. particles
 * charges each receiving player's WorkEffectBudget, kept in the shared LISTENERS map, and counts
 * what was sent. stats reads those counts back and reports zeros for players with no entry.
 */
package dev.axiom.industrial.effects;

import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.ReactorStructure;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Server-side world effects for working machines, rate-limited per player. */
public final class MachineWorkEffects {
  /**
   * Effect families returned by profile; StructureVisualNetwork writes the value into each
   * snapshot and checks it again on decode.
   */
  public enum Profile {
    REACTOR, HYDRO, GEOTHERMAL, THERMAL, METAL, FLUID, BIOLOGY, PRECISION
  }

  /**
   * Compared against PARTICLE_RADIUS squared (32 * 32 = 1024) in particles.
   */
  public static final int PARTICLE_RADIUS = 32;
  public static final int SOUND_RADIUS = 24;

  public record Stats(long particles, long sounds) {}

  /**
   * Per-player state: the admission budget plus running totals of what was admitted and sent.
   */
  private static final class Listener {
    final WorkEffectBudget budget = new WorkEffectBudget();
    long particles;
    long sounds;
  }

  /**
   * Weak keys let an entry go once its player object is no longer referenced elsewhere; the map
   * has no locking of its own.
   */
  private static final Map<ServerPlayer, Listener> LISTENERS = new WeakHashMap<>();

  private MachineWorkEffects() {}

  /**
   * Checks the machine kind in order. Reactors need every run condition and fuel left, producers a
   * positive lastEnergy, and missions a negative lastEnergy with mission status 3. All other
   * machines need processStatus 2. A true from m_58901_() returns false before any of these
   * checks.
   */
  public static boolean working(MachineEntity machine) {
    if (machine.m_58901_()) return false;
    if (machine.isReactor()) {
      return machine.reactor.running && !machine.reactor.scrammed && !machine.reactor.melted
          && machine.structureValid && machine.reactor.fuelRemaining > 0;
    }
    if (machine.isProducer()) return machine.lastEnergy > 0;
    if (machine.isMission()) return machine.lastEnergy < 0 && machine.mission.status == 3;
    return machine.processStatus == 2;
  }

  /**
   * Exact ids are matched first, then the substring groups in order, so an id containing pieces
   * from several groups takes the first match. For example, "fluid_press" contains "press" and
   * becomes METAL, not FLUID. Any id that matches nothing is PRECISION.
   */
  public static Profile profile(String id) {
    if (id.equals("reactor_controller")) return Profile.REACTOR;
    if (id.equals("hydroelectric_station")) return Profile.HYDRO;
    if (id.equals("geothermal_station")) return Profile.GEOTHERMAL;
    if (id.equals("commercial_power_station") || id.equals("steam_turbine") || any(id, "kiln",
        "oven", "furnace", "smelter", "foundry", "coal_generator", "smoker", "bakery"))
      return Profile.THERMAL;
    if (any(id, "weld", "grind", "lathe", "cutter", "cutting", "press", "forge", "mill",
        "roller", "rolling", "drill", "hobber")) return Profile.METAL;
    if (any(id, "chemical", "fluid", "ferment", "distill", "fraction", "refinery", "pump",
        "coolant", "brewer", "membrane", "leaching", "flotation")) return Profile.FLUID;
    if (any(id, "bio", "seed", "hydropon", "aquapon", "crop", "algae", "growth", "greenhouse",
        "phytotron", "agro")) return Profile.BIOLOGY;
    return Profile.PRECISION;
  }

  /**
   * Plain substring test; an empty pieces list gives false.
   */
  private static boolean any(String id, String... pieces) {
    for (String piece : pieces) if (id.contains(piece)) return true;
    return false;
  }

  /**
   * Effects need all four conditions: a server level, a working machine, (m_46467_() +
   * m_121878_()) mod 10 equal to 0, and a non-empty m_6907_(). floorMod keeps the residue within
   * 0..9 even when the sum is negative, so each position gets one slot in ten.
   */
  public static void tick(Level level, BlockPos pos, BlockState state, MachineEntity machine) {
    MachineEntity.tick(level, pos, state, machine);
    if (level instanceof ServerLevel server) StructureVisualNetwork.publish(server, machine);
    if (!(level instanceof ServerLevel server) || !working(machine)
        || Math.floorMod(level.m_46467_() + pos.m_121878_(), 10) != 0 || server.m_6907_().isEmpty()) {
      return;
    }
    Profile profile = profile(machine.machineId());
    Direction front = state.m_61143_(MachineBlock.FACING);
    Vec3 face = Vec3.m_82512_(pos).m_82520_(front.m_122429_() * 0.56, 0.35, front.m_122431_() * 0.56);
    switch (profile) {
      case HYDRO -> {
        // Hydro and reactor points come from local, which places offsets relative to the
        // controller's FACING through ReactorStructure.at.
        Vec3 spill = local(machine, 8, 1, 0);
        particles(server, machine, ParticleTypes.f_123769_, spill.m_82520_(0, 0.55, 0), 3, 0.65, 0.10, 0.45, 0.07);
        particles(server, machine, ParticleTypes.f_123804_, spill.m_82520_(0, 0.50, 0), 2, 0.55, 0.10, 0.35, 0.02);
      }
      case REACTOR -> {
        particles(server, machine, ParticleTypes.f_175827_, local(machine, 0, 4, 2), 3, 0.65, 0.60, 0.20, 0.015);
        particles(server, machine, ParticleTypes.f_175827_, local(machine, 0, 4, 20), 2, 0.60, 0.50, 0.20, 0.012);
      }
      case THERMAL, METAL, FLUID, BIOLOGY, PRECISION -> {
        // Occasional smoke at the front face.
        if (level.f_46441_.m_188503_(3) == 0) {
          particles(server, machine, ParticleTypes.f_175827_, face, 1, 0.025, 0.025, 0.025, 0.002);
        }
      }
      case GEOTHERMAL -> { /* No particles. */ }
    }
  }

  private static Vec3 local(MachineEntity machine, int x, int y, int z) {
    return Vec3.m_82512_(ReactorStructure.at(machine.m_58899_(),
        machine.m_58900_().m_61143_(MachineBlock.FACING), x, y, z));
  }

  private static Listener listener(ServerPlayer player) {
    return LISTENERS.computeIfAbsent(player, k -> new Listener());
  }

  /**
   * Skips the whole batch when m_46805_ rejects the point's block. The player's budget is charged
   * before the send, so a batch that is admitted but not delivered still uses allowance. The
   * player's particle total grows only when m_8624_ returns true.
   */
  private static void particles(ServerLevel level, MachineEntity machine, ParticleOptions particle,
      Vec3 point, int count, double dx, double dy, double dz, double speed) {
    if (!level.m_46805_(BlockPos.m_274446_(point))) return;
    for (ServerPlayer player : level.m_6907_()) {
      if (player.m_20238_(point) > PARTICLE_RADIUS * PARTICLE_RADIUS) continue;
      Listener listener = listener(player);
      if (!listener.budget.particles(level.m_46467_(), count)) continue;
      if (level.m_8624_(player, particle, false, point.f_82479_, point.f_82480_, point.f_82481_, count,
          dx, dy, dz, speed)) listener.particles += count;
    }
  }

  /**
   * Uses get rather than listener, so querying a player who never received effects creates no
   * entry.
   */
  public static Stats stats(ServerPlayer player) {
    Listener listener = LISTENERS.get(player);
    return listener == null ? new Stats(0L, 0L) : new Stats(listener.particles, listener.sounds);
  }
}
