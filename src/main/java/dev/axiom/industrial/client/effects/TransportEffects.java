/*
 * Drives client-side engine sound loops and exhaust particles for nearby vehicles and trains. At
 * the end of each client tick, tick gathers vehicle and train entities around the listener point,
 * nearest first. It emits up to two exhaust puffs, then picks up to two moving transports and
 * updates, fades or creates EngineLoop sounds held in VOICES. frame runs at the start of each
 * render tick and clears all loops when the level differs from owner or sound must stop. The
 * static fields are shared by both handlers and read by the diagnostic getters.
 */
package dev.axiom.industrial.client.effects;

import dev.axiom.industrial.effects.AudioFalloff;
import dev.axiom.industrial.effects.EffectsClientConfig;
import dev.axiom.industrial.effects.MachineSounds;
import dev.axiom.industrial.railway.TrainEntity;
import dev.axiom.industrial.vehicle.VehicleEntity;
import dev.axiom.industrial.vehicle.VehicleGeometry;
import dev.axiom.industrial.vehicle.VehicleKind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "axiom", value = Dist.CLIENT)
public final class TransportEffects {
    /** Bounded simultaneous engine loops and exhaust streams for the whole level. */
    private static final int VOICE_LIMIT = 2;
    /**
     * Keyed by the same int that Voice reports as entityId, in insertion order. It never holds
     * more than VOICE_LIMIT loops, because tick only adds while the size is below the limit.
     */
    private static final Map<Integer, EngineLoop> VOICES = new LinkedHashMap<>();
    /**
     * The level the current loops belong to. Only tick reassigns it, so frame can see a new level
     * before tick does and clears the loops early.
     */
    private static ClientLevel owner;
    /**
     * This counter and started only grow; clear does not reset them.
     */
    private static long puffs;
    private static long started;
    /**
     * Replaced only when tick emits a puff.
     */
    private static Vec3 lastPuff = Vec3.f_82478_;

    /** Immutable audible-loop snapshot for diagnostics. */
    public record Voice(int entityId, float volume, float pitch, boolean playing) {}

    /** Read-only snapshot of the transport-audio state. */
    public static List<Voice> inspect() {
        SoundManager sounds = Minecraft.m_91087_().m_91106_();
        // Builds one Voice per held loop in map order. playing is asked of the sound manager at
        // call time, so a loop still held in VOICES can report false.
        return VOICES.values().stream().map(voice -> new Voice(voice.entity.m_19879_(), voice.m_7769_(), voice.m_7783_(), sounds.m_120403_(voice))).toList();
    }

    /** Exhaust puffs emitted so far. */
    public static long puffs() {
        return puffs;
    }

    /** Engine loops ever admitted into one of the two audible slots. */
    public static long started() {
        return started;
    }

    /** Last exhaust coordinate. */
    public static Vec3 lastPuff() {
        return lastPuff;
    }

    private static boolean audible(Minecraft minecraft) {
        // All four must hold: the config switch, a positive configured volume, and positive BLOCKS
        // and MASTER volumes. A zero in any one silences transport audio.
        return EffectsClientConfig.TRANSPORT_SOUNDS.get()
                && EffectsClientConfig.TRANSPORT_VOLUME.get() > 0
                && minecraft.f_91066_.m_92147_(SoundSource.BLOCKS) > 0
                && minecraft.f_91066_.m_92147_(SoundSource.MASTER) > 0;
    }

    /**
     * Each loop is finished and passed to the sound manager before the map is emptied, so no loop
     * is dropped while still registered.
     */
    private static void clear(Minecraft minecraft) {
        for (EngineLoop voice : VOICES.values()) {
            voice.finish();
            minecraft.m_91106_().m_120399_(voice);
        }
        VOICES.clear();
    }

    /** Stops every loop at frame start when paused, inaudible, or the level changed. */
    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        // Only the START phase is handled, so the check runs once per frame.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != owner || minecraft.f_91074_ == null || minecraft.m_91104_() || !audible(minecraft)) {
            clear(minecraft);
        }
    }

    /** Whether this transport's engine loop should play. */
    public static boolean moving(Entity entity) {
        // A vehicle depends only on its engine flag. A train needs a speed magnitude above 0.008
        // and positive health. Any other entity yields false.
        return entity instanceof VehicleEntity vehicle
                ? vehicle.engineRunning()
                : entity instanceof TrainEntity train && Math.abs(train.speed()) > 0.008 && train.health() > 0;
    }

    /** Whether this transport currently emits exhaust. */
    public static boolean exhaustActive(Entity entity) {
        return entity instanceof VehicleEntity vehicle
                ? vehicle.engineRunning()
                : entity instanceof TrainEntity train && train.tractionActive();
    }

    /** Shared exhaust source in world coordinates. */
    public static Vec3 exhaustPoint(Entity entity, int outlet) {
        // floorMod wraps any outlet, including negative ones: outlet 5 with two outlets picks
        // index 1. At least one outlet is required, because floorMod by zero throws.
        if (entity instanceof VehicleEntity vehicle) {
            List<VehicleGeometry.Exhaust> outlets = VehicleGeometry.exhausts(vehicle.kind());
            return VehicleGeometry.modelPoint(vehicle, outlets.get(Math.floorMod(outlet, outlets.size())).tip());
        }
        // Any non-vehicle is cast to TrainEntity, so callers may pass only vehicles or trains. For
        // trains, outlet is ignored.
        TrainEntity train = (TrainEntity) entity;
        TrainEntity.RailPose pose = train.railPose(train.m_20185_(), train.m_20186_(), train.m_20189_());
        // Without a rail pose, the code falls back to heading and a pitch of zero.
        double yaw = Math.toRadians(pose == null ? train.heading() : pose.yaw());
        double pitch = Math.toRadians(pose == null ? 0.0 : pose.pitch());
        // Rotates the fixed offset (2.11, 0.88) by pitch. At pitch 0 this gives modelY 2.11 and
        // modelZ 0.88. At 90 degrees it gives modelY -0.88 and modelZ 2.11.
        double modelY = 2.11 * Math.cos(pitch) - 0.88 * Math.sin(pitch);
        double modelZ = 2.11 * Math.sin(pitch) + 0.88 * Math.cos(pitch);
        // The offset (-modelZ*sin yaw, modelY, modelZ*cos yaw) is applied to the pose center, or
        // to the fallback position when there is no pose.
        return (pose == null ? train.m_20182_() : pose.center()).m_82520_(-modelZ * Math.sin(yaw), modelY, modelZ * Math.cos(yaw));
    }

    /**
     * Trains map to RAIL. For vehicles, boat is checked first, then the fighter plane, then other
     * aircraft, and DIESEL covers the rest.
     */
    private static MachineSounds.Transport profile(Entity entity) {
        if (entity instanceof TrainEntity) return MachineSounds.Transport.RAIL;
        VehicleKind kind = ((VehicleEntity) entity).kind();
        return kind.boat() ? MachineSounds.Transport.MARINE
                : kind == VehicleKind.FIGHTER_PLANE ? MachineSounds.Transport.JET
                : kind.aircraft() ? MachineSounds.Transport.PROPELLER
                : MachineSounds.Transport.DIESEL;
    }

    /**
     * Gives speed as a share in 0..1. A vehicle is divided by its kind's speed, floored at 0.01 to
     * avoid a zero divisor. A train is divided by 0.45, so speed 0.225 gives 0.5 and 0.45 or more
     * caps at 1.
     */
    private static double load(Entity entity) {
        return entity instanceof VehicleEntity vehicle
                ? Math.min(1, Math.abs(vehicle.speed()) / Math.max(0.01, vehicle.kind().speed))
                : Math.min(1, Math.abs(((TrainEntity) entity).speed()) / 0.45);
    }

    /** Keep at most two current, nearest moving transports bound to independent loops. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Old loops are cleared before the new level is adopted, so no loop outlives its level.
        if (owner != minecraft.f_91073_) {
            clear(minecraft);
            owner = minecraft.f_91073_;
        }
        if (owner == null || minecraft.f_91074_ == null || minecraft.m_91104_()) {
            clear(minecraft);
            return;
        }

        Vec3 listener = minecraft.f_91063_.m_109153_().m_90583_();
        double range = EffectsClientConfig.SOUND_DISTANCE.get();
        List<Entity> nearby = new ArrayList<>();
        for (Entity entity : owner.m_104735_()) {
            // The gathering radius is the larger of range squared and 24*24. Exhaust therefore
            // keeps a 24-block reach even when the sound range is smaller.
            if (!(entity instanceof VehicleEntity || entity instanceof TrainEntity)
                    || entity.m_213877_()
                    || entity.m_20182_().m_82557_(listener) >= Math.max(range * range, 24 * 24)) continue;
            nearby.add(entity);
        }
        // Sorting nearest first makes both the puff budget and the voice selection favour the
        // closest transports.
        nearby.sort(Comparator.comparingDouble(entity -> entity.m_20182_().m_82557_(listener)));
        // Puffs are skipped entirely at the MINIMAL particle setting.
        if (EffectsClientConfig.EXHAUST_PARTICLES.get()
                && minecraft.f_91066_.m_231929_().m_231551_() != ParticleStatus.MINIMAL) {
            // The budget is shared by all transports, giving at most two puffs per tick.
            int budget = VOICE_LIMIT;
            for (Entity entity : nearby) {
                if (budget == 0) break;
                // A transport puffs only when f_19797_ plus its id is a multiple of 7, which
                // staggers transports: id 3 puffs at 4, 11, 18.
                if (!exhaustActive(entity) || (entity.f_19797_ + entity.m_19879_()) % 7 != 0
                        || entity.m_20182_().m_82557_(listener) > 24 * 24) continue;
                // Dividing by 7 steps the outlet index once per puff, so vehicles with several
                // outlets alternate between them.
                Vec3 point = exhaustPoint(entity, entity.f_19797_ / 7);
                // Horizontal drift is 0.08 of the entity's m_20184_ value, with a fixed upward
                // 0.035.
                Vec3 drift = entity.m_20184_().m_82490_(0.08);
                owner.m_7106_(ParticleTypes.f_123762_, point.f_82479_, point.f_82480_, point.f_82481_, drift.f_82479_, 0.035, drift.f_82481_);
                lastPuff = point;
                puffs++;
                budget--;
            }
        }
        // Exhaust runs before this check, so particles still appear when sound is muted.
        if (!audible(minecraft)) {
            clear(minecraft);
            return;
        }
        List<Entity> selected = new ArrayList<>();
        for (Entity entity : nearby) {
            // Selection uses the exact sound range, not the wider gathering radius, and stops at
            // two.
            if (!moving(entity) || entity.m_20182_().m_82557_(listener) >= range * range) continue;
            selected.add(entity);
            if (selected.size() == VOICE_LIMIT) break;
        }
        // Volume is split across the selected transports. At a configured volume of 1 with two
        // selected, each gets 0.55/sqrt(2) ≈ 0.389. With none selected, the max keeps the divisor
        // at 1.
        float base = (float) (0.55 * EffectsClientConfig.TRANSPORT_VOLUME.get() / Math.sqrt(Math.max(1, selected.size())));
        for (var iterator = VOICES.values().iterator(); iterator.hasNext(); ) {
            EngineLoop voice = iterator.next();
            Entity entity = voice.entity;
            // A loop is dropped when its entity is removed, or is no longer the object the level
            // holds for that id, or is out of range. After a 12-tick grace period, it is also
            // dropped once the sound manager stops reporting it as playing.
            if (entity.m_213877_() || owner.m_6815_(entity.m_19879_()) != entity
                    || entity.m_20182_().m_82557_(listener) >= range * range
                    || (voice.age > 12 && !minecraft.m_91106_().m_120403_(voice))) {
                voice.finish();
                minecraft.m_91106_().m_120399_(voice);
                iterator.remove();
                continue;
            }
            // An unselected loop gets target 0, so it fades through approach instead of stopping
            // abruptly.
            voice.advance(selected.contains(entity) ? gain(entity, listener, range, base) : 0);
            // A fully faded loop is removed, which frees its slot for a newly selected transport.
            if (voice.m_7769_() <= 0) {
                voice.finish();
                minecraft.m_91106_().m_120399_(voice);
                iterator.remove();
            }
        }
        for (Entity entity : selected) {
            // New loops fill only free slots. A loop for a transport no longer selected keeps its
            // slot until it fades out.
            if (VOICES.size() >= VOICE_LIMIT) break;
            if (VOICES.containsKey(entity.m_19879_())) continue;
            EngineLoop loop = new EngineLoop(entity, gain(entity, listener, range, base));
            VOICES.put(entity.m_19879_(), loop);
            minecraft.m_91106_().m_120367_(loop);
            started++;
        }
    }

    private static float gain(Entity entity, Vec3 listener, double range, float base) {
        // Load scales base from 0.45 when standing still up to 1.0 at full load, before distance
        // falloff. Load 0.5 gives 0.725 of base.
        return (float) (base * (0.45 + 0.55 * load(entity))
                * AudioFalloff.gain(entity.m_20182_().m_82554_(listener), range));
    }

    /** A tickable loop anchored to the transport and ended once its volume fades out. */
    private static final class EngineLoop extends AbstractTickableSoundInstance {
        final Entity entity;
        /**
         * Counts advance calls and gives tick its 12-tick grace before the playing check.
         */
        int age;

        /**
         * Attenuation is NONE because gain already applies distance falloff. The random source is
         * seeded from the entity id, and the closing advance call sets the starting position and
         * counts the first tick.
         */
        EngineLoop(Entity entity, float gain) {
            super(MachineSounds.transport(profile(entity)), SoundSource.BLOCKS, RandomSource.m_216335_(entity.m_19879_()));
            this.entity = entity;
            f_119578_ = true;
            f_119579_ = 0;
            f_119582_ = false;
            f_119580_ = SoundInstance.Attenuation.NONE;
            f_119573_ = 0.0001F;
            f_119574_ = 0.8F;
            advance(gain);
        }

        /**
         * Called once per tick for each held loop. Position follows the entity, 0.8 up on the
         * second axis. f_119573_ eases toward target, and f_119574_ moves 12% toward 0.72 +
         * 0.52*load: at full load, from 0.8 the first step gives 0.8528.
         */
        void advance(float target) {
            age++;
            f_119575_ = entity.m_20185_();
            f_119576_ = entity.m_20186_() + 0.8;
            f_119577_ = entity.m_20189_();
            f_119573_ = AudioFalloff.approach(f_119573_, target, 80);
            f_119574_ += (float) (0.72 + 0.52 * TransportEffects.load(entity) - f_119574_) * 0.12F;
        }

        void finish() {
            m_119609_();
        }

        @Override
        public boolean m_7784_() {
            return true;
        }

        @Override
        public void m_7788_() {
        }
    }

    private TransportEffects() {}
}
