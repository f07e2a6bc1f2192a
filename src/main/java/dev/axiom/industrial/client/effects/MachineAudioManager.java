/*
 * Keeps a capped set of looping sounds playing at the machine structures nearest the listener,
 * fading them in and out rather than cutting them. VOICES, keyed by structure position, is the
 * shared state. Each client tick it removes invalid or stopped voices and trims to the configured
 * cap. It then ranks every cached structure with a bias toward voices already playing, sets target
 * volumes for the chosen ones and zero for the rest, steps all volumes, drops voices that have
 * gone silent and starts voices for newly chosen structures. A render-frame hook repeats the level
 * and suspension checks, so sound stops promptly when the game pauses or the world changes.
 */
package dev.axiom.industrial.client.effects;

import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.effects.AudioFalloff;
import dev.axiom.industrial.effects.EffectsClientConfig;
import dev.axiom.industrial.effects.MachineSounds;
import dev.axiom.industrial.effects.MachineWorkEffects;
import dev.axiom.industrial.effects.StructureVisualState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Looping sounds of assembled machines with deterministic prioritization and fades. */
@Mod.EventBusSubscriber(modid = "axiom", value = Dist.CLIENT)
public final class MachineAudioManager {
    public static final int FADE_TICKS = 20;
    /**
     * One voice per structure position, kept in insertion order.
     */
    private static final Map<BlockPos, MachineLoop> VOICES = new LinkedHashMap<>();
    /**
     * Anchors are cached by machine id, so the first state seen for an id decides the anchor for
     * all structures with that id.
     */
    private static final Map<String, Vec3> LOCAL_ANCHORS = new LinkedHashMap<>();
    private static ClientLevel owner;
    private static long started, stopped;

    /**
     * Position and volume are driven by the manager; the sound's own tick does nothing.
     */
    private static final class MachineLoop extends AbstractTickableSoundInstance {
        private final BlockPos pos; private final String machineId;
        private final MachineWorkEffects.Profile profile;
        private float targetVolume;
        private int age;
        private MachineLoop(Candidate candidate, float gain) {
            // Seeding from the packed position gives each structure the same sound variant every
            // time.
            super(MachineSounds.loop(candidate.state.profile()), SoundSource.BLOCKS,
                    RandomSource.m_216335_(candidate.state.pos().m_121878_()));
            this.pos = candidate.state.pos();
            this.machineId = candidate.state.machineId();
            this.profile = candidate.state.profile();
            // The sound loops with no delay at an absolute world position and has no built-in
            // attenuation, because distance falloff comes from gain().
            f_119578_ = true; f_119579_ = 0; f_119582_ = false;
            // It starts just above silence at normal pitch, then fades up through advance().
            f_119580_ = SoundInstance.Attenuation.NONE; f_119574_ = 1f; f_119573_ = 0.0001f;
            update(candidate, gain);
        }
        private Vec3 point() { return new Vec3(f_119575_, f_119576_, f_119577_); }
        private void update(Candidate candidate, float gain) {
            f_119575_ = candidate.point.f_82479_; f_119576_ = candidate.point.f_82480_; f_119577_ = candidate.point.f_82481_;
            targetVolume = gain;
        }
        /**
         * age counts the ticks since the voice was created, and volume steps toward targetVolume
         * through AudioFalloff.approach.
         */
        private void advance() { age++; f_119573_ = AudioFalloff.approach(f_119573_, targetVolume, 80); }
        private void finish() { m_119609_(); }
        @Override public boolean m_7784_() { return true; }
        @Override public void m_7788_() {}
    }

    /**
     * volume is the current level and targetVolume is where it is fading to; playing is as
     * reported by the sound manager.
     */
    public record SourceView(BlockPos pos, MachineWorkEffects.Profile profile, float volume,
                             float targetVolume, boolean playing) {}

    private record Candidate(StructureVisualState state, Vec3 point, double distanceSquared, double rank) {}

    /**
     * Returns a snapshot of every voice; nothing is changed.
     */
    public static List<SourceView> inspect() {
        SoundManager manager = Minecraft.m_91087_().m_91106_();
        return VOICES.values().stream().map(voice -> new SourceView(voice.pos, voice.profile,
                voice.m_7769_(), voice.targetVolume, manager.m_120403_(voice))).toList();
    }

    public static int activeSourceCount() { return VOICES.size(); }

    public static long totalStarted() { return started; }

    public static long totalStopped() { return stopped; }

    /**
     * Resets only the counters; voices that are playing are left alone.
     */
    public static void resetStatistics() { started = 0; stopped = 0; }

    /**
     * Any one of these conditions silences every machine loop.
     */
    private static boolean suspended(Minecraft mc) {
        return mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()
                || !EffectsClientConfig.INDUSTRIAL_SOUNDS.get()
                || EffectsClientConfig.SOUND_VOLUME.get() <= 0
                || mc.f_91066_.m_92147_(SoundSource.BLOCKS) <= 0f
                || mc.f_91066_.m_92147_(SoundSource.MASTER) <= 0f;
    }

    /**
     * Marks the instance stopped, asks the sound manager to stop it and counts it.
     */
    private static void finish(Minecraft mc, MachineLoop voice) {
        voice.finish(); mc.m_91106_().m_120399_(voice); stopped++;
    }

    private static void clear(Minecraft mc) {
        for (MachineLoop voice : VOICES.values()) finish(mc, voice);
        VOICES.clear();
    }

    /**
     * A level change clears the old voices before the new level is adopted; the method returns
     * false while suspended, after clearing.
     */
    private static boolean context(Minecraft mc) {
        if (owner != mc.f_91073_) { clear(mc); owner = mc.f_91073_; }
        if (suspended(mc)) { clear(mc); return false; }
        return true;
    }

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        // Runs every frame, so a pause or a volume change cuts sound before the next client tick.
        if (event.phase == TickEvent.Phase.START) context(Minecraft.m_91087_());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (!context(mc)) return;
        Vec3 listener = mc.f_91063_.m_109153_().m_90583_();
        // The cap and range are read from config on every tick, so changes take effect at once.
        int cap = EffectsClientConfig.MAX_SOUND_SOURCES.get();
        double range = EffectsClientConfig.SOUND_DISTANCE.get();

        Iterator<MachineLoop> existing = VOICES.values().iterator();
        while (existing.hasNext()) {
            MachineLoop voice = existing.next();
            // A voice is dropped if its structure or sound point is unloaded, or if the block is
            // no longer a MachineBlock with the same machine id.
            boolean valid = StructureVisualCache.loaded(voice.pos)
                    && StructureVisualCache.loaded(BlockPos.m_274446_(voice.point()))
                    && owner.m_8055_(voice.pos).m_60734_() instanceof MachineBlock block
                    && block.machineId.equals(voice.machineId);
            // The first 12 ticks are a grace period, so a freshly queued sound is not removed
            // before the sound manager reports it as playing.
            if (!valid || voice.point().m_82557_(listener) >= range * range
                    || (voice.age > 12 && !mc.m_91106_().m_120403_(voice))) {
                finish(mc, voice); existing.remove();
            }
        }
        // If the cap was lowered, the farthest voices are removed until the count fits.
        while (VOICES.size() > cap) {
            MachineLoop farthest = VOICES.values().stream().max(Comparator.comparingDouble(
                    voice -> voice.point().m_82557_(listener))).orElseThrow();
            finish(mc, farthest); VOICES.remove(farthest.pos);
        }

        List<Candidate> candidates = new ArrayList<>();
        // Every cached structure is a candidate here, with no check that it is assembled.
        for (StructureVisualState state : StructureVisualCache.entries()) {
            Vec3 point = anchor(state);
            double distanceSquared = point.m_82557_(listener);
            if (distanceSquared >= range * range || !StructureVisualCache.loaded(BlockPos.m_274446_(point))) continue;
            MachineLoop voice = VOICES.get(state.pos());
            // A voice already playing ranks with its squared distance cut by 20% (about 11% nearer),
            // which stops two similar sources from swapping back and forth.
            double rank = distanceSquared * (voice == null || voice.targetVolume <= 0f ? 1.0 : 0.8);
            candidates.add(new Candidate(state, point, distanceSquared, rank));
        }
        // Equal ranks are broken by packed position, so the choice is deterministic.
        candidates.sort(Comparator.comparingDouble(Candidate::rank)
                .thenComparingLong(candidate -> candidate.state.pos().m_121878_()));
        Map<BlockPos, Candidate> selected = new LinkedHashMap<>();
        for (int i = 0; i < Math.min(cap, candidates.size()); i++) {
            Candidate candidate = candidates.get(i); selected.put(candidate.state.pos(), candidate);
        }
        // The volume is split by the square root of the chosen count: four sources at volume 1.0
        // give a mix of 0.5. max(1, …) avoids dividing by zero when nothing is chosen.
        float mix = (float) (EffectsClientConfig.SOUND_VOLUME.get() / Math.sqrt(Math.max(1, selected.size())));
        for (MachineLoop voice : VOICES.values()) {
            Candidate candidate = selected.get(voice.pos);
            // Voices that are no longer chosen fade toward zero instead of stopping at once.
            if (candidate == null) voice.targetVolume = 0f;
            else voice.update(candidate, gain(candidate, range, mix));
            voice.advance();
        }
        existing = VOICES.values().iterator();
        while (existing.hasNext()) {
            MachineLoop voice = existing.next();
            // Once fully faded below 1.0E-5, a voice is stopped and removed.
            if (voice.targetVolume == 0f && voice.m_7769_() <= 1.0E-5f) {
                finish(mc, voice); existing.remove();
            }
        }
        for (Candidate candidate : selected.values()) {
            // Voices that are still fading out count against the cap, so a newly chosen structure
            // can wait until they finish.
            if (VOICES.size() >= cap) break;
            if (VOICES.containsKey(candidate.state.pos())) continue;
            // The new voice starts near silence and fades up toward its gain.
            MachineLoop voice = new MachineLoop(candidate, gain(candidate, range, mix));
            VOICES.put(voice.pos, voice);
            mc.m_91106_().m_120367_(voice);
            started++;
        }
    }

    /**
     * Gain is 0.38 × mix × (0.70 + 0.30 × intensity) × distance falloff. With a mix of 1 and a
     * falloff of 1, intensity 0 gives 0.266 and intensity 1 gives 0.38.
     */
    private static float gain(Candidate candidate, double range, float mix) {
        double distance = Math.sqrt(candidate.distanceSquared);
        return (float) (0.38 * mix * (0.70 + 0.30 * candidate.state.intensity())
                * AudioFalloff.gain(distance, range));
    }

    /**
     * The local anchor is turned into a world point with the structure's own placement.
     */
    public static Vec3 anchor(StructureVisualState state) {
        Vec3 local = LOCAL_ANCHORS.computeIfAbsent(state.machineId(), id -> localAnchor(state));
        return StructureVisualState.world(state, local.f_82479_, local.f_82480_, local.f_82481_);
    }

    /**
     * Four machine ids have fixed anchors. The rest use PlantLayouts, taking the first listed part
     * for the profile that the layout contains and, of its cells, the one nearest the vertical
     * centre axis, raised half a block. If none is found, the anchor falls back to the centre of
     * the bounds.
     */
    private static Vec3 localAnchor(StructureVisualState state) {
        if (state.machineId().equals("reactor_controller")) return new Vec3(0, 6f, 11);
        if (state.machineId().equals("hydroelectric_station")) return new Vec3(0, 5f, 7);
        if (state.machineId().equals("geothermal_station")) return new Vec3(0, 7f, 10);
        if (state.machineId().equals("commercial_power_station")) return new Vec3(7, 6f, 2);
        PlantLayouts.Plant plant = PlantLayouts.get(state.machineId());
        // A machine with no layout sounds from just above its origin.
        if (plant == null) return new Vec3(0, 0.65, 0);
        List<String> parts = switch (state.profile()) {
            case METAL -> List.of("industrial_press_head", "machine_bed",
                    "copper_winding_block");
            case FLUID, BIOLOGY -> List.of("pump_housing", "industrial_drum",
                    "thermal_duct", "grow_bed");
            case THERMAL -> List.of("turbine_blade_block", "thermal_duct",
                    "copper_winding_block");
            default -> List.of("detector_block", "vacuum_chamber",
                    "copper_winding_block");
        };
        Vec3 found = null;
        for (String part : parts) {
            // Cell ids are matched with or without the "axiom:" prefix.
            PlantLayouts.Cell cell = plant.cells().stream()
                    .filter(c -> c.id().equals("axiom:" + part) || c.id().equals(part))
                    .min(Comparator.comparingDouble(c -> c.x() * c.x() + c.z() * c.z()))
                    .orElse(null);
            if (cell != null) { found = new Vec3(cell.x(), cell.y() + 0.5, cell.z()); break; }
        }
        if (found != null) return found;
        // The result is the centre of the bounds in x and z, and two blocks above index 1, limited
        // by index 4 plus 0.5 and by at least 0.5. For example, {-3, 0, -3, 3, 5, 3} gives (0, 2,
        // 0).
        int[] bounds = plant.bounds();
        return new Vec3((bounds[0] + bounds[3]) * 0.5,
                Math.min(bounds[4] + 0.5, Math.max(0.5, bounds[1] + 2)),
                (bounds[2] + bounds[5]) * 0.5);
    }

    private MachineAudioManager() {}
}
