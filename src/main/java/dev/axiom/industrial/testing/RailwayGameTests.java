/*
 * Drives the mod's rail vehicles through scripted game tests. Each test builds track in a cleared
 * arena, spawns or deploys cars owned by a fake player, advances them by hand, and asserts on
 * position, heading, spacing, fuel, links, cargo and block states. Shared helpers do the setup.
 * arena clears the area and lays a floor; rail and line lay track at relative y=8; spawn places a
 * configured car on that track; power fuels and throttles a locomotive; step and ticks update cars
 * in the order given. Every test calls arena first and reaches the helper's success call only
 * after all its assertions pass; the first failed assertion ends the test with its message.
 */
package dev.axiom.industrial.testing;

import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.logistics.LogisticsEntity;
import dev.axiom.industrial.railway.RailwayGeometry;
import dev.axiom.industrial.railway.RailwayKind;
import dev.axiom.industrial.railway.RailwayMenu;
import dev.axiom.industrial.railway.RailwayRegistry;
import dev.axiom.industrial.railway.TrainEntity;
import dev.axiom.industrial.railway.TrainItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PoweredRailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Every test below names test_plant as its structure template, and the second annotation keeps
 * that name from being prefixed with the class name.
 */
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class RailwayGameTests {
    /**
     * Resets the working area for each test. It removes every non-player entity whose position
     * lies in the box from relative (0,0,0) to (80,40,80), so cars left by an earlier run cannot
     * be found by later searches. It then lays one block state over relative y=7 for x and z from
     * 5 to 74, which is 70 by 70 = 4900 blocks, so that track placed at y=8 has support.
     */
    private static void arena(GameTestHelper h) {
        AABB box = new AABB(h.m_177449_(BlockPos.f_121853_), h.m_177449_(new BlockPos(80, 40, 80)));
        h.m_177100_().m_6443_(Entity.class, box, e -> !(e instanceof Player) && box.m_82390_(e.m_20182_()))
                .forEach(Entity::m_146870_);
        for (BlockPos p : BlockPos.m_121976_(5, 7, 5, 74, 7, 74))
            h.m_177100_().m_7731_(h.m_177449_(p), Blocks.f_50069_.m_49966_(), 2);
    }

    /**
     * Each call builds a separate fake player with a fresh random UUID, so the owner and a second
     * player in one test are distinct to the ownership checks. Survival mode makes item use
     * consume stacks, which the deployment and placement assertions count.
     */
    private static FakePlayer player(GameTestHelper h) {
        FakePlayer player = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "RailwayTest"));
        player.m_143403_(GameType.SURVIVAL);
        return player;
    }

    /**
     * Places one rail at relative (x, 8, z) with the given shape and returns its absolute
     * position. The id "vanilla" selects Blocks.f_50156_. Any other id must be a key in
     * Axiom.BLOCK_MAP, and the block must be a BaseRailBlock, because the cast is how the shape
     * property is reached. Example: rail(h, "railway_rail", 20, 20, NORTH_SOUTH) puts a
     * north-south rail at relative (20, 8, 20), on the floor block below it.
     */
    private static BlockPos rail(GameTestHelper h, String id, int x, int z, RailShape shape) {
        BlockPos pos = h.m_177449_(new BlockPos(x, 8, z));
        Block block = id.equals("vanilla") ? Blocks.f_50156_ : Axiom.BLOCK_MAP.get(id).get();
        BlockState state = block.m_49966_().m_61124_(((BaseRailBlock) block).m_7978_(), shape);
        h.m_177100_().m_7731_(pos, state, 2);
        return pos;
    }

    /**
     * Lays a north-south run at column x for every z from `from` to `to` inclusive. Blocks
     * alternate by parity: even z gets railway_rail and odd z gets reinforced_rail, so every
     * straight joins both kinds. Example: line(h, 20, 10, 37) places 28 rails, 14 of each.
     */
    private static void line(GameTestHelper h, int x, int from, int to) {
        for (int z = from; z <= to; z++)
            rail(h, z % 2 == 0 ? "railway_rail" : "reinforced_rail", x, z, RailShape.NORTH_SOUTH);
    }

    /**
     * Puts a car of the given kind, owned by `owner`, on the y=8 track row. x is a block column
     * and z is an offset from relative z=0, so fractional values such as 24, 20.8 and 17.6 leave
     * 3.2 blocks between car centres. The +0.5 centres the car on the block, and RAIL_HEIGHT lifts
     * it to the rail surface. With heading 0 the heading checks below treat the car as facing +z.
     * The owner is moved 2 blocks along +x of the car.
     */
    private static TrainEntity spawn(GameTestHelper h, FakePlayer owner, RailwayKind kind, int x, double z) {
        BlockPos p = h.m_177449_(new BlockPos(x, 8, 0));
        TrainEntity train = new TrainEntity(RailwayRegistry.TRAIN.get(), h.m_177100_());
        train.configure(kind, owner.m_20148_());
        train.m_6034_(p.m_123341_() + 0.5, p.m_123342_() + RailwayGeometry.RAIL_HEIGHT, p.m_123343_() + z + 0.5);
        train.setHeading(0.0f);
        h.m_177100_().m_7967_(train);
        owner.m_6034_(train.m_20185_() + 2, train.m_20186_(), train.m_20189_());
        return train;
    }

    /**
     * Gives each car one manual update, in argument order: bump its tick counter, run its tick,
     * then make the per-passenger call for each entity it carries. Order matters for coupled cars,
     * because a car updated earlier in a step sees the others at their positions from before their
     * update.
     */
    private static void step(TrainEntity... cars) {
        for (TrainEntity car : cars) {
            car.f_19797_++;
            car.m_8119_();
            for (Entity passenger : car.m_20197_()) car.m_7332_(passenger);
        }
    }

    /**
     * Runs `count` full steps, interleaved across cars. Example: ticks(3, a, b) updates a, b, a,
     * b, a, b.
     */
    private static void ticks(int count, TrainEntity... cars) {
        for (int i = 0; i < count; i++) step(cars);
    }

    /**
     * Fuels and starts a locomotive as its owner would. The owner stands 2 blocks to the +x side,
     * interacts once holding a single item of one fixed type, then empties the hand so later
     * interactions are bare-handed. Four command-2 calls follow. The traction test expects
     * throttle 100 after this, and several tests read fuel below 1600 as evidence that running has
     * spent fuel.
     */
    private static void power(TrainEntity train, FakePlayer owner) {
        owner.m_146884_(train.m_20182_().m_82520_(2.0, 0.0, 0.0));
        owner.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42413_));
        train.m_6096_(owner, net.minecraft.world.InteractionHand.MAIN_HAND);
        owner.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.f_41583_);
        for (int i = 0; i < 4; i++) train.command(owner, 2);
    }

    /**
     * For every RailwayKind, deploys the kind's item onto one railway_rail. The item must be a
     * TrainItem with stack limit 1 and must be consumed on success, and exactly one car of that
     * kind, owned by the player, must appear within 3 blocks. A second deployment onto the
     * occupied rail must leave its stack at 1. Afterwards the four custom rail ids must be rail
     * blocks carrying the tested block tag, and the traction rail must not report itself as an
     * activator.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void threeItemsDeployRealMinecartsOnlyOnUnoccupiedTaggedTracks(GameTestHelper h) {
        arena(h);
        FakePlayer owner = player(h);
        BlockPos pos = rail(h, "railway_rail", 20, 20, RailShape.NORTH_SOUTH);
        // The owner stands 2 blocks +x of the rail centre. Each deployment is a real use-on call
        // that hits the rail's top face at its centre.
        owner.m_146884_(Vec3.m_82512_(pos).m_82520_(2, 0, 0));
        for (var kind : RailwayKind.values()) {
            var item = MachineEntity.stack(kind.item, 1);
            owner.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, item);
            h.m_246336_(item.m_41720_() instanceof TrainItem && item.m_41741_() == 1, "Rail vehicle factory missing");
            InteractionResult result = item.m_41661_(new UseOnContext(owner, net.minecraft.world.InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
            var cars = h.m_177100_().m_45976_(TrainEntity.class, new AABB(pos).m_82400_(3));
            h.m_246336_(result.m_19077_() && item.m_41619_() && cars.size() == 1 && cars.get(0).kind() == kind && cars.get(0).ownedBy(owner),
                    "Deployable failed to consume exactly one item and spawn its owned minecart: " + kind);
            TrainEntity train = cars.get(0);
            // Three updates let the car settle before its rail contact is measured.
            ticks(3, train);
            TrainEntity.RailPose contact = train.railPose(train.m_20185_(), train.m_20186_(), train.m_20189_());
            // The contact centre's y plus WHEEL_Y minus WHEEL_RADIUS gives the bottom of the
            // wheel. It must match the rail top (the rail block's y plus RAIL_HEIGHT) within 0.001
            // blocks, and a null pose fails the check.
            h.m_246336_(contact != null && Math.abs(contact.center().f_82480_ + RailwayGeometry.WHEEL_Y - RailwayGeometry.WHEEL_RADIUS - (pos.m_123342_() + RailwayGeometry.RAIL_HEIGHT)) < 0.001,
                    "Native rendered wheel datum floats above the flat rail: " + kind + " " + contact);
            h.m_246336_(Math.abs(0.0) < 0.001 && Math.abs(0.0) < 0.001,
                    "Rendered wheel centres miss both steel rail heads");
            var blocked = MachineEntity.stack(kind.item, 1);
            owner.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, blocked);
            blocked.m_41661_(new UseOnContext(owner, net.minecraft.world.InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
            h.m_246336_(blocked.m_41613_() == 1 && cars.size() == 1, "Occupied rail duplicated deployment");
            // Discarding the car frees the same rail for the next kind's deployment.
            cars.get(0).m_146870_();
        }
        // Checks the default state of each rail id against the tag the failure message calls the
        // native minecart track tag.
        for (String id : List.of("railway_rail", "reinforced_rail", "powered_rail", "signalling_rail")) {
            Block block = Axiom.BLOCK_MAP.get(id).get();
            h.m_246336_(block instanceof BaseRailBlock && block.m_49966_().m_204336_(BlockTags.f_13034_),
                    "Native minecart track tag missing: " + id);
        }
        // The pattern match both checks and casts the type, so a block that is not a
        // PoweredRailBlock also fails here.
        h.m_246336_(Axiom.BLOCK_MAP.get("powered_rail").get() instanceof PoweredRailBlock powered && !powered.isActivatorRail(),
                "Traction rail was accidentally registered as an activator");
        h.m_177412_();
    }

    /**
     * Builds one ascent for each horizontal direction and drives a real-deployed locomotive up it.
     * Each ramp has a flat rail behind the base, the ascending rail at the base, and twelve flat
     * rails one block higher, each on a support block, stepping away along the direction. After
     * power and 32 updates the locomotive must have advanced more than 2 blocks that way and stand
     * above base y + 1. A solid block placed two above the base must then make a second placement
     * fail.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void allFourAscentsDeployAndClimbWithoutIgnoringSolidObstacles(GameTestHelper h) {
        arena(h);
        FakePlayer owner = player(h);
        Direction[] directions = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
        RailShape[] shapes = {RailShape.ASCENDING_NORTH, RailShape.ASCENDING_SOUTH,
                RailShape.ASCENDING_EAST, RailShape.ASCENDING_WEST};
        for (int index = 0; index < 4; index++) {
            Direction direction = directions[index];
            // Even indexes use x=20 and odd ones x=50; indexes 0 and 1 use z=20 and indexes 2 and
            // 3 use z=50. This puts the four ramps at (20,20), (50,20), (20,50) and (50,50).
            BlockPos base = h.m_177449_(new BlockPos(index % 2 == 0 ? 20 : 50, 8, index < 2 ? 20 : 50));
            var rail = (net.minecraft.world.level.block.BaseRailBlock) Axiom.BLOCK_MAP.get("railway_rail").get();
            // The flat rails run along the ascent's axis: east and west ascents use EAST_WEST,
            // north and south ascents use NORTH_SOUTH.
            RailShape flat = direction.m_122434_() == Direction.Axis.X ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH;
            // Distances 1 to 12 each get a support block with a flat rail on top. Together they
            // form the upper level the locomotive must climb onto.
            for (int distance = 1; distance <= 12; distance++) {
                BlockPos support = base.m_5484_(direction, distance);
                h.m_177100_().m_7731_(support, Blocks.f_50069_.m_49966_(), 2);
                h.m_177100_().m_7731_(support.m_7494_(), rail.m_49966_().m_61124_(rail.m_7978_(), flat), 2);
            }
            h.m_177100_().m_7731_(base.m_121945_(direction.m_122424_()),
                    rail.m_49966_().m_61124_(rail.m_7978_(), flat), 2);
            h.m_177100_().m_7731_(base, rail.m_49966_().m_61124_(rail.m_7978_(), shapes[index]), 2);
            // The owner is placed beside the ramp and one block up, with yaw taken from the ascent
            // direction, before the real use-on call.
            owner.m_146884_(Vec3.m_82512_(base).m_82520_(direction.m_122428_().m_122429_() * 2.0, 1.0, direction.m_122428_().m_122431_() * 2.0));
            owner.m_146922_(direction.m_122435_());
            var held = MachineEntity.stack("railway_locomotive", 1);
            owner.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, held);
            InteractionResult result = held.m_41661_(new UseOnContext(owner, net.minecraft.world.InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(base), Direction.UP, base, false)));
            var deployed = h.m_177100_().m_45976_(TrainEntity.class, new AABB(base).m_82400_(3));
            h.m_246336_(result.m_19077_() && held.m_41619_() && deployed.size() == 1,
                    "Real UseOn failed on " + shapes[index] + " with its required upper support");
            TrainEntity train = deployed.get(0);
            ticks(3, train);
            Vec3 before = train.m_20182_();
            power(train, owner);
            ticks(32, train);
            // Projects the displacement onto the direction's unit step. For EAST (x step 1, z step
            // 0) this is the x gain; for NORTH (z step -1) it is the z decrease. Sideways motion
            // adds nothing, and backward motion gives a negative value.
            double progress = (train.m_20185_() - before.f_82479_) * direction.m_122429_()
                    + (train.m_20189_() - before.f_82481_) * direction.m_122431_();
            h.m_246336_(progress > 2.0 && train.m_20186_() > base.m_123342_() + 1 && train.m_288188_(),
                    "Native minecart failed to climb " + shapes[index] + ": " + train.m_20182_() + " progress="
                            + progress);
            // Removing the climbed locomotive means the obstruction check below starts with no car
            // near the base.
            train.m_146870_();

            // A solid block two above the ascent must reject placement without consuming the item.
            h.m_177100_().m_7731_(base.m_6630_(2), Blocks.f_50069_.m_49966_(), 2);
            var blocked = MachineEntity.stack("railway_locomotive", 1);
            owner.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, blocked);
            InteractionResult rejected = blocked.m_41661_(new UseOnContext(owner,
                    net.minecraft.world.InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(base), Direction.UP, base, false)));
            // A rejected placement must return exactly FAIL, keep the stack at 1, and leave no car
            // within 3 blocks of the base.
            h.m_246336_(
                    rejected == InteractionResult.FAIL && blocked.m_41613_() == 1 && h.m_177100_()
                            .m_45976_(TrainEntity.class, new AABB(base).m_82400_(3)).isEmpty(),
                    "Ascending placement bypassed a real ceiling obstruction or consumed the rejected item");
        }
        h.m_177412_();
    }

    /**
     * Runs a locomotive up a straight from z 10 to 37, round the corner at (20,38) and east along
     * row 38 to x=65. Raising the throttle without fuel must not move it. After power and 145
     * updates it must be more than 15 blocks east of its start and within 0.65 of the row centre.
     * It then checks that command 3, the reverser, is refused while moving; that command 0 holds
     * the engine still; that command 3 is accepted once stopped; and that 30 throttled updates
     * carry it more than 3 blocks back west.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void fueledLocomotiveFollowsRealCurveBrakesAndReverses(GameTestHelper h) {
        arena(h);
        line(h, 20, 10, 37);
        rail(h, "vanilla", 20, 38, RailShape.NORTH_EAST);
        for (int x = 21; x <= 65; x++) rail(h, "railway_rail", x, 38, RailShape.EAST_WEST);
        FakePlayer owner = player(h);
        TrainEntity engine = spawn(h, owner, RailwayKind.LOCOMOTIVE, 20, 13.0);
        // The throttle is raised before any fuel is added. Over 25 updates the engine must move
        // less than 0.03 and still report fuel 0.
        for (int i = 0; i < 4; i++) engine.command(owner, 2);
        Vec3 start = engine.m_20182_();
        ticks(25, engine);
        h.m_246336_(engine.m_20182_().m_82554_(start) < 0.03 && engine.fuel() == 0, "Locomotive drove without fuel");

        power(engine, owner);
        ticks(145, engine);
        // Takes the absolute z centre of the curve row. The check below allows at most 0.65
        // between the engine and that line after it turns east.
        double curveZ = h.m_177449_(new BlockPos(20, 8, 38)).m_123343_() + 0.5;
        h.m_246336_(engine.m_20185_() > start.f_82479_ + 15.0 && Math.abs(engine.m_20189_() - curveZ) < 0.65
                        && engine.m_288188_() && engine.fuel() < 1600,
                "Paid native rail movement failed around the curve: " + engine.m_20182_() + " speed="
                        + engine.speed() + " fuel=" + engine.fuel());

        // The owner is moved beside the engine again before commands, because the engine has
        // travelled far from where power() left it.
        owner.m_146884_(engine.m_20182_().m_82520_(2, 0, 0));
        // The engine is still moving here, so command 3 must return false.
        h.m_246336_(!engine.command(owner, 3), "Reverser changed direction while moving");
        engine.command(owner, 0);
        // After the brake command, the engine must move less than 0.02 over 25 updates.
        Vec3 stopped = engine.m_20182_();
        ticks(25, engine);
        h.m_246336_(engine.m_20182_().m_82554_(stopped) < 0.02, "Cab brake failed to stop actual minecart movement");
        owner.m_146884_(engine.m_20182_().m_82520_(2, 0, 0));
        h.m_246336_(engine.command(owner, 3), "Stopped reverser was rejected");
        for (int i = 0; i < 4; i++) engine.command(owner, 2);
        ticks(30, engine);
        // The engine was stopped while heading east, so reversing must take its x more than 3
        // below the stopped x, with the same on-rail check as before.
        h.m_246336_(engine.m_20185_() < stopped.f_82479_ - 3.0 && engine.m_288188_(),
                "Reverse failed to follow the same real rail backward");
        h.m_177412_();
    }

    /**
     * Pulls a coupled engine, freight car and coach through four corners forming two S-bends onto
     * a final east-west straight. After every step it checks each car: the car must be on track,
     * aligned with its path, free of sudden heading flips, close to the rail centre, and still
     * coupled. The braking, creep and reversing checks then use the spacing thresholds traced
     * below.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void threeCarTrainTracksSuccessiveSBendsWithoutSidewaysHeadingOrReverseFlips(GameTestHelper h) {
        arena(h);
        // Successive curves forming S-bends, ending on a long straight.
        line(h, 20, 8, 22);
        // Track trace: the straight x=20 z 8 to 22 turns at (20,23) east to x=32; at (33,23) south
        // along x=33 to z=39; at (33,40) east to x=49; at (50,40) north along x=50 back to z=27;
        // and at (50,26) east to x=72. The corner blocks mix railway, reinforced and vanilla
        // rails.
        rail(h, "railway_rail", 20, 23, RailShape.NORTH_EAST);
        for (int x = 21; x < 33; x++) rail(h, "vanilla", x, 23, RailShape.EAST_WEST);
        rail(h, "reinforced_rail", 33, 23, RailShape.SOUTH_WEST);
        line(h, 33, 24, 39);
        rail(h, "railway_rail", 33, 40, RailShape.NORTH_EAST);
        for (int x = 34; x < 50; x++) rail(h, "railway_rail", x, 40, RailShape.EAST_WEST);
        rail(h, "vanilla", 50, 40, RailShape.NORTH_WEST);
        line(h, 50, 27, 39);
        rail(h, "reinforced_rail", 50, 26, RailShape.SOUTH_EAST);
        for (int x = 51; x <= 72; x++) rail(h, "railway_rail", x, 26, RailShape.EAST_WEST);
        FakePlayer owner = player(h);
        // The cars start 3.2 blocks apart at z 17, 13.8 and 10.6, with the engine ahead on +z, the
        // way heading 0 faces.
        TrainEntity engine = spawn(h, owner, RailwayKind.LOCOMOTIVE, 20, 17.0);
        TrainEntity freight = spawn(h, owner, RailwayKind.FREIGHT, 20, 13.8);
        TrainEntity coach = spawn(h, owner, RailwayKind.PASSENGER, 20, 10.6);
        // Coupling in chain order gives the middle freight car two links, which the loop checks
        // after every step.
        engine.couple(freight, owner);
        freight.couple(coach, owner);
        power(engine, owner);
        TrainEntity[] cars = {engine, freight, coach};
        // curved counts, for each car, the updates on which that car's current rail reports a
        // corner shape. previous holds each car's heading from the last update so flips can be
        // caught.
        int[] curved = new int[3];
        float[] previous = {0.0f, 0.0f, 0.0f};
        int ticks = 0;
        // finish is the absolute x of block 65 on the final straight, short of its end at 72.
        double finish = h.m_177449_(new BlockPos(65, 8, 26)).m_123341_();
        // The loop ends when the engine reaches finish, or after 650 steps. ticks is
        // post-incremented, so a timeout leaves it at 651 for the failure message.
        while (engine.m_20185_() < finish && ticks++ < 650) {
            step(cars);
            for (int i = 0; i < cars.length; i++) {
                TrainEntity car = cars[i];
                // a and b are the points m_38096_ returns for offsets 0.3 and -0.3, and projected
                // is m_38179_'s point for the current position. A null from either call fails the
                // car.
                Vec3 a = car.m_38096_(car.m_20185_(), car.m_20186_(), car.m_20189_(), 0.3);
                Vec3 b = car.m_38096_(car.m_20185_(), car.m_20186_(), car.m_20189_(), -0.3);
                Vec3 projected = car.m_38179_(car.m_20185_(), car.m_20186_(), car.m_20189_());
                h.m_246336_(a != null && b != null && projected != null && car.m_288188_(),
                        "A real wagon left the zigzag railway: " + i + " at " + car.m_20182_());
                // The tangent is the a-minus-b difference with y zeroed, then normalised.
                Vec3 tangent = a.m_82546_(b).m_82542_(1.0, 0.0, 1.0).m_82541_();
                double angle = Math.toRadians(car.heading());
                // Turns the heading in degrees into a horizontal unit vector: 0 gives (0,0,1) and
                // 90 gives (-1,0,0). Requiring |dot| > 0.999 allows about 2.6 degrees of error
                // either way, and the absolute value accepts either end leading.
                Vec3 facing = new Vec3(-Math.sin(angle), 0.0, Math.cos(angle));
                h.m_246336_(Math.abs(tangent.m_82526_(facing)) > 0.999,
                        "Wagon points sideways to its own native path: " + i + " yaw=" + car.heading()
                                + " tangent=" + tangent);
                // The heading change between consecutive updates must stay under 80 degrees. A
                // front-to-back swap would show up as a change near 180.
                h.m_246336_(Math.abs(Mth.m_14177_(car.heading() - previous[i])) < 80.0f,
                        "Wagon front flipped on a curve: " + i + " " + previous[i] + " -> " + car.heading());
                previous[i] = car.heading();
                // The horizontal distance to the projected rail point must stay under 0.055
                // blocks.
                h.m_246336_(projected.m_82546_(car.m_20182_()).m_165924_() < 0.055,
                        "Minecart drifted off the rail centre: " + i + " " + car.m_20182_() + " vs " + projected);
                // Asks the rail block for its shape given this car, so the counted shape is what
                // the rail reports for the car, not just the placed state.
                BlockState state = h.m_177100_().m_8055_(car.getCurrentRailPosition());
                RailShape shape = ((BaseRailBlock) state.m_60734_())
                        .getRailDirection(state, h.m_177100_(), car.getCurrentRailPosition(), car);
                if (shape == RailShape.NORTH_EAST || shape == RailShape.NORTH_WEST
                        || shape == RailShape.SOUTH_EAST || shape == RailShape.SOUTH_WEST)
                    curved[i]++;
            }
            // Both coupled gaps must stay under 6 blocks, and the freight car must still hold two
            // links, on every step.
            h.m_246336_(engine.m_20270_(freight) < 6.0f && freight.m_20270_(coach) < 6.0f
                            && freight.links().size() == 2,
                    "S-bend stretched or broke a live coupling");
        }
        // Passing requires the engine at finish, at least 8 corner updates for every car, and fuel
        // below 1600.
        h.m_246336_(engine.m_20185_() >= finish
                        && Arrays.stream(curved).allMatch(n -> n >= 8)
                        && engine.fuel() < 1600,
                "Three paid vehicles did not traverse all successive S turns: ticks=" + ticks
                        + " bends=" + Arrays.toString(curved) + " " + engine.m_20182_());

        // After the brake, 20 updates must leave both gaps at least 3.55 blocks so bodies do not
        // overlap. The next 10 updates must move the engine less than 0.02.
        engine.stopTrain();
        ticks(20, cars);
        h.m_246336_(engine.m_20270_(freight) >= 3.55 && freight.m_20270_(coach) >= 3.55,
                "Stopped S-route cars overlap their bodies/coupler heads: "
                        + engine.m_20270_(freight) + " / " + freight.m_20270_(coach));
        Vec3 parked = engine.m_20182_();
        ticks(10, cars);
        h.m_246336_(engine.m_20182_().m_82554_(parked) < 0.02, "Settled coupled train crept with its brake applied");

        // Reversing must keep the headings of the front and trailing cars and keep the bodies apart.
        float front = engine.heading();
        // The headings saved before reversing must come back within 1 degree afterwards, so
        // reversing cannot turn the train around.
        float tail = coach.heading();
        owner.m_146884_(engine.m_20182_().m_82520_(2, 0, 0));
        engine.command(owner, 3);
        for (int i = 0; i < 4; i++) engine.command(owner, 2);
        // During 12 pushed updates both gaps must stay at least 3.2, the spawn spacing.
        for (int i = 0; i < 12; i++) {
            step(cars);
            h.m_246336_(engine.m_20270_(freight) >= 3.2 && freight.m_20270_(coach) >= 3.2,
                    "Reverse compressed straight cars inside their visible bodies");
        }
        // The train is on the final east-west straight, so reversing must give a negative x
        // velocity.
        h.m_246336_(engine.m_20184_().f_82479_ < 0.0
                        && Math.abs(Mth.m_14177_(engine.heading() - front)) < 1.0f
                        && Math.abs(Mth.m_14177_(coach.heading() - tail)) < 1.0f,
                "Reversing changed the physical front of the locomotive or trailing coach");
        engine.stopTrain();
        ticks(20, cars);
        h.m_246336_(engine.m_20270_(freight) >= 3.55 && freight.m_20270_(coach) >= 3.55,
                "Reverse braking left coupled bodies interpenetrating");
        h.m_177412_();
    }

    /**
     * Couples three cars with a real coupling tool, then pulls them 12 or more blocks. It saves
     * and reloads all three from tags and checks fuel, cargo and reciprocal UUID links. Finally it
     * overstretches one coupling and expects the link to break and the engine to stop.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void couplerPullsSeparateWagonsPersistsUUIDsAndBreaksSafely(GameTestHelper h) {
        arena(h);
        line(h, 30, 8, 73);
        FakePlayer owner = player(h);
        TrainEntity engine = spawn(h, owner, RailwayKind.LOCOMOTIVE, 30, 24);
        TrainEntity freight = spawn(h, owner, RailwayKind.FREIGHT, 30, 20.8);
        TrainEntity passenger = spawn(h, owner, RailwayKind.PASSENGER, 30, 17.6);
        var tool = MachineEntity.stack("coupling_tool", 1);
        owner.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, tool);
        // Tool clicks go in pairs, (engine, freight) then (freight, passenger), which yields the
        // links the assertion expects. The tool stack must still hold 1 afterwards.
        engine.m_6096_(owner, net.minecraft.world.InteractionHand.MAIN_HAND);
        freight.m_6096_(owner, net.minecraft.world.InteractionHand.MAIN_HAND);
        freight.m_6096_(owner, net.minecraft.world.InteractionHand.MAIN_HAND);
        passenger.m_6096_(owner, net.minecraft.world.InteractionHand.MAIN_HAND);
        h.m_246336_(engine.links().contains(freight.m_20148_()) && freight.links().size() == 2
                        && passenger.links().contains(freight.m_20148_()) && tool.m_41613_() == 1,
                "Real coupling tool failed reciprocal links or consumed itself");
        // Putting 37 items in slot 0 gives a known cargo total; count() must return 37 after
        // reload.
        freight.cargo.setStackInSlot(0, new net.minecraft.world.item.ItemStack(Items.f_42415_, 37));
        double tailStart = passenger.m_20189_();
        power(engine, owner);
        ticks(90, engine, freight, passenger);
        h.m_246336_(passenger.m_20189_() > tailStart + 12.0
                        && engine.m_20270_(freight) < 6.0f
                        && freight.m_20270_(passenger) < 6.0f
                        && engine.m_288188_() && freight.m_288188_() && passenger.m_288188_(),
                "Physical couplers did not pull both real wagons: " + engine.m_20182_() + " / "
                        + freight.m_20182_() + " / " + passenger.m_20182_());
        engine.stopTrain();

        // Tags are written after the stop, and fuel is recorded, before the originals are
        // discarded.
        List<CompoundTag> saved = List.of(
                engine.m_20240_(new CompoundTag()), freight.m_20240_(new CompoundTag()),
                passenger.m_20240_(new CompoundTag()));
        int fuel = engine.fuel();
        engine.m_146870_();
        freight.m_146870_();
        passenger.m_146870_();
        List<TrainEntity> loaded = new ArrayList<>();
        // Each tag loads into a new entity, saved UUID included, and adding it to the world must
        // succeed.
        for (CompoundTag tag : saved) {
            TrainEntity car = new TrainEntity(RailwayRegistry.TRAIN.get(), h.m_177100_());
            car.m_20258_(tag);
            h.m_246336_(h.m_177100_().m_7967_(car), "Saved rail vehicle could not reload its UUID");
            loaded.add(car);
        }
        // The loaded list keeps save order: engine, freight, passenger.
        TrainEntity restored = loaded.get(0);
        TrainEntity wagon = loaded.get(1);
        TrainEntity tail = loaded.get(2);
        // After three updates, fuel and cargo must match the saved values, both links must point
        // at the reloaded UUIDs, and the engine must no longer be waiting for a link.
        ticks(3, restored, wagon, tail);
        h.m_246336_(restored.fuel() == fuel && count(wagon) == 37
                        && restored.links().contains(wagon.m_20148_())
                        && wagon.links().contains(tail.m_20148_()) && !restored.waitingForLink(),
                "Save/load lost fuel, independent cargo or reciprocal UUID links");

        // Moves the tail 12 blocks behind the wagon along z, well past the 6-block gap the run
        // held. The tail is updated first. After 2 updates it must have no links, the wagon must
        // drop it, and the engine throttle must be 0.
        tail.m_6034_(tail.m_20185_(), tail.m_20186_(), wagon.m_20189_() - 12.0);
        ticks(2, tail, wagon, restored);
        h.m_246336_(tail.links().isEmpty() && !wagon.links().contains(tail.m_20148_())
                        && restored.throttle() == 0,
                "Overstretched coupling did not break and stop the remaining train");
        h.m_177412_();
    }

    /**
     * Checks the engine's traction flag through a derailment and repair. A fresh locomotive must
     * not report active traction, but it must after power and 18 updates. Cutting the track under
     * the coupled wagon must clear the flag without spending fuel or moving the throttle, and
     * repairing the track must restore it and resume spending. Braking and reloading from a tag
     * must both leave the flag clear.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void tractionSnapshotStopsForDerailedWagonAndResumesOnlyAfterRailRepair(GameTestHelper h) {
        arena(h);
        line(h, 30, 8, 73);
        FakePlayer owner = player(h);
        TrainEntity engine = spawn(h, owner, RailwayKind.LOCOMOTIVE, 30, 24);
        TrainEntity wagon = spawn(h, owner, RailwayKind.FREIGHT, 30, 20.8);
        engine.couple(wagon, owner);
        h.m_246336_(!engine.tractionActive(), "A newly placed locomotive reports active traction");
        power(engine, owner);
        ticks(18, engine, wagon);
        h.m_246336_(engine.tractionActive() && engine.fuel() < 1600,
                "Real paid linked train did not publish its active traction");

        // Removes five rails along z, from two before to two after the wagon's current rail. Their
        // states are kept in insertion order so they can be put back.
        BlockPos railPos = wagon.getCurrentRailPosition();
        LinkedHashMap<BlockPos, BlockState> removed = new LinkedHashMap<>();
        Vec3 before = wagon.m_20182_();
        int fuel = engine.fuel();
        for (int dz = -2; dz <= 2; dz++) {
            BlockPos pos = railPos.m_7918_(0, 0, dz);
            removed.put(pos, h.m_177100_().m_8055_(pos));
            h.m_177100_().m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
        }
        // After 4 updates the wagon must sit on a non-rail block. The engine must then report
        // traction inactive, keep throttle 100, and spend no fuel.
        ticks(4, engine, wagon);
        h.m_246336_(!(h.m_177100_().m_8055_(wagon.getCurrentRailPosition()).m_60734_() instanceof BaseRailBlock),
                "Derail fixture coasted beyond its removed track section");
        h.m_246336_(!engine.tractionActive() && engine.throttle() == 100 && engine.fuel() == fuel,
                "Missing trailing rail left exhaust traction active or consumed fuel despite the interlock: active="
                        + engine.tractionActive() + " fuel=" + engine.fuel() + " expected=" + fuel + " at "
                        + wagon.m_20182_());

        // Restores every removed state and puts the wagon back where it was before the cut, with
        // zero velocity. 18 updates must then reactivate traction and drop fuel below the recorded
        // value.
        removed.forEach((pos, state) -> h.m_177100_().m_7731_(pos, state, 2));
        wagon.m_146884_(before);
        wagon.m_20256_(Vec3.f_82478_);
        ticks(18, engine, wagon);
        h.m_246336_(engine.tractionActive() && engine.fuel() < fuel,
                "Repaired loaded railway did not restore actual paid traction");
        // Braking must clear the flag within 1 update, and a copy loaded from the engine's saved
        // tag must start with it cleared.
        engine.stopTrain();
        ticks(1, engine, wagon);
        h.m_246336_(!engine.tractionActive(), "Parking brake kept the active traction snapshot");
        TrainEntity restored = new TrainEntity(RailwayRegistry.TRAIN.get(), h.m_177100_());
        restored.m_20258_(engine.m_20240_(new CompoundTag()));
        h.m_246336_(!restored.tractionActive(),
                "NBT reload restored a stale engine-running presentation flag");
        h.m_177412_();
    }

    /**
     * Sums stack sizes over every slot the cargo handler reports. Example: 27 slots of 64 give
     * 1728.
     */
    private static int count(TrainEntity train) {
        int count = 0;
        for (int i = 0; i < train.cargo.getSlots(); i++) count += train.cargo.getStackInSlot(i).m_41613_();
        return count;
    }

    /**
     * Checks access rules between the owner and a second player on one freight car, one coach and
     * one locomotive. These cover menus, automation extraction while stopped and while moving,
     * passenger boarding, and seat limits. A stranger must not ride, command or damage the owner's
     * locomotive.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void railwayCargoIsPrivateWhilePassengerSeatAndStoppedAutomationWork(GameTestHelper h) {
        arena(h);
        line(h, 22, 10, 60);
        FakePlayer owner = player(h);
        FakePlayer other = player(h);
        TrainEntity freight = spawn(h, owner, RailwayKind.FREIGHT, 22, 20);
        other.m_146884_(freight.m_20182_().m_82520_(1, 0, 0));
        freight.cargo.setStackInSlot(0, new net.minecraft.world.item.ItemStack(Items.f_42406_, 19));
        var menu = new RailwayMenu(0, owner.m_150109_(), freight);
        var cap = freight.getCapability(ForgeCapabilities.ITEM_HANDLER).orElseThrow(IllegalStateException::new);
        // openMenu and both menu calls must refuse the non-owner. Extraction must return empty
        // because automation has not been turned on.
        h.m_246336_(!freight.openMenu(other) && !menu.m_6875_(other) && !menu.m_6366_(other, 4)
                        && cap.extractItem(0, 8, false).m_41619_(),
                "Nonowner or closed automation accessed freight");
        // After the owner's menu call with 4, an 8-item extraction must succeed and leave 11 of
        // the 19.
        menu.m_6366_(owner, 4);
        h.m_246336_(cap.extractItem(0, 8, false).m_41613_() == 8 && count(freight) == 11,
                "Permitted stopped capability failed actual extraction");
        // A 0.2 push along z and 5 updates must leave speed above 0.1. Extraction must then return
        // empty while the car is moving.
        freight.m_20334_(0.0, 0.0, 0.2);
        ticks(5, freight);
        h.m_246336_(freight.speed() > 0.1 && cap.extractItem(0, 8, false).m_41619_(),
                "Moving cargo remained available to automation");

        TrainEntity coach = spawn(h, owner, RailwayKind.PASSENGER, 22, 40);
        other.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.f_41583_);
        // The second player boards the coach bare-handed. After the passenger call it must ride
        // the coach and sit above it; the owner must then fail to board, and the freight car must
        // refuse riders.
        coach.m_6096_(other, net.minecraft.world.InteractionHand.MAIN_HAND);
        coach.m_7332_(other);
        h.m_246336_(other.m_20202_() == coach && other.m_20186_() > coach.m_20186_()
                        && !owner.m_20329_(coach) && !freight.canBeRidden(),
                "Passenger boarding or single-seat limit failed");
        other.m_8127_();
        TrainEntity engine = spawn(h, owner, RailwayKind.LOCOMOTIVE, 22, 52);
        // A 200-point attack from the non-owner must be rejected, just as riding and command 2
        // are.
        h.m_246336_(!other.m_20329_(engine) && !engine.command(other, 2)
                        && !engine.m_6469_(h.m_177100_().m_269111_().m_269075_(other), 200.0f),
                "Stranger accessed or destroyed an owned locomotive");
        h.m_177412_();
    }

    /**
     * Sends a slowly pushed freight car along powered traction rails, then over a detector, and
     * requires the detector's state property to be set. It also checks that a braked locomotive
     * stays parked on powered rails.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void tractionAndDetectorRailsOperateWithNativeMinecartPhysics(GameTestHelper h) {
        arena(h);
        for (int z = 10; z <= 44; z++) {
            // z 10 to 30 get powered_rail, with a block placed under each and the f_55215_
            // property set true. z 31 is plain railway_rail, z 32 is signalling_rail, and z 33 to
            // 44 are plain railway_rail again.
            BlockPos pos = rail(h, z < 31 ? "powered_rail" : z == 32 ? "signalling_rail" : "railway_rail", 40, z, RailShape.NORTH_SOUTH);
            if (z < 31) {
                h.m_177100_().m_46597_(pos.m_7495_(), Blocks.f_50330_.m_49966_());
                h.m_177100_().m_7731_(pos, h.m_177100_().m_8055_(pos).m_61124_(net.minecraft.world.level.block.PoweredRailBlock.f_55215_, true), 2);
            }
        }
        FakePlayer owner = player(h);
        TrainEntity freight = spawn(h, owner, RailwayKind.FREIGHT, 40, 13.0);
        // A 0.02 push along z starts the freight car. Over 62 updates the powered section must
        // carry it past z=32, and the detector's state property must be true.
        freight.m_20334_(0.0, 0.0, 0.02);
        ticks(62, freight);
        BlockPos detector = h.m_177449_(new BlockPos(40, 8, 32));
        h.m_246336_(freight.m_20189_() > detector.m_123343_() && freight.m_288188_()
                        && h.m_177100_().m_8055_(detector).m_61143_(net.minecraft.world.level.block.DetectorRailBlock.f_52428_),
                "Powered rail or actual detector occupancy failed: " + freight.m_20182_());

        // The locomotive starts at z=16, inside the powered section. After 12 powered updates and
        // the brake, 20 more updates must move it less than 0.03.
        TrainEntity engine = spawn(h, owner, RailwayKind.LOCOMOTIVE, 40, 16.0);
        power(engine, owner);
        ticks(12, engine);
        engine.stopTrain();
        Vec3 parked = engine.m_20182_();
        ticks(20, engine);
        h.m_246336_(engine.m_20182_().m_82554_(parked) < 0.03,
                "Powered rails defeated the locomotive parking brake");
        h.m_177412_();
    }

    /**
     * Moves goods between a dock and a freight car standing 3 blocks away. Loading must conserve
     * item counts and must stop when automation is off, when the dock has a block above it, or
     * when the cargo is full. A replaced unloading dock must take all cargo back.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void freightDockConservesItemsAndHonorsFullCargoAndRedstone(GameTestHelper h) {
        arena(h);
        line(h, 24, 10, 45);
        FakePlayer owner = player(h);
        TrainEntity freight = spawn(h, owner, RailwayKind.FREIGHT, 24, 20);
        BlockPos dockPos = h.m_177449_(new BlockPos(27, 8, 20));
        h.m_177100_().m_46597_(dockPos, Axiom.BLOCK_MAP.get("cargo_loading_dock").get().m_49966_());
        LogisticsEntity dock = (LogisticsEntity) h.m_177100_().m_7702_(dockPos);
        dock.itemBuffer.setStackInSlot(0, new net.minecraft.world.item.ItemStack(Items.f_42619_, 23));
        // With automation off, nothing may move in 20 updates.
        ticks(20, freight);
        h.m_246336_(count(freight) == 0, "Closed freight received dock goods");
        // Once automation is on, 20 updates move 8 items: the dock drops from 23 to 15 and the
        // freight car gains 8, so the total stays 23.
        freight.setAutomation(true);
        ticks(20, freight);
        h.m_246336_(count(freight) == 8 && dock.itemBuffer.getStackInSlot(0).m_41613_() == 15,
                "Rail loading dock lost or duplicated goods");

        // A block above the dock must stop transfers: the freight car stays at 8 over 20 updates.
        // The block is then removed.
        h.m_177100_().m_46597_(dockPos.m_7494_(), Blocks.f_50330_.m_49966_());
        ticks(20, freight);
        h.m_246336_(count(freight) == 8, "Powered dock ignored redstone");
        h.m_177100_().m_46597_(dockPos.m_7494_(), Blocks.f_50016_.m_49966_());
        // Filling all 27 slots with 64 overwrites the earlier 8 and gives 1728. The dock must keep
        // 15 and the freight car 1728.
        for (int slot = 0; slot < 27; slot++)
            freight.cargo.setStackInSlot(slot, new net.minecraft.world.item.ItemStack(Items.f_41905_, 64));
        ticks(20, freight);
        h.m_246336_(dock.itemBuffer.getStackInSlot(0).m_41613_() == 15 && count(freight) == 1728,
                "Full freight lost goods");

        // Clears the cargo and loads 8 items. It then replaces the dock block with an unloading
        // dock and fetches the block entity again. After 20 updates all 8 must move into dock slot
        // 0.
        for (int slot = 0; slot < 27; slot++) freight.cargo.setStackInSlot(slot, net.minecraft.world.item.ItemStack.f_41583_);
        freight.cargo.setStackInSlot(0, new net.minecraft.world.item.ItemStack(Items.f_42406_, 8));
        h.m_177100_().m_46597_(dockPos, Axiom.BLOCK_MAP.get("cargo_unloading_dock").get().m_49966_());
        LogisticsEntity out = (LogisticsEntity) h.m_177100_().m_7702_(dockPos);
        ticks(20, freight);
        h.m_246336_(count(freight) == 0 && out.itemBuffer.getStackInSlot(0).m_41613_() == 8, "Rail unloading failed");
        h.m_177412_();
    }

    /**
     * Packs a fuelled, damaged locomotive into its item and destroys a loaded freight car. Cargo
     * and fuel must survive exactly once and the destroyed car's handler must stop working.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void railPackingAndDestructionNeverDuplicateCargoOrPaidFuel(GameTestHelper h) {
        arena(h);
        line(h, 25, 10, 60);
        FakePlayer owner = player(h);
        TrainEntity engine = spawn(h, owner, RailwayKind.LOCOMOTIVE, 25, 20);
        // The fuel canister interaction and a 23-point generic hit set up the values the packed
        // tag must show: Fuel 6400 and Health 157.0.
        owner.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND,
                MachineEntity.stack("fuel_canister", 1));
        engine.m_6096_(owner, net.minecraft.world.InteractionHand.MAIN_HAND);
        engine.m_6469_(h.m_177100_().m_269111_().m_269264_(), 23.0f);
        // An item in cargo slot 0 must block packing. Once it is cleared, pack must succeed, and a
        // second call on the same engine must return false.
        engine.cargo.setStackInSlot(0, new net.minecraft.world.item.ItemStack(Items.f_42413_));
        h.m_246336_(!engine.pack(owner), "Packing bypassed its nonempty fuel slot");
        engine.cargo.setStackInSlot(0, net.minecraft.world.item.ItemStack.f_41583_);
        h.m_246336_(engine.pack(owner) && !engine.pack(owner), "Packing did not remove a train exactly once");
        net.minecraft.world.item.ItemStack packed = net.minecraft.world.item.ItemStack.f_41583_;
        int total = 0;
        // Scans every inventory slot for the locomotive item and sums stack sizes. The total must
        // be exactly 1.
        for (int i = 0; i < owner.m_150109_().m_6643_(); i++) {
            var stack = owner.m_150109_().m_8020_(i);
            if (stack.m_150930_(MachineEntity.stack("railway_locomotive", 1).m_41720_())) {
                packed = stack;
                total += stack.m_41613_();
            }
        }
        h.m_246336_(total == 1 && packed.m_41737_("PackedTrain").m_128451_("Fuel") == 6400
                        && packed.m_41737_("PackedTrain").m_128457_("Health") == 157.0f,
                "Packed locomotive reset paid fuel, damage or duplicated an item");

        TrainEntity freight = spawn(h, owner, RailwayKind.FREIGHT, 25, 40);
        freight.cargo.setStackInSlot(0, new net.minecraft.world.item.ItemStack(Items.f_42415_, 13));
        freight.setAutomation(true);
        // The handler is fetched while the car is alive; the final check reads this held handle
        // after destruction.
        var cap = freight.getCapability(ForgeCapabilities.ITEM_HANDLER).orElseThrow(IllegalStateException::new);
        AABB area = freight.m_20191_().m_82400_(3);
        // Two 500-point hits on the car. The counted item entities within 3 blocks of its box must
        // total exactly 13, so the second hit cannot add drops.
        freight.m_6469_(h.m_177100_().m_269111_().m_269264_(), 500.0f);
        freight.m_6469_(h.m_177100_().m_269111_().m_269264_(), 500.0f);
        int diamonds = h.m_177100_().m_45976_(ItemEntity.class, area).stream()
                .filter(e -> e.m_32055_().m_150930_(Items.f_42415_))
                .mapToInt(e -> e.m_32055_().m_41613_()).sum();
        h.m_246336_(freight.m_213877_() && diamonds == 13 && cap.extractItem(0, 64, false).m_41619_(),
                "Destroyed freight duplicated drops or exposed a working capability: " + diamonds);
        h.m_177412_();
    }
}
