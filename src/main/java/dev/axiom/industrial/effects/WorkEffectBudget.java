/*
 * Rate limiter for one listener's particles and sounds over sliding windows of ticks. Each call
 * first prunes expired records for the given now, then admits or refuses the request, recording it
 * only if admitted. A now smaller than the previous one resets all records.
 */
package dev.axiom.industrial.effects;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;

/** Fixed-memory admission control for work-driven presentation. */
public final class WorkEffectBudget {
  /**
   * A batch counts for 20 ticks; a sound counts for 40 ticks, must come at least SOUND_GAP ticks
   * after the previous one, and its source is blocked for SOURCE_SOUND_COOLDOWN ticks.
   */
  public static final int PARTICLES_PER_SECOND = 48;
  public static final int SOUNDS_PER_TWO_SECONDS = 2;
  public static final int SOUND_GAP = 12;
  public static final int SOURCE_SOUND_COOLDOWN = 100;
  private record Emission(long tick, int count) {}

  private final ArrayDeque<Emission> particles = new ArrayDeque<>();
  private final ArrayDeque<Long> sounds = new ArrayDeque<>();
  /**
   * Insertion order lets the oldest source be evicted first.
   */
  private final LinkedHashMap<String, Long> sources = new LinkedHashMap<>();
  private long lastTime = Long.MIN_VALUE;
  private long lastSound = Long.MIN_VALUE;
  /**
   * Sum of the counts in particles, updated on every add and prune.
   */
  private int particleCount;

  private void prune(long now) {
    // Game time went backwards: start over with an empty budget.
    if (now < lastTime) {
      particles.clear();
      sounds.clear();
      sources.clear();
      particleCount = 0;
      lastSound = Long.MIN_VALUE;
    }
    lastTime = now;
    // Example: a batch recorded at tick 100 is removed once now reaches 120.
    while (!particles.isEmpty() && particles.peekFirst().tick() <= now - 20L) {
      particleCount -= particles.removeFirst().count();
    }
    while (!sounds.isEmpty() && sounds.peekFirst() <= now - 40L) sounds.removeFirst();
    // A source whose cooldown has ended by now is forgotten.
    sources.entrySet().removeIf(entry -> entry.getValue() <= now);
  }

  public boolean particles(long now, int count) {
    prune(now);
    // All-or-none: a batch is admitted only if it fits the remaining one-second allowance.
    if (count <= 0 || count > PARTICLES_PER_SECOND
        || particleCount + count > PARTICLES_PER_SECOND) return false;
    // Example: with 40 already counted, a batch of 8 is admitted, while a batch of 9 is refused
    // whole.
    particles.addLast(new Emission(now, count));
    particleCount += count;
    return true;
  }

  public boolean sound(long now, String source) {
    prune(now);
    // lastSound at MIN_VALUE means no sound has been admitted yet, so the gap check is skipped.
    if (sounds.size() >= SOUNDS_PER_TWO_SECONDS
        || lastSound != Long.MIN_VALUE && now - lastSound < SOUND_GAP
        || sources.getOrDefault(source, Long.MIN_VALUE) > now) return false;
    sounds.addLast(now);
    lastSound = now;
    sources.put(source, now + SOURCE_SOUND_COOLDOWN);
    // Cap the number of tracked sources, dropping the oldest first.
    while (sources.size() > 64) sources.remove(sources.keySet().iterator().next());
    return true;
  }
}
