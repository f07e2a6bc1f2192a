/*
 * Forge game tests for the vehicle entity. Each test first clears and floors a shared arena, then
 * spawns a survival-mode fake driver. Vehicles are built through one helper with fixed fuel and
 * ammo, and later assertions depend on those values. The tests check collision shapes, seating and
 * view limits, muzzle-origin firing and its blocking, and save/reload of large cargo. They also
 * check the steering geometry of the heavy hauler.
 */
package dev.axiom.industrial.testing;

import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.vehicle.VehicleArmament;
import dev.axiom.industrial.vehicle.VehicleCollisionGeometry;
import dev.axiom.industrial.vehicle.VehicleEntity;
import dev.axiom.industrial.vehicle.VehicleGeometry;
import dev.axiom.industrial.vehicle.VehicleKind;
import dev.axiom.industrial.vehicle.VehicleRegistry;
import dev.axiom.industrial.vehicle.VehicleWheelMotion;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests are grouped under the "axiom" namespace, and with prefixing off each one names the shared
 * "test_plant" structure directly.
 */
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class VehicleOverhaulGameTests {
    private static void arena(GameTestHelper h) {
        // The box spans offsets from the test origin up to (80, 40, 80), which encloses the floor
        // laid below.
        AABB a = new AABB(h.m_177449_(BlockPos.f_121853_), h.m_177449_(new BlockPos(80, 40, 80)));
        // Player instances are kept, and every other entity inside the box is discarded so
        // leftovers from earlier tests cannot be hit or collided with.
        h.m_177100_().m_6443_(Entity.class, a, e -> !(e instanceof Player) && a.m_82390_(e.m_20182_()))
                .forEach(Entity::m_146870_);
        // Fills a 70 by 70 layer (5 to 74 inclusive on x and z) at height 7, so vehicles spawned
        // at height 8 rest directly on it.
        for (BlockPos p : BlockPos.m_121976_(5, 7, 5, 74, 7, 74))
            h.m_177100_().m_7731_(h.m_177449_(p), Blocks.f_50069_.m_49966_(), 2);
    }

    private static FakePlayer driver(GameTestHelper h) {
        // A random UUID gives every call a fresh identity rather than reusing one profile.
        FakePlayer p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "VehicleOverhaul"));
        p.m_143403_(GameType.SURVIVAL);
        return p;
    }

    /**
     * Spawns the given kind at offset (35, 8, 35) and configures it with the driver's UUID.
     */
    private static VehicleEntity vehicle(GameTestHelper h, FakePlayer p, VehicleKind kind) {
        VehicleEntity v = new VehicleEntity(VehicleRegistry.VEHICLE.get(), h.m_177100_());
        v.configure(kind, p.m_20148_());
        v.m_146884_(Vec3.m_82539_(h.m_177449_(new BlockPos(35, 8, 35))));
        CompoundTag tag = new CompoundTag();
        // Health comes from the kind, while fuel is 2000 and ammo is 16. Tests later expect ammo
        // 15 after one shot and fuel 2000 after reload.
        tag.m_128350_("Health", kind.health);
        tag.m_128405_("Fuel", 2_000);
        tag.m_128405_("Ammo", 16);
        v.restorePacked(tag);
        h.m_177100_().m_7967_(v);
        // Moves the driver 2 blocks along x from the vehicle.
        p.m_146884_(v.m_20182_().m_82520_(2.0, 0, 0));
        return v;
    }

    @GameTest(m_177046_ = "test_plant")
    public static void compactVehicleBodiesRetainWingCollisionWithoutEmptyRotatedCorners(GameTestHelper h) {
        arena(h);
        FakePlayer p = driver(h);
        VehicleEntity v = vehicle(h, p, VehicleKind.ARMORED);
        // An ARMORED vehicle's interaction box must stay under 4.3 on one axis and 2.4 on the
        // other.
        h.m_246336_(v.m_20191_().m_82385_() < 4.3 && v.m_20191_().m_82362_() < 2.4,
                "Old oversized combat-vehicle interaction box survived");
        v.m_146922_(45);
        v.m_146884_(v.m_20182_());
        AABB envelope = VehicleCollisionGeometry.queryBounds(v);
        // A point 0.05 inside the query envelope's max-x/max-z corner, 0.3 above the vehicle. At
        // 45 degrees this corner lies off the rotated body, so it must be inside the envelope but
        // in no collision box.
        Vec3 corner = new Vec3(envelope.f_82291_ - 0.05, v.m_20186_() + 0.3, envelope.f_82293_ - 0.05);
        h.m_246336_(envelope.m_82390_(corner)
                && VehicleGeometry.collisionBoxes(v).stream().noneMatch(b -> b.m_82390_(corner)),
                "Rotated body still collides with its empty diagonal corner");
        // A tick must not move the vehicle onto one of its offset collision parts.
        Vec3 before = v.m_20182_();
        // The tick counter is advanced before the tick runs, and the position change must stay
        // under 1.0e-4.
        v.f_19797_++;
        v.m_8119_();
        h.m_246336_(v.m_20182_().m_82546_(before).m_165924_() < 1.0e-4,
                "Multipart collision moved the vehicle to its first offset part");
        v.m_146870_();

        VehicleEntity plane = vehicle(h, p, VehicleKind.CARGO_PLANE);
        h.m_246336_(plane.m_20191_().m_82362_() < 1.7,
                "Aircraft still has a solid interaction hitbox across the whole wingspan");
        // Placed 2 blocks along x and 1 block above the plane's spawn point, where the inner wing
        // root sits. Placement must still be refused even though the interaction hitbox is narrow.
        BlockPos wing = h.m_177449_(new BlockPos(37, 9, 35));
        h.m_177100_().m_46597_(wing, Blocks.f_50069_.m_49966_());
        h.m_246336_(!VehicleGeometry.clearForPlacement(plane),
                "Smaller fuselage hitbox removed solid inner-wing-root collision");
        plane.m_146870_();
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void seatedTorsoStaysWithVehicleWhileViewAndHeadStayWithinSeatLimits(GameTestHelper h) {
        arena(h);
        FakePlayer p = driver(h);
        for (VehicleKind kind : VehicleKind.values()) {
            VehicleEntity v = vehicle(h, p, kind);
            h.m_246336_(p.m_20329_(v), "Cannot board " + kind);
            for (int yaw : new int[] {0, 90, 180, -90}) {
                v.m_146922_(yaw);
                // The previous vehicle yaw is set 2 degrees behind, so the check can confirm that
                // the previous torso yaw is copied from it.
                v.f_19859_ = yaw - 2;
                // The view yaw is 115 degrees off the vehicle and must be clamped to 85. For
                // example, vehicle yaw 90 gives 205, which is expected back as 175. The head
                // offset of 70 and pitch of -18 lie within limits and must be left untouched.
                p.m_146922_(yaw + 115);
                p.f_20885_ = yaw + 70;
                p.m_146926_(-18);
                v.m_7332_(p);
                h.m_246336_(Math.abs(Mth.m_14177_(p.f_20883_ - yaw)) < 1.0e-3 && p.f_20884_ == yaw - 2,
                        "Seated torso follows the camera: " + kind);
                // Angles are compared through their wrapped difference, so the -90 and 180 cases
                // pass even when raw values exceed a half turn.
                h.m_246336_(Math.abs(Mth.m_14177_(p.m_146908_() - yaw) - 85) < 1.0e-3 && p.m_146909_() == -18
                        && p.f_20885_ == yaw + 70,
                        "Seated view/head did not preserve legal free look and clamp an excessive turn: " + kind);
            }
            p.m_8127_();
            v.m_146870_();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void weaponsStartAtVisibleMuzzleAndCannotShootThroughBarrelObstructions(GameTestHelper h) {
        arena(h);
        FakePlayer p = driver(h);
        for (VehicleKind kind : List.of(VehicleKind.ARMORED, VehicleKind.PATROL_BOAT,
                VehicleKind.FIGHTER_PLANE, VehicleKind.HEAVY_TANK)) {
            VehicleEntity v = vehicle(h, p, kind);
            h.m_246336_(p.m_20329_(v), "Cannot board armed vehicle");
            // Sets an aim before the tick and rider update, so the pose below reflects the
            // driver's look direction.
            p.m_146922_(32);
            p.m_146926_(-8);
            v.f_19797_++;
            v.m_8119_();
            v.m_7332_(p);
            VehicleArmament.GunPose gun = VehicleArmament.pose(v);

            Husk target = EntityType.f_20458_.m_20615_(h.m_177100_());
            target.m_21557_(true);
            // The target stands 8 blocks along the barrel direction, lowered 0.8, so the shot must
            // travel from the muzzle to hit it.
            target.m_146884_(gun.muzzle().m_82549_(gun.direction().m_82490_(8)).m_82520_(0, -0.8, 0));
            h.m_177100_().m_7967_(target);
            float health = target.m_21223_();
            h.m_246336_(v.fire(p), "Valid muzzle shot rejected: " + kind);
            // The origin must match the muzzle within 1.0e-6 and lie more than 0.4 from the
            // pilot's eye, which rules out eye-based firing.
            h.m_246336_(v.lastShotOrigin().m_82554_(gun.muzzle()) < 1.0e-6
                    && v.lastShotOrigin().m_82554_(p.m_146892_()) > 0.4, "Shot still begins at pilot eye: " + kind);
            h.m_246336_(target.m_21223_() < health && v.ammunition() == 15
                    && v.shotSequence() == 1 && v.muzzleFlash(),
                    "Muzzle shot did not produce authoritative hit, ammo debit and shot state");
            // An immediate second shot must fail without spending ammo, which shows a cooldown is
            // active.
            h.m_246336_(!v.fire(p) && v.ammunition() == 15, "Weapon cooldown permits duplicate fire");

            target.m_146870_();
            // 26 ticks let the cooldown expire before the obstruction check.
            for (int i = 0; i < 26; i++) {
                v.f_19797_++;
                v.m_8119_();
            }
            gun = VehicleArmament.pose(v);
            // A block at 55% of the way from breech to muzzle lies inside the barrel. Firing must
            // then fail, with ammo and shot sequence unchanged.
            BlockPos blocked = BlockPos.m_274446_(gun.breech().m_165921_(gun.muzzle(), 0.55));
            h.m_177100_().m_46597_(blocked, Blocks.f_50069_.m_49966_());
            int ammo = v.ammunition();
            h.m_246336_(!v.fire(p) && v.ammunition() == ammo && v.shotSequence() == 1,
                    "A barrel crossing a wall teleported a shot through cover");
            // The placed block is overwritten before the next kind, so its barrel is not
            // obstructed by this one.
            h.m_177100_().m_46597_(blocked, Blocks.f_50016_.m_49966_());
            p.m_8127_();
            v.m_146870_();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void largeProfilesKeepSmallIdentitiesAndPersistExpandedCargo(GameTestHelper h) {
        arena(h);
        FakePlayer p = driver(h);
        // Indices 0 and 9 are checked because saved data relies on ordinal positions.
        h.m_246336_(VehicleKind.values()[0] == VehicleKind.WORKBOAT
                && VehicleKind.values()[9] == VehicleKind.EXPEDITION_PLANE, "Saved old vehicle ordinals changed");
        for (VehicleKind kind : List.of(VehicleKind.HEAVY_HAULER, VehicleKind.RIVER_BARGE,
                VehicleKind.HEAVY_TRANSPORT_PLANE, VehicleKind.HEAVY_TANK)) {
            VehicleEntity v = vehicle(h, p, kind);
            h.m_246336_(kind.modelScale() > 1.25 && v.cargo.getSlots() == kind.slots,
                    "Large vehicle is only a renamed small inventory");
            // The last slot is used to prove that slots beyond a small inventory survive a save
            // into a fresh entity.
            v.cargo.setStackInSlot(kind.slots - 1, new ItemStack(Items.f_42415_, 7));
            CompoundTag nbt = v.m_20240_(new CompoundTag());
            v.m_146870_();
            VehicleEntity copy = new VehicleEntity(VehicleRegistry.VEHICLE.get(), h.m_177100_());
            copy.m_20258_(nbt);
            h.m_246336_(copy.kind() == kind && copy.cargo.getStackInSlot(kind.slots - 1).m_41613_() == 7
                    && copy.fuel() == 2000, "Expanded transport lost identity, far cargo slots or paid fuel on reload");
            copy.m_146870_();
        }
        List<VehicleGeometry.Wheel> heavy = VehicleGeometry.wheels(VehicleKind.HEAVY_HAULER);
        h.m_246336_(heavy.size() == 8, "Heavy truck lacks its fourth axle");
        h.m_246336_(heavy.stream().filter(w -> w.z() > 0.8).allMatch(
                w -> VehicleWheelMotion.steer(VehicleKind.HEAVY_HAULER, w, 25) > 0),
                "Twin front steering axles do not steer");
        // The front wheel is on the positive-x side beyond z 2, and the second wheel sits between
        // z 0.8 and 1.5 on the same side.
        VehicleGeometry.Wheel front = heavy.stream().filter(w -> w.x() > 0 && w.z() > 2).findFirst().orElseThrow();
        VehicleGeometry.Wheel second = heavy.stream().filter(w -> w.x() > 0 && w.z() > .8 && w.z() < 1.5)
                .findFirst().orElseThrow();
        double rear = heavy.stream().filter(w -> w.z() < 0).mapToDouble(VehicleGeometry.Wheel::z).average().orElseThrow();
        // Each radius is the wheel's distance from the averaged rear-axle line divided by the
        // tangent of its steer angle, plus its lateral offset. A wheel twice as far from the rear
        // needs a tangent twice as large to reach the same turn centre.
        double r1 = (front.z() - rear)
                / Math.tan(Math.toRadians(VehicleWheelMotion.steer(VehicleKind.HEAVY_HAULER, front, 25))) + front.x();
        double r2 = (second.z() - rear)
                / Math.tan(Math.toRadians(VehicleWheelMotion.steer(VehicleKind.HEAVY_HAULER, second, 25))) + second.x();
        h.m_246336_(Math.abs(r1 - r2) < 1.0e-4, "Tandem front axles do not intersect at one Ackermann turn centre");
        h.m_177412_();
    }

    /**
     * A private constructor keeps this holder of static tests from being instantiated.
     */
    private VehicleOverhaulGameTests() {}
}
