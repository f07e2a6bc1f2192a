/*
 * Game tests that build a straight rail tunnel one block wide and check that the mod's compact
 * trains deploy, drive, stop and stay coupled inside it. Each test first calls corridor to rebuild
 * the track. It then makes a fake owner, places or spawns trains, and advances them by hand
 * through step, which also checks after every tick that no train overlaps a block. Power must
 * follow spawning, because it moves the owner relative to the train. All coordinates are written
 * in the test's local frame and pass through at before use.
 */
package dev.axiom.industrial.testing;

import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.railway.RailwayGeometry;
import dev.axiom.industrial.railway.RailwayKind;
import dev.axiom.industrial.railway.RailwayRegistry;
import dev.axiom.industrial.railway.TrainEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class RailClearanceGameTests {
    /**
     * Passes a local position through the helper, so every coordinate below can be written in the
     * same local frame wherever the structure sits.
     */
    private static BlockPos at(GameTestHelper h, int x, int y, int z) {
        return h.m_177449_(new BlockPos(x, y, z));
    }

    /**
     * Rebuilds the corridor from scratch. Non-player entities are cleared from x 17–24, y 7–14, z
     * 4–76, a box one block larger than the emptied volume x 18–22, y 8–12, z 5–74, so leftovers
     * at its edges are also caught. A floor is laid at y 7, and track runs down x 20 from z 6 to
     * 73, with walls at x 19 and x 21 up to y 10.
     */
    private static void corridor(GameTestHelper h) {
        final AABB region = new AABB(at(h, 17, 7, 4), at(h, 24, 14, 76));
        h.m_177100_().m_6443_(Entity.class, region, e -> !(e instanceof Player))
                .forEach(Entity::m_146870_);
        for (final BlockPos p : BlockPos.m_121976_(18, 8, 5, 22, 12, 74))
            h.m_177100_().m_7731_(h.m_177449_(p), Blocks.f_50016_.m_49966_(), 2);
        for (final BlockPos p : BlockPos.m_121976_(18, 7, 5, 22, 7, 74))
            h.m_177100_().m_7731_(h.m_177449_(p), Blocks.f_50069_.m_49966_(), 2);
        for (int z = 6; z <= 73; z++) {
            // Rail types alternate by z parity so a train crosses both kinds. For example, z 6
            // gets railway_rail and z 7 gets reinforced_rail. The cast requires both registry
            // entries to be BaseRailBlock instances.
            final BaseRailBlock rail = (BaseRailBlock) Axiom.BLOCK_MAP
                    .get(z % 2 == 0 ? "railway_rail" : "reinforced_rail").get();
            // Every rail is forced to the north–south shape, which step relies on when it asserts
            // the train is still on straight track.
            h.m_177100_().m_7731_(at(h, 20, 8, z),
                    rail.m_49966_().m_61124_(rail.m_7978_(), RailShape.NORTH_SOUTH), 2);
            // One unbroken wall on each side makes the tracks a real one-block tunnel.
            for (int y = 8; y <= 10; y++) {
                for (int x : new int[]{19, 21})
                    h.m_177100_().m_7731_(at(h, x, y, z), Blocks.f_50069_.m_49966_(), 2);
            }
        }
    }

    /**
     * Each call builds a new survival-mode fake player with a random UUID and yaw 0, so owner and
     * passenger in the coupling test are separate entities.
     */
    private static FakePlayer owner(GameTestHelper h) {
        final FakePlayer owner = new FakePlayer(h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "RailClearance"));
        owner.m_143403_(GameType.SURVIVAL);
        owner.m_146922_(0.0F);
        return owner;
    }

    /**
     * Centres the train on the x 20 track line at rail height, offset by z from local z 0, with
     * heading 0. For example, z 14.0 puts its centre at local z 14.5, the middle of the rail block
     * at z 14. The box is checked for block collisions before the train is added, so a bad start
     * position fails with the train kind in the message instead of failing later as a wall
     * penetration.
     */
    private static TrainEntity spawn(GameTestHelper h, FakePlayer owner, RailwayKind kind,
                                     double z) {
        final BlockPos base = at(h, 20, 8, 0);
        final TrainEntity train = new TrainEntity(RailwayRegistry.TRAIN.get(), h.m_177100_());
        train.configure(kind, owner.m_20148_());
        // Put the 0.98-block footprint over rather than inside the track block.
        train.m_6034_(base.m_123341_() + 0.5, base.m_123342_() + RailwayGeometry.RAIL_HEIGHT, base.m_123343_() + z + 0.5);
        train.setHeading(0.0F);
        h.m_246336_(h.m_177100_().m_45756_(train, train.m_20191_()),
                "Train starts intersecting a corridor wall: " + kind);
        h.m_246336_(h.m_177100_().m_7967_(train), "Train did not spawn");
        return train;
    }

    /**
     * Refuels with one item stack, then sends command 2 four times. Each of the five calls must be
     * accepted, or the test fails with its message.
     */
    private static void power(GameTestHelper h, TrainEntity train, FakePlayer owner) {
        // Stand just behind the locomotive before giving throttle commands.
        owner.m_146884_(train.m_20182_().m_82520_(0.0, 0.0, -1.0));
        h.m_246336_(train.refuel(new ItemStack(Items.f_42413_), false), "Paid locomotive fuel was rejected");
        for (int i = 0; i < 4; i++)
            h.m_246336_(train.command(owner, 2), "Locomotive throttle was rejected");
    }

    /**
     * Cars are ticked in argument order, each fully before the next: bump the tick counter, run
     * the tick, reposition riders, then assert straight track and no block overlap. The coupling
     * test passes engine, freight, coach in that order.
     */
    private static void step(GameTestHelper h, TrainEntity... cars) {
        for (final TrainEntity train : cars) {
            train.f_19797_++;
            train.m_8119_();
            for (final Entity rider : train.m_20197_())
                train.m_7332_(rider);
            h.m_246336_(train.m_288188_(), "Train left the straight test track");
            h.m_246336_(h.m_177100_().m_45756_(train, train.m_20191_()),
                    "Train penetrated a wall: " + train.m_20182_());
        }
    }

    /**
     * Deploys a locomotive by real item use on the rail at local z 14. The held stack must end
     * empty and exactly one train must lie within two blocks. The train must then measure 0.98 by
     * 1.80 and, after 90 powered ticks, be more than 12 blocks further along z with fuel below
     * 1600.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void realItemDeploysAndLocomotiveDrivesThroughOneBlockCorridor(GameTestHelper h) {
        corridor(h);
        final FakePlayer owner = owner(h);
        final BlockPos pos = at(h, 20, 8, 14);
        owner.m_146884_(Vec3.m_82512_(pos));

        final ItemStack held = MachineEntity.stack("railway_locomotive", 1);
        owner.m_21008_(InteractionHand.MAIN_HAND, held);
        final InteractionResult result = held.m_41661_(new UseOnContext(owner, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
        final List<TrainEntity> placed = h.m_177100_().m_45976_(TrainEntity.class,
                new AABB(pos).m_82400_(2.0));
        h.m_246336_(result.m_19077_() && held.m_41619_() && placed.size() == 1,
                "Real train item cannot deploy in the one-block corridor");

        // Reached only if the check above passed, so the list holds exactly one train.
        final TrainEntity train = placed.get(0);
        // The 0.98-wide footprint fits inside the one-block track path.
        h.m_246336_(Math.abs(train.m_20191_().m_82362_() - 0.98) < 0.00001
                        && Math.abs(train.m_20206_() - 1.80) < 0.00001,
                "Compact rail collision dimensions changed");
        final double start = train.m_20189_();
        power(h, train, owner);
        for (int i = 0; i < 90; i++)
            step(h, train);
        h.m_246336_(train.m_20189_() > start + 12.0 && train.fuel() < 1600,
                "Paid native train could not traverse the narrow corridor");
        h.m_177412_();
    }

    /**
     * Stacks three solid blocks at z 35 in the track's path and drives a locomotive from z 14 into
     * them. On every one of 130 ticks the train's front face must stay at or before the wall's
     * near face, within 1e-6. The train must end more than 10 blocks from its start, closer than
     * 0.03 to the wall, and then move less than 0.01 over 20 more ticks.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void narrowTrainStillStopsAtSolidWallAhead(GameTestHelper h) {
        corridor(h);
        final FakePlayer owner = owner(h);
        final TrainEntity train = spawn(h, owner, RailwayKind.LOCOMOTIVE, 14.0);
        for (int y = 8; y <= 10; y++)
            h.m_177100_().m_7731_(at(h, 20, y, 35), Blocks.f_50069_.m_49966_(), 2);
        final double start = train.m_20189_();
        // The block's integer z is its near face, the plane the train's maximum z is compared
        // against.
        final double wall = at(h, 20, 8, 35).m_123343_();
        power(h, train, owner);
        for (int i = 0; i < 130; i++) {
            step(h, train);
            h.m_246336_(train.m_20191_().f_82293_ <= wall + 0.000001,
                    "Compact train passed through the wall ahead");
        }
        final double stopped = train.m_20189_();
        for (int i = 0; i < 20; i++)
            step(h, train);
        h.m_246336_(stopped > start + 10.0
                        && wall - train.m_20191_().f_82293_ < 0.03
                        && Math.abs(train.m_20189_() - stopped) < 0.01,
                "Train did not reach and remain at the solid stop");
        h.m_177412_();
    }

    /**
     * Spawns locomotive, freight and passenger cars one coupler rest length apart behind z 24. It
     * couples them in pairs while stationary and seats a second fake player in the coach. It then
     * runs all three for 75 ticks and checks bounds and dismount.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void narrowCoupledTrainRetainsSeatsDismountAndVisualBounds(GameTestHelper h) {
        corridor(h);
        final FakePlayer owner = owner(h);
        final TrainEntity engine = spawn(h, owner, RailwayKind.LOCOMOTIVE, 24.0);
        final TrainEntity freight = spawn(h, owner, RailwayKind.FREIGHT, 24.0 - RailwayGeometry.COUPLER_REST_LENGTH);
        final TrainEntity coach = spawn(h, owner, RailwayKind.PASSENGER, 24.0 - 2 * RailwayGeometry.COUPLER_REST_LENGTH);
        // Couple the whole train while it is stationary.
        engine.couple(freight, owner);
        freight.couple(coach, owner);
        h.m_246336_(engine.links().contains(freight.m_20148_())
                        && freight.links().contains(coach.m_20148_()),
                "Narrow carts cannot couple");
        final FakePlayer passenger = owner(h);
        h.m_246336_(passenger.m_20329_(coach), "Passenger cannot board coach");
        coach.m_7332_(passenger);
        // The seat must sit 0.6 above the coach origin plus the passenger's own riding offset, so
        // seat height does not follow the 1.80 collision height.
        h.m_246336_(Math.abs(passenger.m_20186_()
                        - (coach.m_20186_() + 0.6 + passenger.m_6049_())) < 0.000001,
                "Seat height changed with collision height");

        final double tailStart = coach.m_20189_();
        power(h, engine, owner);
        for (int i = 0; i < 75; i++)
            step(h, engine, freight, coach);
        // After the throttle is cut, the tail must be more than 9 blocks on, the train must still
        // count 3 cars, and each neighbouring pair must be under 5 apart.
        engine.stopTrain();
        h.m_246336_(coach.m_20189_() > tailStart + 9.0 && engine.trainSize() == 3
                        && engine.m_20270_(freight) < 5.0F
                        && freight.m_20270_(coach) < 5.0F,
                "Narrow corridor broke physical coupling");

        // The render bounds still cover the cab top and both couplers.
        for (TrainEntity train : new TrainEntity[]{engine, freight, coach}) {
            // The render box must hold points 1.89 ahead at 2.46 up and 1.89 behind at 0.34 up. On
            // the same measure that gave 0.98 for the footprint, it must exceed 3.70.
            final AABB visual = train.m_6921_();
            h.m_246336_(visual.m_82390_(train.m_20182_().m_82520_(0.0, 2.46, 1.89))
                            && visual.m_82390_(train.m_20182_().m_82520_(0.0, 0.34, -1.89))
                            && visual.m_82362_() > 3.70,
                    "Compact collision clips the visible cab or couplers");
        }

        // Turns the coach's z into a local block index. For example, a coach at local z 33.7 gives
        // 33. Walls from z−2 to z+2 are then emptied everywhere but the track column x 20, leaving
        // open ground beside the coach for dismount.
        final int z = (int) Math.floor(coach.m_20189_() - at(h, 20, 8, 0).m_123343_());
        for (final BlockPos p : BlockPos.m_121976_(18, 8, z - 2, 22, 11, z + 2))
            if (p.m_123341_() != 20)
                h.m_177100_().m_7731_(h.m_177449_(p), Blocks.f_50016_.m_49966_(), 2);
        // The exit point must leave the passenger's standing box free of collisions. It must also
        // lie no lower than track level minus 0.01 and no higher than 0.1 above the coach origin.
        final Vec3 exit = coach.m_7688_(passenger);
        final AABB standing = passenger.m_6972_(passenger.m_20089_())
                .m_20393_(exit);
        h.m_246336_(h.m_177100_().m_45756_(passenger, standing)
                        && exit.f_82480_ >= at(h, 20, 8, 0).m_123342_() - 0.01
                        && exit.f_82480_ <= coach.m_20186_() + 0.1,
                "Minecart dismount no longer finds the ground beside the coach: " + exit);
        passenger.m_8127_();
        h.m_177412_();
    }
}
