/*
 * Runs in-world game tests for the transport wheel contract: tyres and train wheels may turn only
 * by distance the vehicle really moved. The first test drives the wheel model alone with fixed
 * positions, and checks steering geometry and rotation against exact formulas. The other two spawn
 * a real truck and a real locomotive in a cleared arena with a fake owner. They tick each entity
 * by hand and compare measured displacement with the wheel distance or rotation the entity
 * reports. The helpers arena, owner and drive must run in that order, because drive needs a
 * boarded vehicle and a fake player.
 */
package dev.axiom.industrial.testing;

import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.railway.RailwayGeometry;
import dev.axiom.industrial.railway.RailwayKind;
import dev.axiom.industrial.railway.RailwayRegistry;
import dev.axiom.industrial.railway.TrainEntity;
import dev.axiom.industrial.vehicle.VehicleEntity;
import dev.axiom.industrial.vehicle.VehicleKind;
import dev.axiom.industrial.vehicle.VehicleRegistry;
import dev.axiom.industrial.vehicle.VehicleWheelMotion;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Real-simulation proof for the transport-engineering contract.
 * Wheels may only turn because Axiom observed vehicle/native-rail movement.
 */
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class TransportEngineeringGameTests {
    /** Front-drive Ackermann maths and incremental odometry are validated as exact geometry. */
    @GameTest(m_177046_ = "test_plant")
    public static void frontAxleAckermannAndSignedWheelOdometry(GameTestHelper helper) {
        // Each listed kind gets a fresh model, so the steering and rotation left by one kind
        // cannot leak into the next kind's checks.
        for (VehicleKind kind : List.of(VehicleKind.FREIGHT_TRUCK, VehicleKind.TANKER_TRUCK, VehicleKind.TRACTOR)) {
            VehicleWheelMotion model = new VehicleWheelMotion();
            for (int tick = 0; tick < 10; tick++) {
                // Previous and current position are both the zero vector, so these ticks steer the
                // rack fully one way with no travel at all.
                model.advance(kind, Vec3.f_82478_, Vec3.f_82478_, 0F, 0F, 1F, true);
            }
            var poses = model.poses(1F);
            // On this turn the front wheel at positive x steers harder than the one at negative x,
            // so it is treated as the inner wheel.
            var leftFront = poses.stream().filter(p -> p.wheel().z() > .8 && p.wheel().x() > 0).findFirst().orElseThrow();
            var rightFront = poses.stream().filter(p -> p.wheel().z() > .8 && p.wheel().x() < 0).findFirst().orElseThrow();
            helper.m_246336_(leftFront.steerDegrees() > rightFront.steerDegrees()
                    && rightFront.steerDegrees() > 15F,
                    "Front wheels do not share an Ackermann turn centre: " + kind);
            helper.m_246336_(poses.stream().filter(p -> p.wheel().z() < 0).allMatch(p -> p.steerDegrees() == 0F),
                    "A fixed rear axle steers");
            // No position changed during the ten ticks, so any nonzero tyre rotation would mean
            // steering alone produced wheel travel.
            helper.m_246336_(poses.stream().allMatch(p -> p.rotationDegrees() == 0D),
                    "Steering a stationary vehicle rotates its tyres");

            model.advance(kind, Vec3.f_82478_, Vec3.f_82478_, 0F, 0F, -1F, true);
            // 23.5 is 4.5 degrees short of the angle the ten full-lock ticks left on the rack, so
            // one tick of opposite input must move the rack one rate step and not jump straight to
            // the other lock.
            helper.m_246336_(Math.abs(model.steering() - 23.5F) < .001,
                    "The rack snaps across centre instead of moving 4.5 degrees per tick");
            for (int tick = 0; tick < 12; tick++) {
                model.advance(kind, Vec3.f_82478_, Vec3.f_82478_, 0F, 0F, -1F, true);
            }
            var reversePoses = model.poses(1F);
            // The side filters are swapped here because the wheel at negative x is now the inner
            // wheel of the opposite turn.
            var reverseLeftFront = reversePoses.stream().filter(p -> p.wheel().z() > .8 && p.wheel().x() < 0).findFirst().orElseThrow();
            var reverseRightFront = reversePoses.stream().filter(p -> p.wheel().z() > .8 && p.wheel().x() > 0).findFirst().orElseThrow();
            // After twelve more ticks the rack sits at the opposite lock, and each angle must be
            // the exact negative of its mirrored wheel in the earlier turn.
            helper.m_246336_(reverseLeftFront.steerDegrees() < -28F
                    && Math.abs(reverseLeftFront.steerDegrees() + leftFront.steerDegrees()) < .001
                    && Math.abs(reverseRightFront.steerDegrees() + rightFront.steerDegrees()) < .001,
                    "Right Ackermann angles are not the exact mirror of the left turn");
            for (int tick = 0; tick < 10; tick++) {
                // Zero input for ten ticks recentres the rack before any travel is measured, so
                // steering cannot skew the odometry checks.
                model.advance(kind, Vec3.f_82478_, Vec3.f_82478_, 0F, 0F, 0F, true);
            }

            Vec3 forward = new Vec3(0, 0, 1);
            model.advance(kind, Vec3.f_82478_, forward, 0F, 0F, 0F, true);
            for (var pose : model.poses(1F)) {
                // Moving from zero to one metre along z must turn each tyre by 1/radius radians,
                // for example about 114.59 degrees for a 0.5 radius.
                helper.m_246336_(Math.abs(pose.rotationDegrees() - Math.toDegrees(1F / pose.wheel().radius())) < .001,
                        "One metre of travel does not rotate tyre by distance/radius");
            }
            // Moving back from the forward point to zero must subtract the same angle, so signed
            // rotation returns to zero.
            model.advance(kind, forward, Vec3.f_82478_, 0F, 0F, 0F, true);
            helper.m_246336_(model.poses(1F).stream().allMatch(p -> Math.abs(p.rotationDegrees()) < .001),
                    "Reverse travel did not unwind wheel rotation");
            // A 100 metre jump in one tick is treated as a teleport and must add no rotation.
            model.advance(kind, Vec3.f_82478_, new Vec3(0, 0, 100), 0F, 0F, 0F, true);
            helper.m_246336_(model.poses(1F).stream().allMatch(p -> Math.abs(p.rotationDegrees()) < .001),
                    "Teleport spun the tyres");
        }
        // Success is reported once, after all three kinds have passed.
        helper.m_177412_();
    }

    /**
     * Discards every non-player entity whose position is inside the 80-block local box, then lays
     * a solid floor at local height 7, so leftover entities cannot block or push the test
     * vehicles.
     */
    private static void arena(GameTestHelper helper) {
        AABB area = new AABB(helper.m_177449_(BlockPos.f_121853_), helper.m_177449_(new BlockPos(80, 40, 80)));
        helper.m_177100_().m_6443_(Entity.class, area, entity -> !(entity instanceof Player) && area.m_82390_(entity.m_20182_()))
                .forEach(Entity::m_146870_);
        // Flag 2 places the blocks and sends them to clients without neighbour updates.
        for (BlockPos local : BlockPos.m_121976_(5, 7, 5, 74, 7, 74))
            helper.m_177100_().m_7731_(helper.m_177449_(local), Blocks.f_50069_.m_49966_(), 2);
    }

    /**
     * A random profile id gives each test its own owner, so ownership checks cannot match an
     * earlier test's vehicle.
     */
    private static FakePlayer owner(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "TransportEngineering"));
        player.m_143403_(GameType.SURVIVAL);
        return player;
    }

    /**
     * Runs one tick at a time: the driver's input is applied first, then the tick counter and the
     * entity tick, then the rider call, so the fake driver stays with the truck.
     */
    private static void drive(VehicleEntity vehicle, FakePlayer player, int ticks, int drive, int steer, boolean brake) {
        for (int tick = 0; tick < ticks; tick++) {
            vehicle.acceptInput(player, drive, steer, 0, brake);
            vehicle.f_19797_++;
            vehicle.m_8119_();
            vehicle.m_7332_(player);
        }
    }

    /** Blocked throttle must not create wheel travel; steering input must reach the wheel model and clear on dismount. */
    @GameTest(m_177046_ = "test_plant")
    public static void blockedTruckStopsWheelRotationAndInputTracksRealDriver(GameTestHelper helper) {
        arena(helper);
        FakePlayer player = owner(helper);
        VehicleEntity vehicle = new VehicleEntity(VehicleRegistry.VEHICLE.get(), helper.m_177100_());
        vehicle.configure(VehicleKind.FREIGHT_TRUCK, player.m_20148_());
        vehicle.m_146884_(Vec3.m_82539_(helper.m_177449_(new BlockPos(30, 8, 18))));
        helper.m_177100_().m_7967_(vehicle);
        player.m_146884_(vehicle.m_20182_().m_82520_(2, 0, 0));
        // The truck is fuelled by using a fuel canister on it, and the hand is emptied before
        // boarding so the interaction that boards does not use the item again.
        player.m_21008_(InteractionHand.MAIN_HAND, MachineEntity.stack("fuel_canister", 1));
        vehicle.m_6096_(player, InteractionHand.MAIN_HAND);
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        helper.m_246336_(player.m_20329_(vehicle), "Could not board real truck");

        Vec3 beforeDrive = vehicle.m_20182_();
        drive(vehicle, player, 40, 1, 0, false);
        // Only horizontal distance is compared, and it must match wheel distance within 0.02, so
        // the tyres follow real travel and not the throttle.
        double moved = vehicle.m_20182_().m_82546_(beforeDrive).m_165924_();
        helper.m_246336_(moved > 6.0
                && Math.abs(vehicle.wheelMotion.distance(0) - moved) < .02,
                "Server wheel phase does not follow paid actual vehicle movement");

        // Braking first stops the truck, so the wall is measured from where it rests.
        drive(vehicle, player, 20, 0, 0, true);
        // The wall row is rounded up from 3.2 blocks ahead on z and spans seven blocks across and
        // five high, so the truck runs into it within the next 45 ticks.
        BlockPos wall = BlockPos.m_274561_(vehicle.m_20185_(),
                vehicle.m_20186_(), Math.ceil(vehicle.m_20189_() + 3.2));
        for (BlockPos block : BlockPos.m_121940_(wall.m_7918_(-3, 0, 0), wall.m_7918_(3, 4, 0))) {
            helper.m_177100_().m_7731_(block, Blocks.f_50069_.m_49966_(), 2);
        }
        drive(vehicle, player, 45, 1, 0, false);
        double wallDistance = vehicle.wheelMotion.distance(0);
        Vec3 atWall = vehicle.m_20182_();
        drive(vehicle, player, 20, 1, 0, false);
        // After touching the wall, 20 more ticks of full throttle must change neither position nor
        // wheel distance.
        helper.m_246336_(vehicle.m_20182_().m_82554_(atWall) < .01
                && Math.abs(vehicle.wheelMotion.distance(0) - wallDistance) < .01,
                "Tyres spin against a wall because throttle replaced actual movement");

        // Steering is applied with the brake on, so the rack turns while the truck stays still; 8
        // ticks at 4.5 degrees each pass 20 degrees.
        drive(vehicle, player, 8, 0, 1, true);
        helper.m_246336_(vehicle.steeringInput() == 1F && vehicle.wheelMotion.steering() > 20F,
                "Authorized steering is not synchronized to the wheel model");
        player.m_8127_();
        // Without a rider nothing feeds input, so these ticks show whether the vehicle clears its
        // own steering command and recentres the wheels.
        for (int tick = 0; tick < 15; tick++) {
            vehicle.f_19797_++;
            vehicle.m_8119_();
        }
        helper.m_246336_(vehicle.steeringInput() == 0F && vehicle.wheelMotion.steering() == 0F,
                "Dismount left a stale steering command");
        vehicle.m_146870_();
        helper.m_177412_();
    }

    /** Native-rail distance must drive physical wheel rotation in both track directions and stop with the train. */
    @GameTest(m_177046_ = "test_plant")
    public static void railwayWheelMotionStopsAndReversesWithNativeMinecart(GameTestHelper helper) {
        arena(helper);
        BaseRailBlock rail = (BaseRailBlock) Axiom.BLOCK_MAP.get("railway_rail").get();
        // A straight north-south track runs from local z 10 to 69 at x 30, giving the locomotive
        // room to run forward and back from z 28.
        for (int z = 10; z < 70; z++) {
            helper.m_177100_().m_7731_(helper.m_177449_(new BlockPos(30, 8, z)),
                    rail.m_49966_().m_61124_(rail.m_7978_(), RailShape.NORTH_SOUTH), 2);
        }

        FakePlayer player = owner(helper);
        TrainEntity train = new TrainEntity(RailwayRegistry.TRAIN.get(), helper.m_177100_());
        train.configure(RailwayKind.LOCOMOTIVE, player.m_20148_());
        // The locomotive sits at rail height above the track block and heads along the track
        // before it is added to the level.
        train.m_146884_(Vec3.m_82539_(helper.m_177449_(new BlockPos(30, 8, 28))).m_82520_(0, RailwayGeometry.RAIL_HEIGHT, 0));
        train.setHeading(0F);
        helper.m_177100_().m_7967_(train);
        player.m_146884_(train.m_20182_().m_82520_(2, 0, 0));
        train.refuel(new ItemStack(Items.f_42413_), false);
        // command 2 notches the throttle forward
        for (int notch = 0; notch < 4; notch++)
            train.command(player, 2);

        Vec3 start = train.m_20182_();
        // Ticks are driven by hand with no rider, so the movement comes only from the notched
        // throttle.
        for (int tick = 0; tick < 35; tick++) {
            train.f_19797_++;
            train.m_8119_();
        }
        double forward = train.m_20182_().m_82554_(start);
        double notchedForward = train.wheelRotation(1F);
        // Wheel rotation must equal distance over wheel radius in degrees; for example 6 metres
        // over a 0.5 radius is about 687.5 degrees.
        helper.m_246336_(forward > 5.0
                && Math.abs(notchedForward - Math.toDegrees(forward / RailwayGeometry.WHEEL_RADIUS)) < .1,
                "Native rail distance and wheel circumference disagree");

        train.stopTrain();
        for (int tick = 0; tick < 15; tick++) {
            train.f_19797_++;
            train.m_8119_();
        }
        // After the stop and 15 more ticks, rotation must stay within 0.01 of the value reached
        // while moving.
        helper.m_246336_(Math.abs(train.wheelRotation(1F) - notchedForward) < .01,
                "Braked locomotive wheels keep spinning");

        // The player is moved beside the locomotive's new position before any reverser or throttle
        // command is given.
        player.m_146884_(train.m_20182_().m_82520_(2, 0, 0));
        // command 3 flips the reverser
        helper.m_246336_(train.command(player, 3),
                "Reverser rejected parked locomotive");
        for (int notch = 0; notch < 4; notch++)
            train.command(player, 2);
        for (int tick = 0; tick < 25; tick++) {
            train.f_19797_++;
            train.m_8119_();
        }
        // Running backward must subtract rotation, so it ends more than 200 degrees below the
        // forward total.
        helper.m_246336_(train.wheelRotation(1F) < notchedForward - 200D && train.m_288188_(),
                "Reversing locomotive did not reverse its wheels");
        train.m_146870_();
        helper.m_177412_();
    }

    /**
     * Only static test methods are used, so the class is never instantiated.
     */
    private TransportEngineeringGameTests() {
    }
}
