/*
 * Game tests for three things: the gain curve and volume fades of AudioFalloff, where exhaust pipe
 * tips sit on each vehicle kind as the body turns and pitches, and when a freight truck reports
 * its engine as running. Each test builds its own fixture, checks each condition together with a
 * failure message through the helper, and marks success at the end. The engine test drives the
 * vehicle through step, so each test line follows the order input, step, check, and the flags are
 * read only after the tick that should change them.
 */
package dev.axiom.industrial.testing;

import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.effects.AudioFalloff;
import dev.axiom.industrial.vehicle.VehicleEntity;
import dev.axiom.industrial.vehicle.VehicleGeometry;
import dev.axiom.industrial.vehicle.VehicleKind;
import dev.axiom.industrial.vehicle.VehicleRegistry;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under the "axiom" namespace, and template names such as "test_empty" are used as
 * written, without the class name in front.
 */
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class AudioRepairGameTests {
    /** Hearing never reaches zero continuously before its hard boundary. */
    @GameTest(m_177046_ = "test_empty")
    public static void soundFalloffHasItsOwnBoundaryAndFiniteBoundedFades(GameTestHelper helper) {
        // These are exact double comparisons, so the curve must give exactly 1 at the source and
        // exactly 0.25 at half the range (10 of 20).
        helper.m_246336_(AudioFalloff.gain(0, 20) == 1 && AudioFalloff.gain(10, 20) == 0.25,
                "Near and halfway gain do not follow the authored quiet falloff");
        // The range argument alone sets the boundary. A distance just inside it (19) is still
        // audible, and the boundary itself and anything past it (20, 21, 63) must be exactly zero.
        helper.m_246336_(AudioFalloff.gain(19, 20) > 0 && AudioFalloff.gain(20, 20) == 0
                        && AudioFalloff.gain(21, 20) == 0 && AudioFalloff.gain(63, 20) == 0,
                "Twenty-block sound boundary leaked into visual distance");
        // previous starts at 1, so the first sample must also stay at or below full gain.
        double previous = 1;
        // There are 401 samples at 0.1-block steps from 0 to 40.0. The sweep runs past the
        // 20-block boundary, so it also covers the flat zero tail.
        for (int i = 0; i <= 400; i++) {
            double gain = AudioFalloff.gain(i / 10.0, 20);
            helper.m_246336_(Double.isFinite(gain) && gain >= 0 && gain <= previous,
                    "Falloff is not monotonic, finite and nonnegative");
            previous = gain;
        }
        // Bad inputs must fall silent rather than give NaN or full volume: a NaN distance, a zero
        // range and an infinite range each give 0.
        helper.m_246336_(AudioFalloff.gain(Double.NaN, 20) == 0
                        && AudioFalloff.gain(5, 0) == 0 && AudioFalloff.gain(5, Double.POSITIVE_INFINITY) == 0,
                "Invalid range creates an audible source");

        float volume = 0;
        // There are 80 calls from 0 toward 0.38 with the same third argument that the fade-out
        // uses. The exact == check below means approach must land on the target and clamp there,
        // not overshoot or stop just short.
        for (int i = 0; i < 80; i++) volume = AudioFalloff.approach(volume, 0.38F, 80);
        helper.m_246336_(volume == 0.38F, "Fade-in failed to reach its target without overshoot");
        float initial = volume;
        // A single step toward zero must lower the volume but not reach zero, so stopping gives a
        // fade rather than a cut.
        volume = AudioFalloff.approach(volume, 0, 80);
        helper.m_246336_(volume > 0 && volume < initial, "Stop does not create a real fade");
        // Another 80 steps must end at exactly 0, so the fade-out also clamps at its target.
        for (int i = 0; i < 80; i++) volume = AudioFalloff.approach(volume, 0, 80);
        helper.m_246336_(volume == 0, "Fade-out never reaches complete silence");
        helper.m_177412_();
    }

    /** Every exhaust stays attached to the oriented tyre/track/airframe datum. */
    @GameTest(m_177046_ = "test_empty")
    public static void sharedExhaustGeometryFollowsYawPitchAndTyreContactDatum(GameTestHelper helper) {
        // One vehicle instance is reused and reconfigured for every kind. It is never added to the
        // level, so only its position and rotation matter.
        VehicleEntity vehicle = new VehicleEntity(VehicleRegistry.VEHICLE.get(), helper.m_177100_());
        Vec3 origin = new Vec3(20, 40, 30);
        for (VehicleKind kind : VehicleKind.values()) {
            vehicle.configure(kind, UUID.randomUUID());
            // Position and both rotations are reset for each kind, so every check starts from the
            // unrotated pose at origin.
            vehicle.m_146884_(origin);
            vehicle.m_146926_(0);
            vehicle.m_146922_(0);
            List<VehicleGeometry.Exhaust> pipes = VehicleGeometry.exhausts(kind);
            helper.m_246336_(!pipes.isEmpty(), "No physical exhaust on " + kind);
            for (VehicleGeometry.Exhaust pipe : pipes) {
                // Each pipe needs a positive radius and more than 0.2 blocks between base and tip,
                // so it is a real pipe and not a single emission point.
                helper.m_246336_(pipe.radius() > 0 && pipe.base().m_82554_(pipe.tip()) > 0.2,
                        "Exhaust is a centre particle without a visible pipe: " + kind);
                Vec3 point = VehicleGeometry.modelPoint(vehicle, pipe.tip());
                // With no rotation, the world tip must equal origin plus the model tip, lowered by
                // modelBottom(kind). So the model is measured from its contact datum: a tip at y
                // 1.2 with modelBottom 0.5 lands 0.7 above origin.
                helper.m_246336_(point.m_82554_(origin.m_82520_(pipe.tip().f_82479_, pipe.tip().f_82480_
                                - VehicleGeometry.modelBottom(kind), pipe.tip().f_82481_)) < 1.0E-6,
                        "Exhaust lost tyre/track contact offset");

                // After a 90-degree turn, the horizontal offset must map (x, z) to (-z, x). For
                // example, a tip at x 1, z 2 ends at x -2, z 1. Height is not checked here.
                vehicle.m_146922_(90);
                Vec3 turned = VehicleGeometry.modelPoint(vehicle, pipe.tip()).m_82546_(origin);
                helper.m_246336_(Math.abs(turned.f_82479_ + pipe.tip().f_82481_) < 1.0E-6
                                && Math.abs(turned.f_82481_ - pipe.tip().f_82479_) < 1.0E-6,
                        "Exhaust rotates opposite to the visible vehicle body");
                // The turn is undone before the pitch check and before the next pipe, because both
                // expect zero yaw.
                vehicle.m_146922_(0);

                if (kind.aircraft()) {
                    vehicle.m_146926_(30);
                    Vec3 pitched = VehicleGeometry.modelPoint(vehicle, pipe.tip()).m_82546_(origin);
                    // The pitch formula uses the height already shifted by modelBottom, so the
                    // pipe pivots about the contact datum and not the model origin.
                    double y = pipe.tip().f_82480_ - VehicleGeometry.modelBottom(kind);
                    double z = pipe.tip().f_82481_;
                    // This is a 30-degree rotation about the x axis with cos 30° ≈ 0.866 and sin
                    // 30° = 0.5. For y 1 and z 2 the expected result is y ≈ -0.134 and z ≈ 2.232.
                    helper.m_246336_(Math.abs(pitched.f_82480_ - (y * Math.cos(Math.PI / 6) - z * 0.5)) < 1.0E-6
                                    && Math.abs(pitched.f_82481_ - (y * 0.5 + z * Math.cos(Math.PI / 6))) < 1.0E-6,
                            "Aircraft exhaust did not follow body pitch");
                    vehicle.m_146926_(0);
                }
            }
        }
        vehicle.m_146870_();
        helper.m_177412_();
    }

    /** Engine loop requires fuel and a paid throttle input from the driver, and stops on exit or an empty tank. */
    @GameTest(m_177046_ = "test_plant")
    public static void engineRunningNeedsAuthorizedPaidThrottleAndStopsOnExitOrEmptyFuel(GameTestHelper helper) {
        // Non-player entities whose position lies inside the 80×40×80 test box are discarded, so
        // leftovers cannot affect the fixture.
        AABB area = new AABB(helper.m_177449_(BlockPos.f_121853_), helper.m_177449_(new BlockPos(80, 40, 80)));
        helper.m_177100_().m_6443_(Entity.class, area,
                        entity -> !(entity instanceof Player) && area.m_82390_(entity.m_20182_()))
                .forEach(Entity::m_146870_);
        // A 51×51 layer of blocks at relative y 7 gives the truck, placed at y 8, ground to stand
        // on.
        for (BlockPos pos : BlockPos.m_121976_(10, 7, 10, 60, 7, 60)) {
            helper.m_177100_().m_7731_(helper.m_177449_(pos), Blocks.f_50069_.m_49966_(), 2);
        }
        // Two survival fake players are created. Only owner's UUID is passed to configure, so
        // other acts as an unauthorized rider for the input check.
        FakePlayer owner = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "EngineOwner"));
        owner.m_143403_(GameType.SURVIVAL);
        FakePlayer other = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "EngineOther"));
        other.m_143403_(GameType.SURVIVAL);
        VehicleEntity v = new VehicleEntity(VehicleRegistry.VEHICLE.get(), helper.m_177100_());
        v.configure(VehicleKind.FREIGHT_TRUCK, owner.m_20148_());
        v.m_146884_(Vec3.m_82539_(helper.m_177449_(new BlockPos(30, 8, 22))));
        // The truck is added to the level because the boarding calls below need a spawned entity.
        helper.m_177100_().m_7967_(v);
        owner.m_146884_(v.m_20182_().m_82520_(2, 0, 0));
        // Interacting with one fuel canister in the main hand loads the tank, and the check below
        // expects exactly 2,000. The hand is emptied afterwards so later interactions add no fuel.
        owner.m_21008_(InteractionHand.MAIN_HAND, MachineEntity.stack("fuel_canister", 1));
        v.m_6096_(owner, InteractionHand.MAIN_HAND);
        owner.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        step(v);
        helper.m_246336_(v.fuel() == 2_000 && !v.engineRunning(), "Stored fuel alone activates an engine");
        helper.m_246336_(owner.m_20329_(v), "Engine fixture cannot board");
        step(v);
        helper.m_246336_(!v.engineRunning(), "Boarding without throttle starts an engine");
        // acceptInput returns false for a player who is not driving. This is checked before the
        // owner gives any throttle.
        helper.m_246336_(!v.acceptInput(other, 1, 0, 0, false), "A non-driver can start the engine");

        // Throttle input is sent again before each of the eight ticks, so the engine must start
        // from that input and not from fuel or boarding alone.
        for (int i = 0; i < 8; i++) {
            helper.m_246336_(v.acceptInput(owner, 1, 0, 0, false), "Owner input was rejected");
            step(v);
        }
        helper.m_246336_(v.engineRunning() && v.fuel() < 2_000 && v.speed() > 0,
                "Paid native driving did not set ENGINE_RUNNING");
        // Fuel is recorded so the next tick can show that zero throttle burns nothing while the
        // truck still has speed.
        int fuel = v.fuel();
        v.acceptInput(owner, 0, 0, 0, false);
        step(v);
        helper.m_246336_(!v.engineRunning() && v.speed() > 0 && v.fuel() == fuel,
                "Coasting was mistaken for burning fuel");
        // The last acceptInput argument is the emergency-brake flag. With it set, the engine must
        // report stopped even at full throttle.
        v.acceptInput(owner, 1, 0, 0, true);
        step(v);
        helper.m_246336_(!v.engineRunning(), "Emergency braking retains an active engine");
        v.acceptInput(owner, 1, 0, 0, false);
        step(v);
        helper.m_246336_(v.engineRunning(), "Throttle did not resume engine");

        // Dismounting must clear the running flag on the next tick, and reboarding followed by
        // throttle must start the engine again.
        owner.m_8127_();
        step(v);
        helper.m_246336_(!v.engineRunning(), "Exit retained stale engine-running state");
        helper.m_246336_(owner.m_20329_(v), "Cannot reboard for fuel exhaustion");
        v.acceptInput(owner, 1, 0, 0, false);
        step(v);
        helper.m_246336_(v.engineRunning(), "Reboarded engine did not resume");
        // This packed tag holds only fuel 0 and the kind's full health. restorePacked must clear
        // the running flag at once, not on a later tick.
        CompoundTag empty = new CompoundTag();
        empty.m_128405_("Fuel", 0);
        empty.m_128350_("Health", v.kind().health);
        v.restorePacked(empty);
        helper.m_246336_(!v.engineRunning(), "Empty tank still reports burning before next sync tick");
        // The throttle from earlier input is not resent here, and with an empty tank the tick must
        // neither restart the engine nor change fuel.
        step(v);
        helper.m_246336_(!v.engineRunning() && v.fuel() == 0, "Driving without fuel restarted the engine");
        owner.m_8127_();
        v.m_146870_();
        helper.m_177412_();
    }

    /**
     * step increments the entity's tick counter by hand and then calls its tick method, so counter
     * and logic advance together as one tick per call.
     */
    private static void step(VehicleEntity vehicle) {
        vehicle.f_19797_++;
        vehicle.m_8119_();
    }

    /**
     * The class only holds static tests and cannot be instantiated.
     */
    private AudioRepairGameTests() {}
}
