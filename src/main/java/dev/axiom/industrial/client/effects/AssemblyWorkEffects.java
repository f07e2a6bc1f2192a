/*
 * Spawns small work particles at the moving parts of displayed assembled machines near the camera.
 * Each client tick, it takes the three nearest structures within 32 blocks that
 * AssembledStructureRenderer is displaying and AssembledMachineModels supports. It asks the model
 * for an effect point and kind at the renderer's current animation phase, so the particles follow
 * the animated part. A short burst is emitted there on a staggered schedule. The counters reset
 * when the level changes, and stats records the effect anchors for readers.
 */
package dev.axiom.industrial.client.effects;

import dev.axiom.industrial.effects.EffectsClientConfig;
import dev.axiom.industrial.effects.StructureVisualState;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Camera-local, role-aware work sparks, smoke, and processed debris. */
@Mod.EventBusSubscriber(modid = "axiom", value = Dist.CLIENT)
public final class AssemblyWorkEffects {
    /**
     * At most this many structures are considered per tick, nearest first.
     */
    public static final int MAX_SOURCES = 3;
    /**
     * Cap on particles across all sources in one tick.
     */
    public static final int MAX_PARTICLES_PER_TICK = 6;
    public static final int RADIUS = 32;
    private static ClientLevel owner;
    private static long emitted;

    /**
     * anchors holds the world effect point of every source that was in range this tick, whether or
     * not it emitted.
     */
    public record Stats(long emitted, int lastTickParticles,
            Map<BlockPos, Vec3> anchors) {}

    private static Stats stats = new Stats(0, 0, Map.of());

    public static Stats stats() { return stats; }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Any change of level, including to null, resets the running total.
        if (owner != mc.f_91073_) {
            owner = mc.f_91073_; emitted = 0;
            stats = new Stats(0, 0, Map.of());
        }
        if (owner == null || mc.f_91074_ == null || mc.m_91104_() || !EffectsClientConfig.ANIMATIONS.get()
                || mc.f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL) {
            // While suspended, no anchors are reported.
            stats = new Stats(emitted, 0, Map.of()); return;
        }
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        List<StructureVisualState> sources = StructureVisualCache.entries().stream()
                .filter(s -> AssembledStructureRenderer.displaying(s.pos())
                        && AssembledMachineModels.supports(s.machineId()))
                .filter(s -> s.distanceToSqr(camera) < RADIUS * RADIUS)
                .sorted(Comparator.comparingDouble(s -> s.distanceToSqr(camera)))
                .limit(MAX_SOURCES).toList();
        Map<BlockPos, Vec3> anchors = new LinkedHashMap<>();
        // Shared by all sources: three sources firing on the same tick get two particles each
        // before the cap of 6 is reached.
        int count = 0;
        for (StructureVisualState state : sources) {
            // The renderer's phase is preferred so particles match what is drawn; the cached
            // motionTurns is the fallback when the renderer has no entry.
            double phase = AssembledStructureRenderer.stats().phases().getOrDefault(
                    state.pos(), state.motionTurns());
            AssembledMachineModels.WorkEffect source = AssembledMachineModels.workEffect(
                    state.machineId(), phase);
            // A null result means the model has no effect at this phase.
            if (source == null) continue;
            Vec3 local = source.local();
            Vec3 point = StructureVisualState.world(state, local.f_82479_, local.f_82480_, local.f_82481_);
            // The effect point is checked on its own, since the structure origin can be in range
            // while the point is not.
            if (point.m_82557_(camera) >= RADIUS * RADIUS || !StructureVisualCache.loaded(BlockPos.m_274446_(point)))
                continue;
            anchors.put(state.pos(), point);
            // Bursts come every 6 ticks, or every 12 under reduced particles.
            int interval = mc.f_91066_.m_231929_().m_231551_() == ParticleStatus.DECREASED ? 12 : 6;
            // This staggers sources by packed position, in the same way as the steam vents.
            if (Math.floorMod(owner.m_46467_() + state.pos().m_121878_(), interval) != 0) continue;
            // Any kind other than "spark" or "smoke" falls through to block-break debris using the
            // default state of that block.
            ParticleOptions option = switch (source.kind()) {
                case "spark" -> ParticleTypes.f_175830_;
                case "smoke" -> ParticleTypes.f_123762_;
                default -> new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50075_.m_49966_());
            };
            for (int n = 0; n < 2 && count < MAX_PARTICLES_PER_TICK; n++) {
                // The horizontal drift is uniform within ±0.0175, and the upward speed is fixed.
                double dx = (owner.f_46441_.m_188500_() - 0.5) * 0.035;
                double dz = (owner.f_46441_.m_188500_() - 0.5) * 0.035;
                Particle puff = mc.f_91061_.m_107370_(option, point.f_82479_, point.f_82480_, point.f_82481_,
                        dx, 0.012, dz);
                if (puff != null) {
                    // Smoke is drawn larger and lasts longer (30 ticks) than sparks or debris (12
                    // ticks).
                    puff.m_6569_(source.kind().equals("smoke") ? 0.65F : 0.35F);
                    puff.m_107257_(source.kind().equals("smoke") ? 30 : 12);
                    count++;
                    emitted++;
                }
            }
        }
        // count is this tick's particle total, and emitted is the running total since the level
        // changed.
        stats = new Stats(emitted, count, Map.copyOf(anchors));
    }

    private AssemblyWorkEffects() {}
}
