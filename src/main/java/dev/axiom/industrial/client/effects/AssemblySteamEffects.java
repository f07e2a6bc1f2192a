/*
 * Spawns steam or smoke puffs at the vents of assembled power plants near the camera, once per
 * client tick. Only plants whose machine id has a vent list qualify, and of those the two nearest
 * within 96 blocks are taken. Vent offsets are turned into world points through
 * StructureVisualState.world, and all plants draw on one shared puff budget for the tick. Each
 * plant fires on its own tick, offset by game time plus its packed position. The counters reset
 * whenever the client level changes, and stats is replaced by a fresh snapshot on every tick that
 * gets past the phase check, even while effects are off.
 */
package dev.axiom.industrial.client.effects;

import dev.axiom.industrial.effects.EffectsClientConfig;
import dev.axiom.industrial.effects.StructureVisualState;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side steam and smoke venting on assembled power plants. */
@Mod.EventBusSubscriber(modid = "axiom", value = Dist.CLIENT)
public final class AssemblySteamEffects {
    /**
     * Compared as a square against squared distances: 96 * 96 = 9216.
     */
    public static final int RADIUS = 96;
    public static final int MAX_PUFFS_PER_TICK = 8;
    /**
     * Upper bound on plants handled per tick, nearest first.
     */
    public static final int MAX_SOURCES = 2;
    /**
     * local is an offset from the structure origin, and spread is the radius of the disc that
     * puffs scatter over. scale and lifetime are applied to each particle, and smoke picks smoke
     * over steam.
     */
    private record Vent(Vec3 local, double spread, float scale, int lifetime, boolean smoke) {}
    /**
     * activeEmitters holds plants with at least one usable vent this tick, even ones that are not
     * due to fire. lastTickPuffs is how much of the budget was spent.
     */
    public record Stats(long emittedTotal, Map<BlockPos, Long> bySource,
            Set<BlockPos> activeEmitters, int lastTickPuffs) {}

    /**
     * A plant whose machine id is not a key here never vents; each listed plant has two vents.
     */
    private static final Map<String, List<Vent>> VENTS = Map.of(
            "reactor_controller", List.of(
                    new Vent(new Vec3(-15, 25.08, 27), 2.8, 2.5F, 90, false),
                    new Vent(new Vec3(15, 25.08, 27), 2.8, 2.5F, 90, false)),
            "geothermal_station", List.of(
                    new Vent(new Vec3(0, 12.98, 10), 0.13, 1.25F, 48, false),
                    new Vent(new Vec3(0, 5.5, 33), 0.7, 1.5F, 55, false)),
            "commercial_power_station", List.of(
                    new Vent(new Vec3(16, 26.1, -8), 0.62, 2.2F, 90, true),
                    new Vent(new Vec3(16, 26.1, 12), 0.62, 2.2F, 90, true)));
    /**
     * The level the counters belong to, compared by identity so that a level change is detected.
     */
    private static ClientLevel owner;
    private static long emitted;
    /**
     * Insertion order lets the trim after the loop drop the oldest sources once there are more
     * than 128.
     */
    private static final LinkedHashMap<BlockPos, Long> BY_SOURCE = new LinkedHashMap<>();
    /**
     * Always replaced whole, so readers of stats() get a consistent snapshot.
     */
    private static Stats stats = new Stats(0, Map.of(), Set.of(), 0);

    public static Stats stats() { return stats; }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // A change to a null level, such as leaving the world, also clears the totals.
        if (owner != mc.f_91073_) { owner = mc.f_91073_; emitted = 0; BY_SOURCE.clear(); stats = new Stats(0, Map.of(), Set.of(), 0); }
        // While paused, turned off in config or set to minimal particles, the totals are published
        // with no emitters and zero puffs.
        if (owner == null || mc.f_91074_ == null || mc.m_91104_() || !EffectsClientConfig.ANIMATIONS.get()
                || mc.f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL) {
            stats = new Stats(emitted, Map.copyOf(BY_SOURCE), Set.of(), 0); return;
        }
        // Distances are measured from the camera, not from the player entity.
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        List<StructureVisualState> selected = StructureVisualCache.entries().stream()
                .filter(s -> s.assembled() && VENTS.containsKey(s.machineId())
                        && s.distanceToSqr(camera) < RADIUS * RADIUS)
                .sorted(Comparator.comparingDouble(s -> s.distanceToSqr(camera)))
                .limit(MAX_SOURCES).toList();
        Set<BlockPos> active = new LinkedHashSet<>();
        // Shared across all selected plants: each plant vents at most four puffs a tick, drawn
        // from the tick's allowance of eight.
        int budget = MAX_PUFFS_PER_TICK;
        for (StructureVisualState state : selected) {
            List<Vent> vents = VENTS.get(state.machineId());
            // Vents are checked one by one, because a plant inside the radius can have a vent
            // outside it or in an unloaded chunk.
            List<Vent> nearby = vents.stream().filter(v -> {
                Vec3 p = StructureVisualState.world(state, v.local.f_82479_, v.local.f_82480_, v.local.f_82481_);
                return p.m_82557_(camera) < RADIUS * RADIUS && StructureVisualCache.loaded(BlockPos.m_274446_(p));
            }).toList();
            if (nearby.isEmpty()) continue;
            active.add(state.pos());
            // Reduced particle settings halve the rate, to one burst every 8 ticks instead of 4.
            int interval = mc.f_91066_.m_231929_().m_231551_() == ParticleStatus.DECREASED ? 8 : 4;
            // floorMod keeps the result non-negative even for a negative packed position. For
            // example, with game time 101, packed position 3 and interval 4, 104 mod 4 is 0, so
            // the plant fires.
            if (Math.floorMod(owner.m_46467_() + state.pos().m_121878_(), interval) != 0) continue;
            for (int i = 0; i < 4 && budget > 0; i++) {
                // The loop cycles through the usable vents: two vents get puffs 0, 1, 0, 1, while
                // a single vent takes all four.
                Vent vent = nearby.get(i % nearby.size());
                Vec3 centre = StructureVisualState.world(state, vent.local.f_82479_, vent.local.f_82480_, vent.local.f_82481_);
                // Even a point-like vent has a fractional exhaust cone.
                double angle = owner.f_46441_.m_188500_() * Math.PI * 2.0;
                // The square root spreads puffs evenly over the disc's area; without it they would
                // bunch near the centre.
                double r = Math.sqrt(owner.f_46441_.m_188500_()) * vent.spread;
                Vec3 point = centre.m_82520_(Math.cos(angle) * r, owner.f_46441_.m_188500_() * 0.08, Math.sin(angle) * r);
                // A null result means no particle was made, and nothing is counted or charged to
                // the budget.
                Particle particle = mc.f_91061_.m_107370_(vent.smoke
                                ? ParticleTypes.f_123762_ : ParticleTypes.f_123796_,
                        point.f_82479_, point.f_82480_, point.f_82481_, 0.009, 0.055, 0.004);
                if (particle != null) { particle.m_6569_(vent.scale); particle.m_107257_(vent.lifetime); emitted++; budget--; BY_SOURCE.merge(state.pos(), 1L, Long::sum); }
            }
        }
        while (BY_SOURCE.size() > 128) BY_SOURCE.remove(BY_SOURCE.keySet().iterator().next());
        // Puffs spent this tick are the allowance minus what is left: 8 minus a remaining 2 gives
        // 6.
        stats = new Stats(emitted, Map.copyOf(BY_SOURCE), Set.copyOf(active), MAX_PUFFS_PER_TICK - budget);
    }

    private AssemblySteamEffects() {}
}
