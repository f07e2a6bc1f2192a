/*
 * Runs world-level checks of vehicles turned to diagonal yaw, each test rebuilding a flat arena,
 * spawning vehicles through shared helpers and asserting on positions, health and entity lookups
 * before marking success. The helpers share one spawn point and one owner setup, so each test
 * removes or repositions a vehicle before spawning the next one. Movement tests compare the
 * oriented part prisms from VehicleCollisionGeometry with the real block shapes near them through
 * clear. Multipart tests follow body-part targets through ray picks, damage, boarding, save and
 * reload, and shots between owners.
 */
package dev.axiom.industrial.testing;

import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.vehicle.VehicleArmament;
import dev.axiom.industrial.vehicle.VehicleBodyPart;
import dev.axiom.industrial.vehicle.VehicleCollisionGeometry;
import dev.axiom.industrial.vehicle.VehicleEntity;
import dev.axiom.industrial.vehicle.VehicleGeometry;
import dev.axiom.industrial.vehicle.VehicleKind;
import dev.axiom.industrial.vehicle.VehicleRegistry;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for vehicles at diagonal yaw.
 *
 * <p>Covers movement through exact diagonal stone alleys where rotated axis-aligned collision boxes
 * would report false contacts, oriented prism sweeps and SAT checks against real walls and ceilings,
 * vehicle-to-vehicle contact, and the handling of multipart body targets for picking, damage,
 * boarding, reload and owner protection.
 */
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class VehicleDiagonalGameTests {
    private VehicleDiagonalGameTests() {}

    /**
     * Removes any vehicles left in the arena box, then rewrites blocks 10..60 on x and z: layer y
     * 7 becomes the floor block and y 8..17 are reset to the other block. The AABB reaches 61
     * because it spans block corners, so block 60 is fully covered. Every test calls this first so
     * earlier walls or vehicles cannot affect it.
     */
    private static void arena(GameTestHelper helper) {
        AABB area = new AABB(helper.m_177449_(new BlockPos(10, 7, 10)),
            helper.m_177449_(new BlockPos(61, 20, 61)));
        helper.m_177100_().m_45976_(VehicleEntity.class, area).forEach(Entity::m_146870_);
        for (BlockPos pos : BlockPos.m_121976_(10, 7, 10, 60, 17, 60)) {
            helper.m_177100_().m_7731_(helper.m_177449_(pos),
                pos.m_123342_() == 7 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 2);
        }
    }

    /**
     * Converts structure-relative coordinates to absolute ones by adding the absolute position of
     * relative block zero, so fractional offsets such as 35.5 stay exact.
     */
    private static Vec3 point(GameTestHelper helper, double x, double y, double z) {
        BlockPos origin = helper.m_177449_(BlockPos.f_121853_);
        return new Vec3(origin.m_123341_() + x, origin.m_123342_() + y, origin.m_123343_() + z);
    }

    /**
     * Creates a survival-mode fake player with a fresh random UUID and places it at the far corner
     * (58, 8, 58), away from the spawn point at 35.5.
     */
    private static FakePlayer owner(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "DiagonalDriver"));
        player.m_143403_(GameType.SURVIVAL);
        player.m_146884_(point(helper, 58D, 8D, 58D));
        return player;
    }

    /**
     * Every vehicle spawns at the same block centre on top of the floor (y 8) with yaw 45 and the
     * given player as owner. Callers spawning a second vehicle must move it or remove the first.
     */
    private static VehicleEntity vehicle(GameTestHelper helper, FakePlayer player, VehicleKind kind) {
        VehicleEntity vehicle = new VehicleEntity(VehicleRegistry.VEHICLE.get(), helper.m_177100_());
        vehicle.configure(kind, player.m_20148_());
        vehicle.m_146884_(point(helper, 35.5D, 8D, 35.5D));
        // Prove both geometry and movement at the fully skewed yaw.
        vehicle.m_146922_(45F);
        helper.m_177100_().m_7967_(vehicle);
        return vehicle;
    }

    /**
     * With add true it places walls on two block diagonals, x+z = 71+gap and x+z = 69-gap, for y
     * 8..14; with add false it turns those cells back to the non-floor block. A cell with sum s
     * covers continuous sums s..s+2, so the free lane runs from 71-gap to 71+gap and is centred on
     * the spawn point (35.5+35.5 = 71). For gap 2 the walls are 2/√2 ≈ 1.41 blocks from the centre
     * line on each side.
     */
    private static void corridor(GameTestHelper helper, int gap, boolean add) {
        for (int x = 13; x <= 58; x++) {
            for (int z = 13; z <= 58; z++) {
                if (x + z == 71 + gap || x + z == 69 - gap) {
                    for (int y = 8; y <= 14; y++) {
                        helper.m_177100_().m_7731_(helper.m_177449_(new BlockPos(x, y, z)),
                            add ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
    }

    /**
     * Checks each oriented part prism against every block collision box returned inside that
     * prism's axis-aligned bounds. Boxes that only overlap the bounds pass, but any box that
     * overlaps the prism itself fails the test.
     */
    private static void clear(GameTestHelper helper, VehicleEntity vehicle) {
        for (VehicleCollisionGeometry.Prism prism : VehicleCollisionGeometry.parts(vehicle)) {
            for (VoxelShape shape : helper.m_177100_().m_186434_(vehicle, prism.bounds())) {
                for (AABB block : shape.m_83299_()) {
                    helper.m_246336_(!prism.intersects(block),
                        "Oriented body entered a real wall: " + vehicle.kind() + " " + block);
                }
            }
        }
    }

    /** Trucks, armored, hauler and aircraft bodies drive forward and reverse through diagonal alleys. */
    @GameTest(m_177046_ = "test_plant")
    public static void diagonalStoneAlleysAllowForwardAndReverseWithoutBroadBoxCorners(GameTestHelper helper) {
        arena(helper);
        FakePlayer player = owner(helper);
        boolean exercisedOldFalsePositive = false;
        for (VehicleKind kind : List.of(VehicleKind.FREIGHT_TRUCK, VehicleKind.ARMORED, VehicleKind.HEAVY_HAULER,
            VehicleKind.FIGHTER_PLANE, VehicleKind.CARGO_PLANE)) {
            // Lane half-widths follow from the corridor formula: gap 5 gives about 3.54 blocks for
            // aircraft, 3 gives about 2.12 for the heavy hauler and 2 gives about 1.41 for the
            // others.
            int gap = kind.aircraft() ? 5 : kind == VehicleKind.HEAVY_HAULER ? 3 : 2;
            corridor(helper, gap, true);
            VehicleEntity vehicle = vehicle(helper, player, kind);
            helper.m_246336_(VehicleGeometry.clearForPlacement(vehicle), "Exact diagonal body does not fit authored alley: " + kind);
            // Kept so the route can be shown to return exactly here after 36 steps one way and 36
            // back.
            Vec3 start = vehicle.m_20182_();
            for (int direction : new int[]{1, -1}) {
                for (int i = 0; i < 36; i++) {
                    // Records whether the old axis-aligned collision boxes would have touched a block here.
                    for (AABB oldBox : VehicleGeometry.collisionBoxes(vehicle)) {
                        // Each broad box is inflated by 1.0E-6 before the block query, so boxes
                        // that only touch a wall also set the flag. The flag is checked only once,
                        // at the end, so one hit from any kind and any step is enough.
                        if (helper.m_177100_().m_186434_(vehicle, oldBox.m_82406_(1.0E-6D)).iterator().hasNext()) {
                            exercisedOldFalsePositive = true;
                        }
                    }
                    Vec3 before = vehicle.m_20182_();
                    // The horizontal part (-0.25, +0.25), or its reverse, keeps x+z unchanged, so
                    // the vehicle slides along the lane's centre line. The small downward part
                    // presses it onto the floor without moving it vertically.
                    vehicle.m_6478_(MoverType.SELF, new Vec3(-0.25D * direction, -0.06D, 0.25D * direction));
                    clear(helper, vehicle);
                    // Both horizontal components must be applied in full, to within 1.0E-6. If
                    // collision trims the move even slightly, the alley was reported as blocked.
                    helper.m_246336_(Math.abs(vehicle.m_20185_() - before.f_82479_ + 0.25D * direction) < 1.0E-6D
                            && Math.abs(vehicle.m_20189_() - before.f_82481_ - 0.25D * direction) < 1.0E-6D,
                        "False diagonal corner blocked real movement: " + kind + " direction=" + direction + " step=" + i);
                    helper.m_246336_(Math.abs(vehicle.m_20186_() - start.f_82480_) < 1.0E-6D,
                        "Diagonal passage lifted the vehicle off its tyres");
                }
            }
            // 36 steps of 0.25 in each direction cancel out, so any stuck or trimmed step leaves a
            // gap from the start.
            helper.m_246336_(vehicle.m_20182_().m_82554_(start) < 1.0E-5D,
                "Forward/reverse route failed to return to its origin");
            vehicle.m_146870_();
            // The walls are removed after each kind because the next kind may use a different gap.
            corridor(helper, gap, false);
        }
        helper.m_246336_(exercisedOldFalsePositive, "The new alley did not exercise an obsolete rotated AABB collision");
        helper.m_177412_();
    }

    /** A fast move at 45 degrees stops at a real stone wall, holds still under pressure and can back away. */
    @GameTest(m_177046_ = "test_plant")
    public static void rotatedFastSweepStopsAtRealStoneAndCanBackAway(GameTestHelper helper) {
        arena(helper);
        FakePlayer player = owner(helper);
        // Builds a solid wall across the arena in the plane z = 47, from y 8 to 16, 11.5 blocks
        // ahead of the spawn point.
        for (int x = 10; x <= 60; x++) {
            for (int y = 8; y <= 16; y++) {
                helper.m_177100_().m_7731_(helper.m_177449_(new BlockPos(x, y, 47)), Blocks.f_50069_.m_49966_(), 2);
            }
        }
        for (VehicleKind kind : List.of(VehicleKind.FREIGHT_TRUCK, VehicleKind.ARMORED, VehicleKind.CARGO_PLANE,
            VehicleKind.HEAVY_TRANSPORT_PLANE)) {
            VehicleEntity vehicle = vehicle(helper, player, kind);
            Vec3 start = vehicle.m_20182_();
            // A single 25-block request would end far beyond the wall. The check requires the flag
            // field to be set and the final z to be more than 2 past the start but still short of
            // the wall plane.
            vehicle.m_6478_(MoverType.SELF, new Vec3(-5D, -0.06D, 25D));
            clear(helper, vehicle);
            helper.m_246336_(vehicle.f_19862_ && vehicle.m_20189_() > start.f_82481_ + 2D
                    && vehicle.m_20189_() < point(helper, 0D, 0D, 47D).f_82481_,
                "45-degree body tunneled through a real wall");
            Vec3 stopped = vehicle.m_20182_();
            // Pushing straight into the wall again must leave the position unchanged to within
            // 1.0E-6.
            vehicle.m_6478_(MoverType.SELF, new Vec3(0D, -0.06D, 5D));
            helper.m_246336_(vehicle.m_20182_().m_82554_(stopped) < 1.0E-6D, "Wall pressure introduced drift");
            // Reversing by 0.5 must move z back by more than 0.49, so contact alone must not hold
            // the body in place.
            vehicle.m_6478_(MoverType.SELF, new Vec3(0.5D, -0.06D, -0.5D));
            clear(helper, vehicle);
            helper.m_246336_(vehicle.m_20189_() < stopped.f_82481_ - 0.49D, "Body cannot reverse out of wall contact");
            vehicle.m_146870_();
        }
        helper.m_177412_();
    }

    /** Prism sweeps stop at the plane of contact, and SAT rejects empty corners of the rotated bounds. */
    @GameTest(m_177046_ = "test_plant")
    public static void orientedPrismSweepUsesTheActualPlaneOfContact(GameTestHelper helper) {
        // A prism at the origin, turned by π/4, against a slab whose lower face is at y 2.
        VehicleCollisionGeometry.Prism prism = new VehicleCollisionGeometry.Prism(
            Vec3.f_82478_, 1.0D, 1.0D, 3.0D, Math.PI / 4D);
        VehicleCollisionGeometry.Prism ceiling = VehicleCollisionGeometry.fromBox(
            new AABB(-10D, 2D, -10D, 10D, 3D, 10D));
        // A fraction of 0.25 of the 4-block upward sweep is a 1-block travel, which puts the
        // prism's top at y 1 when it meets the slab at y 2.
        helper.m_246336_(Math.abs(prism.sweepFraction(ceiling, new Vec3(0D, 4D, 0D)) - 0.25D) < 1.0E-9D,
            "Ceiling sweep did not stop at exactly one block");
        // This small box lies inside the prism's rotated axis-aligned bounds but in the empty
        // corner outside the prism. The check requires the bounds test to pass and the SAT test to
        // fail.
        AABB corner = new AABB(2.3D, -0.5D, 2.3D, 2.6D, 0.5D, 2.6D);
        helper.m_246336_(prism.bounds().m_82381_(corner) && !prism.intersects(corner),
            "SAT did not reject the empty 45-degree corner");
        // The move keeps x+z constant, parallel to the prism's diagonal face, so it must not reach
        // the corner box and the fraction must stay at 1.
        helper.m_246336_(prism.sweepFraction(VehicleCollisionGeometry.fromBox(corner), new Vec3(-0.25D, 0D, 0.25D)) == 1D,
            "A tangential move hit a query-only corner");
        helper.m_177412_();
    }

    /** Compact hit targets do not hide other vehicles' physical bodies from collision. */
    @GameTest(m_177046_ = "test_plant")
    public static void compactHitTargetsDoNotHideOtherPhysicalVehiclesFromBroadPhase(GameTestHelper helper) {
        arena(helper);
        FakePlayer player = owner(helper);
        for (VehicleKind kind : List.of(VehicleKind.FREIGHT_TRUCK, VehicleKind.CARGO_PLANE)) {
            VehicleEntity moving = vehicle(helper, player, kind);
            // Both vehicles are turned to yaw 0 so that their sides face each other along x.
            moving.m_146922_(0F);
            VehicleEntity standing = vehicle(helper, player, kind);
            standing.m_146922_(0F);
            double separation = kind.aircraft() ? 6.1D : 2.0D;
            // The standing vehicle is moved off the shared spawn point to 6.1 blocks (aircraft) or
            // 2.0 blocks (truck) along +x.
            standing.m_146884_(moving.m_20182_().m_82520_(separation, 0D, 0D));
            helper.m_246336_(VehicleGeometry.clearForPlacement(moving), "Side-by-side vehicles begin intersecting");
            Vec3 start = moving.m_20182_();
            // Twelve steps of 0.1 request 1.2 blocks along +x, more than the free space, so
            // contact must stop the moving vehicle.
            for (int i = 0; i < 12; i++) {
                moving.m_6478_(MoverType.SELF, new Vec3(0.1D, -0.06D, 0D));
            }
            double actual = standing.m_20185_() - moving.m_20185_();
            // The expected final gaps mean the moving vehicle advances 6.1 - 5.916 = 0.184
            // (aircraft) or 2.0 - 1.76 = 0.24 (truck) before its body touches. The second check
            // makes sure the vehicle did more than stay in place.
            double required = kind.aircraft() ? 5.9159999999999995D : 1.76D;
            helper.m_246336_(Math.abs(actual - required) < 1.0E-6D && moving.m_20185_() > start.f_82479_ + 0.1D,
                "Physical side contact was missed before smaller pick targets touched: " + kind + " distance=" + actual);
            for (VehicleCollisionGeometry.Prism movingPart : VehicleCollisionGeometry.parts(moving)) {
                for (VehicleCollisionGeometry.Prism standingPart : VehicleCollisionGeometry.parts(standing)) {
                    helper.m_246336_(!movingPart.intersects(standingPart), "Two physical vehicle bodies interpenetrate");
                }
            }
            moving.m_146870_();
            standing.m_146870_();
        }
        helper.m_177412_();
    }

    /** Nose and tail parts can be picked, pass damage to the parent and board it. */
    @GameTest(m_177046_ = "test_plant")
    public static void compactMultipartTargetsRetainNoseTailPickingAndBoarding(GameTestHelper helper) {
        arena(helper);
        FakePlayer player = owner(helper);
        for (VehicleKind kind : VehicleKind.values()) {
            VehicleEntity vehicle = vehicle(helper, player, kind);
            // Width is read while yaw is still 45. Yaw is then set to 0 and the position set
            // again, and the width must be unchanged and narrower than the footprint width.
            double width = vehicle.m_20191_().m_82362_();
            vehicle.m_146922_(0F);
            vehicle.m_146884_(vehicle.m_20182_());
            helper.m_246336_(Math.abs(width - vehicle.m_20191_().m_82362_()) < 1.0E-9D
                    && width < VehicleGeometry.footprint(kind).width(),
                "Parent hitbox still expands at 45 degrees");
            helper.m_246336_(vehicle.getParts().length == 12, "Body target count changed");
            // Indices 0 and 11 are the first and last of the 12 parts. Each must have the ID
            // parent + index + 1, must be found by one world lookup and must not be found by the
            // other.
            for (int end : new int[]{0, 11}) {
                VehicleBodyPart part = vehicle.getParts()[end];
                helper.m_246336_(helper.m_177100_().m_143317_(part.m_19879_()) == part
                        && part.m_19879_() == vehicle.m_19879_() + end + 1, "Server part ID is not its parent's reserved target");
                helper.m_246336_(helper.m_177100_().m_6815_(part.m_19879_()) == null,
                    "Child target was registered as an independent entity");
                Vec3 center = part.m_20191_().m_82399_();
                // The ray crosses the part's box centre from 5 blocks east to 5 blocks west. The
                // filter accepts only this vehicle's parts, so other entities cannot answer the
                // pick.
                Vec3 from = center.m_82520_(5D, 0D, 0D);
                Vec3 to = center.m_82520_(-5D, 0D, 0D);
                EntityHitResult hit = ProjectileUtil.m_37304_(helper.m_177100_(), player, from, to,
                    new AABB(from, to).m_82400_(0.1D), e -> e instanceof VehicleBodyPart body && body.getParent() == vehicle);
                helper.m_246336_(hit != null && hit.m_82443_() instanceof VehicleBodyPart,
                    "Actual world ray misses the nose/tail body");
                float hp = vehicle.health();
                // Damaging the picked part must succeed and lower the parent's health below the
                // value read just before.
                helper.m_246336_(hit.m_82443_().m_6469_(helper.m_177100_().m_269111_().m_269264_(), 5F)
                        && vehicle.health() < hp, "Part damage did not reach the parent");
            }
            // Interacting with the tail part boards the parent vehicle.
            player.m_146884_(vehicle.getParts()[11].m_20182_().m_82520_(2D, 0D, 0D));
            // The player stands 2 blocks east of the tail part. Interacting with the tail in the
            // main hand must succeed and leave the player riding the parent, not the part.
            helper.m_246336_(vehicle.getParts()[11].m_6096_(player, InteractionHand.MAIN_HAND).m_19077_()
                    && player.m_20202_() == vehicle, "Body hit target cannot board its parent");
            // After this call the player must still be riding the parent and be its pilot, and the
            // part must not act as a mount of its own.
            vehicle.m_7332_(player);
            helper.m_246336_(player.m_20202_() == vehicle && vehicle.pilot() == player,
                "Multipart target became a separate passenger mount");
            player.m_8127_();
            // Part IDs are copied before removal. Once the vehicle is gone, no ID may resolve to
            // an entity.
            int[] ids = java.util.Arrays.stream(vehicle.getParts()).mapToInt(Entity::m_19879_).toArray();
            vehicle.m_146870_();
            for (int id : ids) {
                helper.m_246336_(helper.m_177100_().m_143317_(id) == null, "Removed vehicle left an orphan damage target");
            }
        }
        helper.m_177412_();
    }

    /** One explosion applies once; reload rebuilds new child entities while preserving cargo. */
    @GameTest(m_177046_ = "test_plant")
    public static void multipartExplosionAppliesOnceAndReloadPreservesCargoNotChildEntities(GameTestHelper helper) {
        arena(helper);
        FakePlayer player = owner(helper);
        VehicleEntity vehicle = vehicle(helper, player, VehicleKind.FREIGHT_TRUCK);
        vehicle.cargo.setStackInSlot(4, new ItemStack(Items.f_42415_, 7));
        // One damage source object is reused for every call below, so all hits count as the same
        // explosion.
        DamageSource source = helper.m_177100_().m_269111_().m_269036_(null, null);
        float before = vehicle.health();
        // Part 0 takes the first 12 damage. Every part, including part 0, must then refuse the
        // same source.
        helper.m_246336_(vehicle.getParts()[0].m_6469_(source, 12F), "First explosion hit was rejected");
        for (VehicleBodyPart part : vehicle.getParts()) {
            helper.m_246336_(!part.m_6469_(source, 12F),
                "One explosion multiplied damage by its intersected child count");
        }
        // The parent must also refuse that source, and health must have dropped by exactly 12 in
        // total.
        helper.m_246336_(!vehicle.m_6469_(source, 12F) && Math.abs(before - vehicle.health() - 12F) < 1.0E-6D,
            "Parent duplicated its explosion hit");
        // The ID snapshot is taken before removal, so the reloaded copy's parts can be shown to
        // use new IDs.
        CompoundTag saved = vehicle.m_20240_(new CompoundTag());
        int[] previousIds = java.util.Arrays.stream(vehicle.getParts()).mapToInt(Entity::m_19879_).toArray();
        vehicle.m_146870_();
        VehicleEntity copy = new VehicleEntity(VehicleRegistry.VEHICLE.get(), helper.m_177100_());
        // The copy loads the saved tag before it is added to the level. The checks need kind,
        // cargo slot 4 (7 items) and health minus 12 to survive the reload.
        copy.m_20258_(saved);
        helper.m_246336_(helper.m_177100_().m_7967_(copy), "Reloaded vehicle could not be registered");
        helper.m_246336_(copy.kind() == VehicleKind.FREIGHT_TRUCK && copy.cargo.getStackInSlot(4).m_41613_() == 7
                && copy.health() == before - 12F, "Reload changed vehicle identity, contents or health");
        for (VehicleBodyPart part : copy.getParts()) {
            helper.m_246336_(part.getParent() == copy && helper.m_177100_().m_143317_(part.m_19879_()) == part,
                "Reload did not register its new body parts");
            // Each new part must belong to the copy, must be found by its ID and must return false
            // here.
            helper.m_246336_(!part.m_142391_(), "Child hit targets must not persist as separate vehicles");
        }
        for (int id : previousIds) {
            helper.m_246336_(helper.m_177100_().m_143317_(id) == null, "Reload retained a previous target ID");
        }
        copy.m_146870_();
        helper.m_177412_();
    }

    /** Shots at a same-owner vehicle's body part are blocked, while another owner's body takes damage. */
    @GameTest(m_177046_ = "test_plant")
    public static void multipartNoseHitsKeepOwnerProtectionAndDamageOtherOwners(GameTestHelper helper) {
        arena(helper);
        FakePlayer player = owner(helper);
        VehicleEntity shooter = vehicle(helper, player, VehicleKind.ARMORED);
        shooter.m_146922_(0F);
        // Fills the shooter with full health for its kind, 16 ammo and 2000 fuel, so the shooter
        // can fire.
        CompoundTag supply = new CompoundTag();
        supply.m_128350_("Health", shooter.kind().health);
        supply.m_128405_("Ammo", 16);
        supply.m_128405_("Fuel", 2000);
        shooter.restorePacked(supply);
        // Boarding comes before aiming. Player yaw and pitch of 0 and a target 2 blocks east and
        // 10 blocks south at yaw 90 fix the firing line.
        helper.m_246336_(player.m_20329_(shooter), "Cannot board the armed test vehicle");
        player.m_146922_(0F);
        player.m_146926_(0F);
        // The target is created with the same player as owner, so the first shot tests owner
        // protection.
        VehicleEntity target = vehicle(helper, player, VehicleKind.FREIGHT_TRUCK);
        target.m_146922_(90F);
        target.m_146884_(shooter.m_20182_().m_82520_(2D, 0D, 10D));
        VehicleArmament.GunPose gun = VehicleArmament.pose(shooter);
        Vec3 end = gun.muzzle().m_82549_(gun.direction().m_82490_(64.0D));
        // The 64-block line must miss the parent's bounding box yet still pick a body part of the
        // target, using the box widened by 1.
        helper.m_246336_(target.m_20191_().m_82371_(gun.muzzle(), end).isEmpty(),
            "Owner test ray must miss the compact parent");
        EntityHitResult hit = ProjectileUtil.m_37304_(helper.m_177100_(), shooter, gun.muzzle(), end,
            new AABB(gun.muzzle(), end).m_82400_(1D),
            e -> e instanceof VehicleBodyPart part && part.getParent() == target);
        helper.m_246336_(hit != null && hit.m_82443_() instanceof VehicleBodyPart,
            "Owner test ray must strike a real nose target");
        float health = target.health();
        // The shot must fire yet leave the same-owner target's health unchanged. The next check
        // requires the shot to end at the picked part's hit point, within 1.0E-5.
        helper.m_246336_(shooter.fire(player) && target.health() == health,
            "Child hit bypassed protection of another owned vehicle");
        helper.m_246336_(shooter.lastShotEnd().m_82554_(hit.m_82450_()) < 1.0E-5D,
            "Protected shot did not actually reach its body target: expected="
            + hit.m_82450_() + ", actual=" + shooter.lastShotEnd()
            + ", expectedMuzzle=" + gun.muzzle() + ", actualMuzzle=" + shooter.lastShotOrigin()
            + ", aim=" + shooter.aimYaw() + "," + shooter.aimPitch());
        // Tick the shooter enough for the armament to fire again.
        for (int i = 0; i < 26; i++) {
            // Each of the 26 iterations advances the tick counter and runs one tick, so the
            // armament can fire again.
            shooter.f_19797_++;
            shooter.m_8119_();
        }
        // Giving the target a random owner turns it into another owner's vehicle. Health is read
        // again after this call, so the next check measures only the shot.
        target.configure(VehicleKind.FREIGHT_TRUCK, UUID.randomUUID());
        health = target.health();
        // A second shot must now take exactly 16 health, a single normal hit with no extra damage
        // from several parts.
        helper.m_246336_(shooter.fire(player) && Math.abs(health - target.health() - 16F) < 1.0E-6D,
            "Other owner's child target must receive exactly one normal vehicle shot");
        player.m_8127_();
        shooter.m_146870_();
        target.m_146870_();
        helper.m_177412_();
    }
}
