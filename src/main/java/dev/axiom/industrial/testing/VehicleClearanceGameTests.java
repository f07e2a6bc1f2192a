/*
 * Game tests that put each vehicle profile into a rebuilt stone arena and check its multipart
 * collision body against real blocks. The scenarios are narrow passages, one long sweep into a
 * wall, rotated empty corners, settling and flat driving, aircraft wing kerbs, deployment from a
 * packed item, save and reload, steered driving, and turret aiming. Each test first calls arena,
 * then makes a fake owner. It then loops over profiles, building each fixture and tearing it down
 * so blocks and entities don't carry into the next profile. clearParts is the shared overlap
 * check, and point and block express every coordinate relative to the test origin.
 */
package dev.axiom.industrial.testing;

import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.vehicle.VehicleArmament;
import dev.axiom.industrial.vehicle.VehicleCollisionGeometry;
import dev.axiom.industrial.vehicle.VehicleEntity;
import dev.axiom.industrial.vehicle.VehicleGeometry;
import dev.axiom.industrial.vehicle.VehicleKind;
import dev.axiom.industrial.vehicle.VehicleRegistry;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Body clearance of every vehicle profile across passages, walls, rotation, deployment and reload. */
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class VehicleClearanceGameTests {
    /**
     * First air layer above the floor. arena lays stone at FLOOR - 1, so a settled vehicle's Y
     * must equal point(h, 0, FLOOR, 0).y, which the settle and kerb tests compare against.
     */
    private static final int FLOOR = 8;

    /**
     * Resets the area every test uses: removes non-player entities inside an 80x40x80 region from
     * the origin, then clears x and z 10..64 from FLOOR up to 19 and lays a stone floor at FLOOR -
     * 1. The players are kept because the filter below excludes them.
     */
    private static void arena(GameTestHelper h) {
        AABB bounds = new AABB(h.m_177449_(BlockPos.f_121853_), h.m_177449_(new BlockPos(80, 40, 80)));
        h.m_177100_().m_6443_(Entity.class, bounds,
                        e -> !(e instanceof Player) && bounds.m_82390_(e.m_20182_()))
                .forEach(Entity::m_146870_);
        for (BlockPos p : BlockPos.m_121976_(10, FLOOR, 10, 64, 19, 64))
            h.m_177100_().m_7731_(h.m_177449_(p), Blocks.f_50016_.m_49966_(), 2);
        for (BlockPos p : BlockPos.m_121976_(10, FLOOR - 1, 10, 64, FLOOR - 1, 64))
            h.m_177100_().m_7731_(h.m_177449_(p), Blocks.f_50069_.m_49966_(), 2);
    }

    /**
     * Owner used for configure, boarding and deployment. It gets a random UUID and is parked at
     * (58, FLOOR, 58), a corner away from the fixtures built around x = 35.
     */
    private static FakePlayer owner(GameTestHelper h) {
        FakePlayer p = new FakePlayer(h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "VehicleClearance"));
        p.m_143403_(GameType.SURVIVAL);
        p.m_146922_(0);
        p.m_146884_(point(h, 58, FLOOR, 58));
        return p;
    }

    /**
     * Adds fractional offsets to the origin without rounding, so 35.5 puts an entity on a block
     * centre. For example, point(h, 35.5, FLOOR, 31.5) is the middle of block (35, FLOOR, 31) in x
     * and z.
     */
    private static Vec3 point(GameTestHelper h, double x, double y, double z) {
        BlockPos origin = h.m_177449_(BlockPos.f_121853_);
        return new Vec3(origin.m_123341_() + x, origin.m_123342_() + y, origin.m_123343_() + z);
    }

    /**
     * The kind and owner UUID are configured before yaw and position are set and the entity is
     * added. The assertion turns a refused add into a test failure that names the kind.
     */
    private static VehicleEntity vehicle(GameTestHelper h, FakePlayer owner, VehicleKind kind,
            Vec3 pos) {
        VehicleEntity v = new VehicleEntity(VehicleRegistry.VEHICLE.get(), h.m_177100_());
        v.configure(kind, owner.m_20148_());
        v.m_146922_(0);
        v.m_146884_(pos);
        h.m_246336_(h.m_177100_().m_7967_(v), "Fixture entity not added: " + kind);
        return v;
    }

    /**
     * Switches one relative block between stone and air, so the same coordinates that build a
     * fixture also remove it.
     */
    private static void block(GameTestHelper h, int x, int y, int z, boolean present) {
        h.m_177100_().m_7731_(h.m_177449_(new BlockPos(x, y, z)),
                present
                        ? Blocks.f_50069_.m_49966_()
                        : Blocks.f_50016_.m_49966_(),
                2);
    }

    /**
     * Inner passage width in blocks for each profile. The switch expression has no default, so a
     * new enum constant won't compile until it gets a width. Also used as the upper bound on body
     * width in the turret test.
     */
    private static int passageWidth(VehicleKind kind) {
        return switch (kind) {
            case WORKBOAT, PATROL_BOAT, FREIGHT_TRUCK, TANKER_TRUCK, ARMORED, TRACTOR -> 2;
            case FREIGHTER, HEAVY_HAULER, HEAVY_TANK -> 3;
            case RIVER_BARGE, FIGHTER_PLANE -> 5;
            case CARGO_PLANE, EXPEDITION_PLANE -> 7;
            case HEAVY_TRANSPORT_PLANE -> 9;
        };
    }

    /**
     * Builds or clears two walls along z 19..58, from y FLOOR to 14, leaving width air columns
     * between them. For width 3: left = 34, walls at x 33 and 37, air at 34..36, start x 35.5. For
     * width 2: left = 34, walls at 33 and 36, start x 35.0.
     */
    private static Vec3 passage(GameTestHelper h, int width, boolean present) {
        int left = 35 - width / 2;
        for (int z = 19; z <= 58; z++)
            for (int y = FLOOR; y < 15; y++) {
                block(h, left - 1, y, z, present);
                block(h, left + width, y, z, present);
            }
        // The start is z 32.5. The longest run, 25 steps of 0.4, ends at 42.5, still well inside
        // the walls, which end at z 58.
        return point(h, left + width / 2.0, FLOOR, 32.5);
    }

    /**
     * For each collision prism, collects the solid shapes the level reports within that prism's
     * axis-aligned bounds. It then asserts that none intersects the prism itself, so solids inside
     * the broad bounds but outside a rotated prism are allowed.
     */
    private static void clearParts(GameTestHelper h, VehicleEntity v, String context) {
        for (VehicleCollisionGeometry.Prism part : VehicleCollisionGeometry.parts(v))
            for (VoxelShape shape : h.m_177100_().m_186434_(v, part.bounds()))
                for (AABB box : shape.m_83299_())
                    h.m_246336_(!part.intersects(box),
                            context + " " + v.kind() + " intersects actual world solid " + box);
    }

    /**
     * Moves in repeated small steps and checks overlap after every one, so a transient overlap
     * mid-route fails the test, not just the final pose. Callers add -0.06 Y so the floor must
     * absorb the downward push.
     */
    private static void advance(GameTestHelper h, VehicleEntity v, int count, Vec3 delta,
            String context) {
        for (int i = 0; i < count; i++) {
            v.m_6478_(MoverType.SELF, delta);
            clearParts(h, v, context + " step=" + i);
        }
    }

    /**
     * Drives one tick by hand: the counter field is incremented before the tick call.
     */
    private static void step(VehicleEntity v) {
        v.f_19797_++;
        v.m_8119_();
    }

    /**
     * Packed item with deliberately distinctive contents (Fuel 1377, Ammo 7, Health kind.health -
     * 9). Later assertions compare against these exact values to prove they survive deployment and
     * reload.
     */
    private static ItemStack packed(VehicleKind kind) {
        ItemStack held = MachineEntity.stack(kind.item, 1);
        CompoundTag data = new CompoundTag();
        data.m_128405_("Fuel", 1377);
        data.m_128405_("Ammo", 7);
        data.m_128350_("Health", kind.health - 9f);
        held.m_41700_("PackedVehicle", data);
        return held;
    }

    /**
     * Puts the stack in the main hand, faces yaw 0 and uses it on the top face of ground, hitting
     * the centre of that face (block centre plus 0.5 up). The result lets callers tell FAIL from
     * success.
     */
    private static InteractionResult deploy(GameTestHelper h, FakePlayer p, ItemStack held,
            BlockPos ground) {
        p.m_21008_(InteractionHand.MAIN_HAND, held);
        p.m_146922_(0);
        return held.m_41661_(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(ground).m_82520_(0, .5, 0), Direction.UP, ground, false)));
    }

    /**
     * Finds vehicles in a box grown around the ground block, wide enough for offset spawns of
     * large aircraft.
     */
    private static List<VehicleEntity> deployed(GameTestHelper h, BlockPos ground) {
        return h.m_177100_().m_45976_(VehicleEntity.class, new AABB(ground).m_82400_(12));
    }

    @GameTest(m_177046_ = "test_plant")
    public static void allFourteenProfilesTraverseNarrowStonePassages(GameTestHelper h) {
        arena(h);
        FakePlayer p = owner(h);
        // Guard tied to passageWidth: a changed profile count fails here so the per-kind widths
        // get reviewed.
        h.m_246336_(VehicleKind.values().length == 14, "Update the explicit passage acceptance cases for new profiles");
        for (VehicleKind kind : VehicleKind.values()) {
            int width = passageWidth(kind);
            Vec3 start = passage(h, width, true);
            VehicleEntity v = vehicle(h, p, kind, start);
            h.m_246336_(VehicleGeometry.clearForPlacement(v),
                    kind + " cannot start inside a " + width + "-block stone passage");
            // 25 steps of 0.4 in z should cover exactly 10 blocks. The checks below demand that
            // exact distance, no x drift and no Y change, so any snag on a wall shows up.
            advance(h, v, 25, new Vec3(0, -.06, .4), "Narrow passage");
            h.m_246336_(Math.abs(v.m_20189_() - start.f_82481_ - 10) < 1e-5
                            && Math.abs(v.m_20185_() - start.f_82479_) < 1e-5,
                    kind + " did not pass the fixed stone passage: " + v.m_20182_().m_82546_(start));
            h.m_246336_(Math.abs(v.m_20186_() - start.f_82480_) < 1e-5,
                    kind + " climbed an imaginary corner or wing support");
            // Removing the vehicle and walls before the next kind keeps a narrower passage from
            // leaving stone inside a wider one.
            v.m_146870_();
            passage(h, width, false);
        }
        h.m_177412_();
    }

    /**
     * Wall at z 49, x 20..51, y FLOOR..15. Starting at z 31.5, a single 30-block move must stop
     * short of the wall instead of tunnelling past it.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void fastSweepsStopEveryProfileBeforeSolidWall(GameTestHelper h) {
        arena(h);
        FakePlayer p = owner(h);
        for (int x = 20; x <= 51; x++)
            for (int y = FLOOR; y < 16; y++)
                block(h, x, y, 49, true);
        for (VehicleKind kind : VehicleKind.values()) {
            Vec3 start = point(h, 35.5, FLOOR, 31.5);
            VehicleEntity v = vehicle(h, p, kind, start);
            v.m_6853_(true);
            h.m_246336_(VehicleGeometry.clearForPlacement(v), "Wall fixture initially overlaps " + kind);
            v.m_6478_(MoverType.SELF, new Vec3(0, -.06, 30));
            // The stop must be past start + 1, short of the wall's z, and must set the collision
            // flag f_19862_.
            h.m_246336_(v.m_20189_() > start.f_82481_ + 1
                            && v.m_20189_() < point(h, 0, 0, 49).f_82481_ && v.f_19862_,
                    "Fast sweep tunneled through or never reached the wall: "
                            + kind + " " + v.m_20182_());
            clearParts(h, v, "Fast wall sweep");
            Vec3 stopped = v.m_20182_();
            // Pushing another 10 blocks into the wall must leave the position unchanged within
            // 1e-5, ruling out step-up or creeping.
            v.m_6478_(MoverType.SELF, new Vec3(0, -.06, 10));
            h.m_246336_(v.m_20182_().m_82554_(stopped) < 1e-5,
                    "Repeated wall pressure moved/lifted " + kind);
            v.m_6478_(MoverType.SELF, new Vec3(0, -.06, -2));
            // After reversing 2 blocks, z must equal stopped.z - 2, so contact with the wall
            // doesn't pin the body.
            h.m_246336_(Math.abs(v.m_20189_() - stopped.f_82481_ + 2) < 1e-5,
                    "A stopped body could not reverse away from the wall: " + kind);
            clearParts(h, v, "Reverse from wall");
            v.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * Only ARMORED and FREIGHT_TRUCK are checked, at yaw 45, where the rotated body leaves empty
     * corners inside its axis-aligned query bounds.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void rotatedBodiesDoNotCollideWithEmptyDiagonalCorners(GameTestHelper h) {
        arena(h);
        FakePlayer p = owner(h);
        for (VehicleKind kind : List.of(VehicleKind.ARMORED, VehicleKind.FREIGHT_TRUCK)) {
            VehicleEntity v = vehicle(h, p, kind, point(h, 35.5, FLOOR, 35.5));
            v.m_146922_(45);
            v.m_146884_(v.m_20182_());
            AABB envelope = VehicleCollisionGeometry.queryBounds(v);
            // Picks a point 0.05 inside the max-x, max-z corner of the broad bounds, 0.3 above the
            // feet. The precondition asserts that its block lies in the envelope yet touches no
            // rotated collision box.
            Vec3 corner = new Vec3(
                    envelope.f_82291_ - .05,
                    v.m_20186_() + .3,
                    envelope.f_82293_ - .05);
            BlockPos obstacle = BlockPos.m_274446_(corner);
            h.m_246336_(envelope.m_82390_(corner)
                            && VehicleGeometry.collisionBoxes(v).stream()
                            .noneMatch(b -> b.m_82381_(new AABB(obstacle))),
                    "Diagonal fixture must occupy an empty broad-box corner: " + kind);
            // obstacle is already a world position derived from the entity, so it is set directly
            // instead of through block().
            h.m_177100_().m_7731_(obstacle, Blocks.f_50069_.m_49966_(), 2);
            h.m_246336_(VehicleGeometry.clearForPlacement(v),
                    "Empty rotated corner blocks placement: " + kind);
            Vec3 before = v.m_20182_();
            // Moving (-0.3, -0.06, 0.3) heads toward the stone corner. Both horizontal components
            // must be applied in full.
            v.m_6478_(MoverType.SELF, new Vec3(-.3, -.06, .3));
            h.m_246336_(Math.abs(v.m_20185_() - before.f_82479_ + .3) < 1e-5
                            && Math.abs(v.m_20189_() - before.f_82481_ - .3) < 1e-5,
                    "Empty rotated corner blocked actual diagonal movement: " + kind);
            clearParts(h, v, "Diagonal empty corner");
            h.m_177100_().m_7731_(obstacle, Blocks.f_50016_.m_49966_(), 2);
            v.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * Each profile is dropped from two blocks up and gets 45 hand-driven ticks. It must then
     * report the ground check and sit exactly at floor height.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void everyProfileSettlesAndMovesWithoutFloorDrift(GameTestHelper h) {
        arena(h);
        FakePlayer p = owner(h);
        double floor = point(h, 0, FLOOR, 0).f_82480_;
        for (VehicleKind kind : VehicleKind.values()) {
            VehicleEntity v = vehicle(h, p, kind, point(h, 35.5, FLOOR + 2, 35.5));
            for (int i = 0; i < 45; i++)
                step(v);
            h.m_246336_(v.m_20096_() && Math.abs(v.m_20186_() - floor) < 1e-5,
                    "Contact datum did not settle on stone: " + kind);
            for (int yaw : new int[]{0, 45, 90, 135, 180, 225, 270, 315}) {
                v.m_146922_(yaw);
                v.m_146884_(v.m_20182_());
                double a = Math.toRadians(yaw);
                // The heading vector is (-sin, cos) of yaw, so yaw 0 moves +z and yaw 90 gives
                // (-0.18, -0.06, 0). Y is rechecked after each of the eight headings so small
                // errors can't accumulate.
                advance(h, v, 5, new Vec3(-Math.sin(a) * .18, -.06, Math.cos(a) * .18), "Flat floor");
                h.m_246336_(Math.abs(v.m_20186_() - floor) < 1e-5,
                        "Multipart movement accumulated Y drift: " + kind + " yaw=" + yaw);
            }
            v.m_146870_();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void outerAircraftWingsDoNotUseLowKerbsAsLandingGear(GameTestHelper h) {
        arena(h);
        FakePlayer p = owner(h);
        for (VehicleKind kind : VehicleKind.values()) {
            if (!kind.aircraft())
                continue;
            // Kerb line one block high at x = 35 + floor(factor * modelScale). For example, with
            // scale 1.5 a non-large plane gets 35 + floor(4.5) = 39.
            int curbX = 35 + (int) Math.floor((kind.largePlane() ? 4.2 : 3.0) * kind.modelScale());
            // The kerb spans z 28..43, so it lies beside the whole run from z 32.5 to 36.1.
            for (int z = 28; z <= 43; z++)
                block(h, curbX, FLOOR, z, true);
            VehicleEntity v = vehicle(h, p, kind, point(h, 35.5, FLOOR + 2, 32.5));
            for (int i = 0; i < 45; i++)
                step(v);
            double ground = point(h, 0, FLOOR, 0).f_82480_;
            Vec3 before = v.m_20182_();
            h.m_246336_(v.m_20096_() && Math.abs(v.m_20186_() - ground) < 1e-5,
                    "Outer kerb falsely became landing gear: " + kind);
            advance(h, v, 12, new Vec3(0, -.06, .3), "Outer-wing kerb");
            // 12 steps of 0.3 must give exactly 3.6 in z with Y still at the ground.
            h.m_246336_(Math.abs(v.m_20189_() - before.f_82481_ - 3.6) < 1e-5
                            && Math.abs(v.m_20186_() - ground) < 1e-5,
                    "An outer-wing curb stopped or lifted the aircraft: " + kind);
            v.m_146870_();
            for (int z = 28; z <= 43; z++)
                block(h, curbX, FLOOR, z, false);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void aircraftDeploymentRejectsInnerRootButAllowsOuterPanelObstacles(GameTestHelper h) {
        arena(h);
        FakePlayer p = owner(h);
        // ground is the stone floor block under x, z 35. The body would spawn in the air layer
        // above it.
        BlockPos ground = h.m_177449_(new BlockPos(35, FLOOR - 1, 35));
        for (VehicleKind kind : VehicleKind.values()) {
            if (!kind.aircraft())
                continue;
            // Inner root block: x 38 and two blocks up for HEAVY_TRANSPORT_PLANE, otherwise x 37
            // and one block up.
            int rootX = kind == VehicleKind.HEAVY_TRANSPORT_PLANE ? 38 : 37;
            int wingY = FLOOR + (kind == VehicleKind.HEAVY_TRANSPORT_PLANE ? 2 : 1);
            block(h, rootX, wingY, 35, true);
            ItemStack held = packed(kind);
            ItemStack before = held.m_41777_();
            // A refused deployment must return FAIL, leave the stack equal to its copy and spawn
            // nothing.
            h.m_246336_(deploy(h, p, held, ground) == InteractionResult.FAIL
                            && ItemStack.m_41728_(held, before) && deployed(h, ground).isEmpty(),
                    "An occupied inner wing root accepted deployment or consumed the packed vehicle: "
                            + kind);
            block(h, rootX, wingY, 35, false);
            // The outer factors 4.4 and 3.1 sit slightly beyond the kerb test's 4.2 and 3.0,
            // placing the block further out along the wing.
            int outerX = 35
                    + (int) Math.floor((kind.largePlane() ? 4.4 : 3.1) * kind.modelScale());
            block(h, outerX, wingY, 35, true);
            held = packed(kind);
            // Success requires both the accepting result and the check on held that the failure
            // messages describe as consuming the packed vehicle.
            h.m_246336_(deploy(h, p, held, ground).m_19077_() && held.m_41619_(),
                    "Decorative outer wing still rejects deployment: " + kind);
            List<VehicleEntity> all = deployed(h, ground);
            h.m_246336_(all.size() == 1 && all.get(0).kind() == kind,
                    "Outer-wing deployment did not produce exactly its own profile");
            clearParts(h, all.get(0), "Outer-panel deployment");
            all.get(0).m_146870_();
            block(h, outerX, wingY, 35, false);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void rejectedVehicleDeploymentPreservesTheExactPackedItem(GameTestHelper h) {
        arena(h);
        FakePlayer p = owner(h);
        BlockPos ground = h.m_177449_(new BlockPos(35, FLOOR - 1, 35));
        for (VehicleKind kind : VehicleKind.values()) {
            // Stone at (35, FLOOR, 35) occupies the spot directly above ground where every
            // profile's body would spawn.
            block(h, 35, FLOOR, 35, true);
            ItemStack held = packed(kind);
            ItemStack before = held.m_41777_();
            h.m_246336_(deploy(h, p, held, ground) == InteractionResult.FAIL
                            && ItemStack.m_41728_(held, before) && deployed(h, ground).isEmpty(),
                    "Fuselage/body obstruction consumed, altered or spawned a packed vehicle: " + kind);
            block(h, 35, FLOOR, 35, false);
            // The retry reuses the same held stack, so the stack left unchanged by the failure is
            // the one that must deploy.
            h.m_246336_(deploy(h, p, held, ground).m_19077_() && held.m_41619_(),
                    "Clearing the real body obstruction did not allow deployment: " + kind);
            List<VehicleEntity> all = deployed(h, ground);
            h.m_246336_(all.size() == 1, "Deployment did not create exactly one entity: " + kind);
            VehicleEntity v = all.get(0);
            // The spawned entity must carry the packed Fuel, Ammo and Health values set in packed.
            h.m_246336_(v.kind() == kind && v.fuel() == 1377 && v.ammunition() == 7
                            && v.health() == kind.health - 9f,
                    "Successful retry lost packed identity/fuel/ammunition/health: " + kind);
            v.m_146870_();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void savedProfilesKeepCompactClearanceAndPaidContents(GameTestHelper h) {
        arena(h);
        FakePlayer p = owner(h);
        for (VehicleKind kind : VehicleKind.values()) {
            int width = passageWidth(kind);
            Vec3 start = passage(h, width, true);
            VehicleEntity v = vehicle(h, p, kind, start);
            // Loads the packed contents and puts 3 items in the last cargo slot. The bounds are
            // captured before saving so the reloaded box can be compared exactly.
            v.restorePacked(packed(kind).m_41737_("PackedVehicle"));
            v.cargo.setStackInSlot(kind.slots - 1, new ItemStack(Items.f_42415_, 3));
            AABB bounds = v.m_20191_();
            CompoundTag data = v.m_20240_(new CompoundTag());
            v.m_146870_();
            // The copy gets no explicit position: it comes from the saved data, so it reappears
            // inside the same passage.
            VehicleEntity copy = new VehicleEntity(VehicleRegistry.VEHICLE.get(), h.m_177100_());
            copy.m_20258_(data);
            h.m_246336_(copy.kind() == kind && copy.ownedBy(p) && copy.fuel() == 1377
                            && copy.ammunition() == 7 && copy.cargo.getStackInSlot(kind.slots - 1).m_41613_() == 3,
                    "Reload changed profile, owner or paid contents: " + kind);
            h.m_246336_(copy.m_20191_().equals(bounds),
                    "Reload reconstructed a legacy interaction box: " + kind);
            h.m_246336_(h.m_177100_().m_7967_(copy) && VehicleGeometry.clearForPlacement(copy),
                    "Reloaded compact body no longer fits the same passage: " + kind);
            // 10 steps of 0.4 must move the copy exactly 4 blocks with no Y change.
            advance(h, copy, 10, new Vec3(0, -.06, .4), "Reloaded narrow passage");
            h.m_246336_(Math.abs(copy.m_20189_() - start.f_82481_ - 4) < 1e-5
                            && Math.abs(copy.m_20186_() - start.f_82480_) < 1e-5,
                    "Reloaded vehicle lost compact motion clearance: " + kind);
            copy.m_146870_();
            passage(h, width, false);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void actualSteeringBesideWallsCannotInterpenetrateAndReverseEscapes(GameTestHelper h) {
        arena(h);
        FakePlayer p = owner(h);
        // Width 3 is one block wider than FREIGHT_TRUCK's own passage, leaving room to turn. Air
        // runs x 34..36 and the start is at x 35.5.
        Vec3 start = passage(h, 3, true);
        VehicleEntity v = vehicle(h, p, VehicleKind.FREIGHT_TRUCK, start);
        v.restorePacked(packed(v.kind()).m_41737_("PackedVehicle"));
        h.m_246336_(p.m_20329_(v), "Owner could not board steering fixture");
        float maximumYaw = 0;
        int fuelBefore = v.fuel();
        // Each tick sends the steering input, ticks, then calls m_7332_ with the rider and checks
        // every part. maximumYaw tracks the largest wrapped yaw seen.
        for (int i = 0; i < 65; i++) {
            h.m_246336_(v.acceptInput(p, 1, 1, 0, false), "Real steering input was rejected");
            step(v);
            v.m_7332_(p);
            clearParts(h, v, "Paid steering near wall tick=" + i);
            maximumYaw = Math.max(maximumYaw, Math.abs(Mth.m_14177_(v.m_146908_())));
        }
        // A turn of over one degree and a drop in fuel show that the steering input actually
        // turned the body and was paid for.
        h.m_246336_(maximumYaw > 1 && v.fuel() < fuelBefore,
                "Steering fixture never exercised a paid turn");
        Vec3 turnEnd = v.m_20182_();
        for (int i = 0; i < 90; i++) {
            h.m_246336_(v.acceptInput(p, -1, 0, 0, false), "Reverse input was rejected");
            step(v);
            v.m_7332_(p);
            clearParts(h, v, "Paid reverse near wall tick=" + i);
        }
        // After 90 reverse ticks the truck must be more than 2 blocks back in z from where turning
        // ended.
        h.m_246336_(v.m_20189_() < turnEnd.f_82481_ - 2,
                "Compact body remained wedged after reversing in a straight stone passage");
        p.m_8127_();
        v.m_146870_();
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void commonAxisSweepCannotPushAnEarlierBodyPartIntoTheOppositeCorner(
            GameTestHelper h) {
        arena(h);
        FakePlayer p = owner(h);
        // Two stones on opposite sides of a truck placed at a recorded position and yaw.
        BlockPos first = h.m_177449_(new BlockPos(38, FLOOR, 33));
        BlockPos second = h.m_177449_(new BlockPos(37, FLOOR, 36));
        h.m_177100_().m_7731_(first, Blocks.f_50069_.m_49966_(), 2);
        h.m_177100_().m_7731_(second, Blocks.f_50069_.m_49966_(), 2);
        VehicleEntity v = vehicle(h, p, VehicleKind.FREIGHT_TRUCK,
                point(h, 35.19331761661602, FLOOR, 35.169729452202276));
        v.m_146922_(74.61753f);
        v.m_146884_(v.m_20182_());
        v.m_6853_(false);
        h.m_246336_(VehicleGeometry.clearForPlacement(v),
                "Corner regression must begin with every body part clear");
        Vec3 obsoleteEndpoint =
                new Vec3(0.0848593964130935, 0, 0.3332661140192127);
        // Precondition that keeps the fixture meaningful: shifting the collision boxes by the
        // recorded offset must overlap first. If geometry changes make this false, the scenario no
        // longer reproduces the case.
        h.m_246336_(VehicleGeometry.collisionBoxes(v).stream()
                        .anyMatch(b -> b.m_82383_(obsoleteEndpoint).m_82381_(new AABB(first))),
                "The recorded old sequential-clip endpoint no longer demonstrates this corner regression");
        Vec3 start = v.m_20182_();
        Vec3 requested =
                new Vec3(0.0848593964130935, 0, 0.43173936911104766);
        v.m_6478_(MoverType.SELF, requested);
        // The move must set the collision flag yet still cover more than 0.1 horizontally (length
        // from m_165924_), with Y unchanged and every part clear afterwards.
        h.m_246336_(v.f_19862_ && v.m_20182_().m_82546_(start).m_165924_() > .1,
                "Corner motion must advance and clip, rather than teleport or refuse every movement");
        h.m_246336_(Math.abs(v.m_20186_() - start.f_82480_) < 1e-6,
                "Corner regression unexpectedly invoked step-up");
        clearParts(h, v, "Common-axis opposite-corner sweep");
        v.m_146870_();
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void independentlyAimedTankBarrelsStayVisibleWithoutWideningPhysicalBodies(
            GameTestHelper h) {
        arena(h);
        FakePlayer p = owner(h);
        for (VehicleKind kind : List.of(VehicleKind.ARMORED, VehicleKind.HEAVY_TANK)) {
            VehicleEntity v = vehicle(h, p, kind, point(h, 35.5, FLOOR, 35.5));
            h.m_246336_(p.m_20329_(v), "Owner could not board culling fixture: " + kind);
            // Body yaws 0, 90 and 45 are each paired with aims of -90 and +90. The rider's yaw and
            // the f_20885_ field are both set to bodyYaw + aim before the tick.
            for (int bodyYaw : new int[]{0, 90, 45})
                for (int aim : new int[]{-90, 90}) {
                    v.m_146922_(bodyYaw);
                    v.m_146884_(v.m_20182_());
                    p.m_146922_(bodyYaw + aim);
                    p.f_20885_ = bodyYaw + aim;
                    p.m_146926_(0);
                    step(v);
                    v.m_7332_(p);
                    // aimYaw is checked relative to the body. For example, bodyYaw 90 with aim -90
                    // sets the rider to yaw 0 and expects aimYaw -90 after wrapping.
                    h.m_246336_(Math.abs(Mth.m_14177_(v.aimYaw() - aim)) < .01,
                            "Culling fixture did not actually aim the turret: "
                                    + kind + " bodyYaw=" + bodyYaw + " aim=" + aim);
                    VehicleArmament.GunPose gun = VehicleArmament.pose(v);
                    AABB visible = v.m_6921_();
                    // Muzzle and sight must lie inside the m_6921_ box while the muzzle lies
                    // outside the m_20191_ box. This tells the culling box and the hull box apart.
                    h.m_246336_(visible.m_82390_(gun.muzzle()) && visible.m_82390_(gun.sight()),
                            "Independent barrel/sight escaped visual culling bounds: "
                                    + kind + " bodyYaw=" + bodyYaw + " aim=" + aim);
                    h.m_246336_(!v.m_20191_().m_82390_(gun.muzzle()),
                            "Gun must extend outside the physical hull in this culling fixture");
                    // Only at yaw 0 is the m_82362_ size compared with the passage width (2 for
                    // ARMORED, 3 for HEAVY_TANK).
                    if (bodyYaw == 0)
                        h.m_246336_(v.m_20191_().m_82362_() < passageWidth(kind),
                                "Fixing turret culling widened the physical body beyond its narrow passage: "
                                        + kind);
                }
            p.m_8127_();
            v.m_146870_();
        }
        h.m_177412_();
    }

    private VehicleClearanceGameTests() {
    }
}
