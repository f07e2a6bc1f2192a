/*
 * Game tests for the work-effect limiter and for deciding whether a machine counts as working. One
 * test drives WorkEffectBudget directly over 400 ticks of 400 machines, mirroring each granted
 * sound and particle into rolling-window queues to check window caps and same-source cooldown. The
 * other sets MachineEntity fields by hand, or ticks a generator, and checks
 * MachineWorkEffects.working and the profile lookup.
 */
package dev.axiom.industrial.testing;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.effects.MachineWorkEffects;
import dev.axiom.industrial.effects.WorkEffectBudget;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class MachineEffectsGameTests {
  @GameTest(m_177046_ = "test_empty")
  public static void denseFactoryRespectsRollingPerListenerBudgetsAndSourceCooldown(GameTestHelper h) {
    WorkEffectBudget budget = new WorkEffectBudget();
    ArrayDeque<Integer> sounds = new ArrayDeque<>();
    ArrayDeque<Integer> particles = new ArrayDeque<>();
    int totalSounds = 0;
    int totalParticles = 0;
    // Entries at or before tick minus 40 (sounds) or minus 20 (particles) are evicted first, so
    // each queue holds what was granted in the current window; at tick 45, sounds from ticks 6 to
    // 45 remain.
    for (int tick = 0; tick < 400; tick++) {
      while (!sounds.isEmpty() && sounds.peekFirst() <= tick - 40) sounds.removeFirst();
      while (!particles.isEmpty() && particles.peekFirst() <= tick - 20) particles.removeFirst();
      for (int machine = 0; machine < 400; machine++) {
        // Each machine has its own key, so the two-per-window cap must come from the budget as a
        // whole, not from per-source cooldown.
        if (budget.sound(tick, "machine:" + machine)) {
          sounds.addLast(tick);
          totalSounds++;
        }
        // A granted burst of 2 adds two entries, so the queue counts particles rather than calls.
        if (budget.particles(tick, 2)) {
          particles.addLast(tick);
          particles.addLast(tick);
          totalParticles += 2;
        }
      }
      h.m_246336_(sounds.size() <= 2, "A rolling 40-tick window exceeded two sounds in a 400-machine factory");
      h.m_246336_(particles.size() <= 48, "A rolling 20-tick window exceeded 48 particles");
    }
    // The caps allow at most 20 sounds (ten 40-tick spans of two) and 960 particles (twenty
    // 20-tick spans of 48), so these floors reject a limiter that refuses everything.
    h.m_246336_(totalSounds > 10 && totalParticles > 500,
        "Limiter disabled all atmosphere instead of maintaining its budget");

    WorkEffectBudget source = new WorkEffectBudget();
    WorkEffectBudget otherListener = new WorkEffectBudget();
    // Same key on one budget is granted at 0, refused at 50 and granted at 100, so the cooldown is
    // over 50 and at most 100 ticks.
    h.m_246336_(source.sound(0L, "reactor") && !source.sound(50L, "reactor") && source.sound(100L, "reactor"),
        "Same-source cooldown failed");
    h.m_246336_(otherListener.sound(50L, "reactor"),
        "One listener incorrectly consumed another listener's budget");
    // Bursts of 0 and of 49, one over the 48 cap, must both be refused.
    h.m_246336_(!otherListener.particles(50L, 0) && !otherListener.particles(50L, 49),
        "Invalid particle bursts bypassed the limit");
    h.m_177412_();
  }

  @GameTest(m_177046_ = "test_empty")
  public static void effectsUseFreshWorkAndStopForFullIdlePausedOrRemovedMachines(GameTestHelper h) {
    BlockPos pos = h.m_177449_(new BlockPos(3, 2, 3));
    h.m_177100_().m_46597_(pos, Axiom.BLOCK_MAP.get("coal_generator").get().m_49966_());
    MachineEntity generator = (MachineEntity) h.m_177100_().m_7702_(pos);
    // 8112 stored plus the 80 generated by one tick gives 8192, which the second assertion's
    // message treats as full.
    generator.energy = 8112;
    generator.burn = 20;
    MachineEntity.tick(h.m_177100_(), pos, generator.m_58900_(), generator);
    h.m_246336_(generator.lastEnergy == 80 && MachineWorkEffects.working(generator),
        "Actual generation did not enable effects");
    // Fuel remains on the second tick yet working must be false, so effects follow generation in
    // that tick rather than burn time.
    MachineEntity.tick(h.m_177100_(), pos, generator.m_58900_(), generator);
    h.m_246336_(generator.burn > 0 && !MachineWorkEffects.working(generator),
        "A full generator kept emitting because stored fuel remained");
    generator.m_7651_();
    h.m_246336_(!MachineWorkEffects.working(generator), "Removed machine remained an effect source");

    MachineEntity crusher = new MachineEntity(pos, Axiom.BLOCK_MAP.get("crusher").get().m_49966_());
    // Progress and burn are set, but working must follow processStatus alone: 1 is refused, 2
    // accepted.
    crusher.progress = 100;
    crusher.burn = 100;
    crusher.processStatus = 1;
    h.m_246336_(!MachineWorkEffects.working(crusher),
        "Stored progress/burn was mistaken for current processing");
    crusher.processStatus = 2;
    h.m_246336_(MachineWorkEffects.working(crusher), "Active process was rejected");

    MachineEntity mission = new MachineEntity(pos, Axiom.BLOCK_MAP.get("mission_control").get().m_49966_());
    mission.mission.active = true;
    mission.mission.status = 4;
    h.m_246336_(!MachineWorkEffects.working(mission), "Unpowered expedition emitted idle effects");

    MachineEntity reactor = new MachineEntity(pos, Axiom.BLOCK_MAP.get("reactor_controller").get().m_49966_());
    // A running, fuelled reactor with a valid structure counts as working until scrammed is set.
    reactor.reactor.running = true;
    reactor.reactor.fuelRemaining = 100;
    reactor.structureValid = true;
    h.m_246336_(MachineWorkEffects.working(reactor), "Operating reactor has no blue/steam effects");
    reactor.reactor.scrammed = true;
    h.m_246336_(!MachineWorkEffects.working(reactor), "SCRAM did not silence reactor effects");

    h.m_246336_(MachineWorkEffects.profile("hydroelectric_station") != MachineWorkEffects.profile("geothermal_station")
        && MachineWorkEffects.profile("plate_press") == MachineWorkEffects.Profile.METAL,
        "Technology families share an incorrect effect profile");
    h.m_177412_();
  }
}
