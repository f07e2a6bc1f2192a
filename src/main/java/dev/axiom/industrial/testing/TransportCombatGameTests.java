/*
 * Game tests that drive real trucks, tanks, planes, boats and trains in a cleared arena to check
 * ram damage, contact rules, mounted-combat blocking on the Forge event bus and seat view
 * clamping. Each test clears the arena, creates a fake-player driver, spawns fixtures through the
 * shared helpers and then advances the entities by hand with the same input, tick and
 * rider-position order used in play. Damage checks compare against targets that start at exactly
 * 100 health, so any loss shows a hit. Every fixture is discarded before the test marks itself
 * successful.
 */
package dev.axiom.industrial.testing;

import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.railway.RailwayGeometry;
import dev.axiom.industrial.railway.RailwayKind;
import dev.axiom.industrial.railway.RailwayRegistry;
import dev.axiom.industrial.railway.TrainEntity;
import dev.axiom.industrial.vehicle.VehicleCollisionGeometry;
import dev.axiom.industrial.vehicle.VehicleEntity;
import dev.axiom.industrial.vehicle.VehicleImpact;
import dev.axiom.industrial.vehicle.VehicleKind;
import dev.axiom.industrial.vehicle.VehicleRegistry;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under the "axiom" namespace; with the prefix flag off, the plain "test_plant"
 * template name is used as written rather than being prefixed with the class name.
 */
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class TransportCombatGameTests {
    private TransportCombatGameTests() {
    }

    /**
     * Resets the area shared by all tests: it removes leftover non-player entities and lays a
     * solid floor at y 7, so fixtures spawned at y 8 stand on it.
     */
    private static void arena(final GameTestHelper h) {
        final AABB box = new AABB(h.m_177449_(BlockPos.f_121853_), h.m_177449_(new BlockPos(80, 40, 80)));
        // The predicate checks each entity's position against the box itself, so an entity that
        // merely overlaps the edge of the query is kept; players are spared so the driver is never
        // discarded.
        h.m_177100_().m_6443_(Entity.class, box, e -> !(e instanceof Player) && box.m_82390_(
                e.m_20182_())).forEach(Entity::m_146870_);
        // The floor covers x and z from 5 to 74 in test-relative coordinates, which contains every
        // fixture position used below; flag 2 sends the change to clients without a neighbour
        // update.
        for (BlockPos b : BlockPos.m_121976_(5, 7, 5, 74, 7, 74))
            h.m_177100_().m_7731_(h.m_177449_(b), Blocks.f_50069_.m_49966_(), 2);
    }

    /**
     * Each call makes a new fake player with a random UUID in survival mode; that UUID becomes the
     * vehicle owner, so ownership checks such as the pet test depend on it.
     */
    private static FakePlayer driver(final GameTestHelper h) {
        final FakePlayer p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "TransportCombat"));
        p.m_143403_(GameType.SURVIVAL);
        return p;
    }

    /**
     * Builds a running vehicle owned and boarded by the driver, standing on the floor at block (x,
     * 8, z) and facing yaw.
     */
    private static VehicleEntity vehicle(
            final GameTestHelper h, final FakePlayer p, final VehicleKind kind, final int x, final int z,
            final float yaw
    ) {
        final VehicleEntity v = new VehicleEntity(VehicleRegistry.VEHICLE.get(), h.m_177100_());
        v.configure(kind, p.m_20148_());
        v.m_146922_(yaw);
        // The previous yaw is set to the same value so the first tick does not read a turn from
        // zero to the requested heading.
        v.f_19859_ = yaw;
        v.m_146884_(Vec3.m_82539_(h.m_177449_(new BlockPos(x, 8, z))));
        // Health comes from the kind, with 2000 fuel and 16 ammo, restored through the vehicle's
        // packed-state path; tests then check fuel below 2000 to prove a tick paid for movement.
        final CompoundTag nbt = new CompoundTag();
        nbt.m_128350_("Health", kind.health);
        nbt.m_128405_("Fuel", 2000);
        nbt.m_128405_("Ammo", 16);
        v.restorePacked(nbt);
        h.m_246336_(h.m_177100_().m_7967_(v), "Vehicle fixture failed to enter world");
        // The driver stands 3 blocks east before boarding, so startRiding is called from a valid
        // nearby spot rather than from inside the hull.
        p.m_146884_(v.m_20182_().m_82520_(3.0, 0.0, 0.0));
        h.m_246336_(p.m_20329_(v), "Driver fixture could not board " + kind);
        return v;
    }

    /**
     * Spawns a silverfish at point as a stationary contact target with exactly 100 max and current
     * health.
     */
    private static Mob target(final GameTestHelper h, final Vec3 point) {
        final Silverfish mob = EntityType.f_20523_.m_20615_(h.m_177100_());
        if (mob == null) {
            throw new IllegalStateException("Missing vanilla contact target");
        }
        // Without AI and gravity the target stays where it was placed until something pushes it,
        // so any velocity it gains after a step comes from the impact.
        mob.m_21557_(true);
        mob.m_20242_(true);
        mob.m_20225_(true);
        mob.m_21051_(Attributes.f_22276_).m_22100_(100.0);
        mob.m_21153_(100.0F);
        mob.m_146884_(point);
        h.m_246336_(h.m_177100_().m_7967_(mob), "Target fixture failed to enter world");
        return mob;
    }

    /**
     * Unit heading vector for a yaw in degrees: yaw 0 gives (0, 0, 1), yaw 90 gives (-1, 0, 0) and
     * yaw 180 gives roughly (0, 0, -1).
     */
    private static Vec3 forward(final float yaw) {
        final double r = Math.toRadians(yaw);
        return new Vec3(-Math.sin(r), 0.0, Math.cos(r));
    }

    /**
     * Unit lateral vector perpendicular to forward: yaw 0 gives (1, 0, 0) and yaw 90 gives roughly
     * (0, 0, 1).
     */
    private static Vec3 right(final float yaw) {
        final double r = Math.toRadians(yaw);
        return new Vec3(Math.cos(r), 0.0, Math.sin(r));
    }

    /**
     * Main hull prism from the vehicle's collision parts: index 1 for aircraft and index 0 for
     * every other kind; the cast assumes that part is a Prism.
     */
    private static VehicleCollisionGeometry.Prism body(final VehicleEntity v) {
        return (VehicleCollisionGeometry.Prism) VehicleCollisionGeometry.parts(v).get(v.kind().aircraft() ? 1 : 0);
    }

    /**
     * World point at the hull centre's x and z, 0.2 above the vehicle's feet, shifted lateral
     * along right and longitudinal along forward; longitudinal equal to halfLength lands on the
     * front face and its negative on the rear face.
     */
    private static Vec3 atBody(final VehicleEntity v, final double lateral, final double longitudinal) {
        final VehicleCollisionGeometry.Prism b = body(v);
        return new Vec3(b.center().f_82479_, v.m_20186_() + 0.2, b.center().f_82481_)
                .m_82549_(right(v.m_146908_()).m_82490_(lateral))
                .m_82549_(forward(v.m_146908_()).m_82490_(longitudinal));
    }

    /**
     * Throttle input is applied before the tick so the tick's movement and impact logic see it.
     * The tick counter is advanced by hand because the test calls tick directly, and cooldowns
     * read that counter. The rider is then repositioned, so the driver follows the moved seat.
     */
    private static void step(final VehicleEntity v, final FakePlayer p, final int throttle) {
        v.acceptInput(p, throttle, 0, 0, false);
        ++v.f_19797_;
        v.m_8119_();
        v.m_7332_(p);
    }

    private static void drive(final VehicleEntity v, final FakePlayer p, final int ticks, final int throttle) {
        for (int i = 0; i < ticks; ++i)
            step(v, p, throttle);
    }

    /**
     * Dismounts the driver first, then removes the vehicle and every given mob, so the next run or
     * test starts without stale contacts.
     */
    private static void discard(final FakePlayer p, final VehicleEntity v, final Mob... mobs) {
        p.m_8127_();
        v.m_146870_();
        for (final Mob mob : mobs)
            mob.m_146870_();
    }

    /**
     * Runs the same truck twice, 14 then 40 powered ticks, places a mob 0.2 past the bumper and
     * measures one more tick's travel and damage.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void actualAcceleratingTruckHitsFrontMobsAndSpeedChangesDamage(final GameTestHelper h) {
        arena(h);
        final FakePlayer p = driver(h);
        // Index 0 holds the slow run and index 1 the fast run; the second run starts 25 blocks
        // further east so the two trucks never meet.
        final float[] damage = new float[2];
        final double[] speed = new double[2];
        for (int run = 0; run < 2; ++run) {
            final VehicleEntity v = vehicle(h, p, VehicleKind.FREIGHT_TRUCK, 25 + run * 25, 20, 0.0F);
            drive(v, p, run == 0 ? 14 : 40, 1);
            // The target is placed after the run-up, so only the single measured step can hit it.
            final Mob mob = target(h, atBody(v, 0.0, body(v).halfLength() + 0.2));
            final float health = mob.m_21223_();
            final Vec3 before = v.m_20182_();
            step(v, p, 1);
            damage[run] = health - mob.m_21223_();
            // Horizontal distance moved in that step; it must exceed 0.12 blocks, with fuel below
            // its starting 2000, to count as a paid powered impact.
            speed[run] = v.m_20182_().m_82546_(before).m_165924_();
            h.m_246336_(
                    damage[run] > 0.0F && speed[run] > 0.12 && v.fuel() < 2000,
                    "Real powered truck tick did not produce a paid front impact: run=" + run + " speed=" + speed[run]
                            + " damage=" + damage[run]
            );
            h.m_246336_(mob.m_21188_() == p, "Impact lost driver kill attribution");
            // With yaw 0 the truck drives toward +z, so the mob must gain positive z velocity
            // (ahead of the bumper) and positive y velocity (lifted).
            h.m_246336_(mob.m_20184_().f_82481_ > 0.0 && mob.m_20184_().f_82480_ > 0.0,
                    "Contact did not push the mob ahead of the bumper");
            discard(p, v, mob);
        }
        // The longer run must travel more than 1.7 times as far per tick and deal more than twice
        // the damage: for example, 0.15 and 0.30 blocks per tick pass the speed check only if
        // damage also more than doubles.
        h.m_246336_(speed[1] > speed[0] * 1.7 && damage[1] > damage[0] * 2.0F,
                "Faster real travel did not cause greater ram damage: " + Arrays.toString(damage));
        h.m_177412_();
    }

    /**
     * Three cases where a moving truck must not harm anything: starting from rest, reversing, and
     * driving forward past mobs at its sides and rear.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void actualTruckDoesNotRamAtParkingSpeedInReverseOrAlongItsSides(final GameTestHelper h) {
        arena(h);
        final FakePlayer p = driver(h);

        final VehicleEntity parked = vehicle(h, p, VehicleKind.FREIGHT_TRUCK, 25, 25, 0.0F);
        // The mob sits 0.08 past the bumper before any throttle, so the first five ticks from a
        // standstill reach it at parking speed.
        final Mob slowTarget = target(h, atBody(parked, 0.0, body(parked).halfLength() + 0.08));
        drive(parked, p, 5, 1);
        h.m_246336_(slowTarget.m_21223_() == 100.0F, "Parking-speed movement damaged a mob");
        discard(p, parked, slowTarget);

        final VehicleEntity reverse = vehicle(h, p, VehicleKind.FREIGHT_TRUCK, 45, 45, 0.0F);
        drive(reverse, p, 22, -1);
        // The mob behind sits 0.16 past the rear face, in the path of reverse travel, while the
        // mob in front sits 0.05 ahead of the nose.
        final Mob behind = target(h, atBody(reverse, 0.0, -body(reverse).halfLength() - 0.16));
        final Mob inFront = target(h, atBody(reverse, 0.0, body(reverse).halfLength() + 0.05));
        final Vec3 before = reverse.m_20182_();
        drive(reverse, p, 3, -1);
        // Reversing at yaw 0 moves toward -z, so z must drop by more than 0.3 in three ticks; that
        // proves the truck really moved into the rear target without the forward ram rule firing.
        h.m_246336_(reverse.m_20189_() < before.f_82481_ - 0.3
                && behind.m_21223_() == 100.0F && inFront.m_21223_() == 100.0F,
                "Reverse travel incorrectly used the forward ram trigger");
        discard(p, reverse, behind, inFront);

        final VehicleEntity moving = vehicle(h, p, VehicleKind.FREIGHT_TRUCK, 30, 20, 0.0F);
        drive(moving, p, 32, 1);
        // The side mob sits 0.15 outside the hull's half width at mid-length and the rear mob sits
        // on the rear face; neither is on the forward sweep.
        final Mob side = target(h, atBody(moving, body(moving).halfWidth() + 0.15, 0.0));
        final Mob rear = target(h, atBody(moving, 0.0, -body(moving).halfLength()));
        drive(moving, p, 3, 1);
        h.m_246336_(side.m_21223_() == 100.0F && rear.m_21223_() == 100.0F,
                "Forward travel damaged a mob beside or behind the vehicle");
        discard(p, moving, side, rear);
        h.m_177412_();
    }

    /**
     * Drives a truck at a freshly built wall with a mob just past it and checks that the truck
     * stops at the wall without harming the mob.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void actualBlockedTruckCannotRamAMobThroughAWall(final GameTestHelper h) {
        arena(h);
        final FakePlayer p = driver(h);
        final VehicleEntity v = vehicle(h, p, VehicleKind.FREIGHT_TRUCK, 35, 20, 0.0F);
        drive(v, p, 30, 1);
        // The wall's z is the first whole block at least 0.7 ahead of the nose; for example, a
        // nose at z 41.5 gives ceil(42.2) = 43.
        final int wallZ = Mth.m_14165_(v.m_20189_() + body(v).halfLength() + 0.7);
        final int baseY = Mth.m_14107_(v.m_20186_());
        final int baseX = Mth.m_14107_(v.m_20185_());
        // These positions are already absolute because they come from the vehicle's world
        // coordinates, so they are not passed through the helper's relative conversion. The wall
        // is 5 blocks wide and 4 tall.
        for (BlockPos pos : BlockPos.m_121976_(
                baseX - 2, baseY, wallZ, baseX + 2, baseY + 3, wallZ))
            h.m_177100_().m_7731_(pos, Blocks.f_50069_.m_49966_(), 2);

        // The wall block spans wallZ to wallZ + 1, so the mob stands 0.3 behind its far face and
        // can only be reached through the stone.
        final Mob protectedMob = target(h, new Vec3(v.m_20185_(), v.m_20186_() + 0.2, wallZ + 1.3));
        drive(v, p, 35, 1);
        // After 35 ticks the truck should be pinned; the next 12 ticks of full throttle must move
        // it less than 0.001 blocks.
        final Vec3 stopped = v.m_20182_();
        drive(v, p, 12, 1);
        h.m_246336_(v.m_20189_() + body(v).halfLength() <= wallZ + 0.0001, "Truck crossed its blocking wall");
        h.m_246336_(v.m_20182_().m_82546_(stopped).m_165924_() < 0.001 && protectedMob.m_21223_() == 100.0F,
                "Throttle against a wall damaged an unreachable mob");
        discard(p, v, protectedMob);
        h.m_177412_();
    }

    /**
     * Lays a straight north–south rail at x 35 from z 10 to 70, fuels and boards a locomotive,
     * runs it 25 ticks and checks that one further tick rams a mob ahead but not one beside it,
     * then that braking stops further damage.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void actualPoweredLocomotiveRamsFromItsFrontAndStopsWithItsBrake(final GameTestHelper h) {
        arena(h);
        final FakePlayer p = driver(h);
        for (int z = 10; z <= 70; ++z)
            h.m_177100_().m_7731_(h.m_177449_(new BlockPos(35, 8, z)),
                    Blocks.f_50156_.m_49966_().m_61124_(RailBlock.f_55392_, RailShape.NORTH_SOUTH),
                    2);
        final TrainEntity t = new TrainEntity(RailwayRegistry.TRAIN.get(), h.m_177100_());
        t.configure(RailwayKind.LOCOMOTIVE, p.m_20148_());
        // The train sits on the rail block raised by the rail height, so it starts on the track
        // instead of at the block's base.
        t.m_146884_(Vec3.m_82539_(h.m_177449_(new BlockPos(35, 8, 20))).m_82520_(0.0, RailwayGeometry.RAIL_HEIGHT, 0.0));
        t.setHeading(0.0F);
        h.m_177100_().m_7967_(t);
        p.m_146884_(t.m_20182_().m_82520_(2.0, 0.0, 0.0));
        // Fuel must be accepted and the driver must board before any throttle; both results are
        // asserted together.
        h.m_246336_(
                t.refuel(new ItemStack(Items.f_42413_), false) && p.m_20329_(t),
                "Locomotive fixture could not refuel and board"
        );
        // Each of the four throttle commands must be accepted.
        for (int i = 0; i < 4; ++i)
            h.m_246336_(t.command(p, 2), "Locomotive rejected throttle");
        for (int i = 0; i < 25; ++i) {
            ++t.f_19797_;
            t.m_8119_();
            t.m_7332_(p);
        }
        // The front mob is 1.84 ahead in z and the side mob 1.5 to the east; the measured tick
        // must move the train more than 0.12 in z and leave fuel below 1600.
        final Mob mob = target(h, t.m_20182_().m_82520_(0.0, 0.4, 1.84));
        final Mob side = target(h, t.m_20182_().m_82520_(1.5, 0.4, 0.0));
        final Vec3 before = t.m_20182_();
        ++t.f_19797_;
        t.m_8119_();
        t.m_7332_(p);
        h.m_246336_(
                t.m_20189_() > before.f_82481_ + 0.12 && t.fuel() < 1600 && mob.m_21223_() < 100.0F,
                "Actual paid rail tick failed to cause front impact"
        );
        h.m_246336_(side.m_21223_() == 100.0F && mob.m_21188_() == p,
                "Locomotive ram damaged a side target or lost driver attribution");
        mob.m_146870_();
        side.m_146870_();
        // After the brake, a new mob 1.74 ahead, slightly nearer than before, must stay unharmed
        // for 5 ticks, so contact alone with a stopped train deals no damage.
        t.stopTrain();
        final Mob stopped = target(h, t.m_20182_().m_82520_(0.0, 0.4, 1.74));
        for (int i = 0; i < 5; ++i) {
            ++t.f_19797_;
            t.m_8119_();
            t.m_7332_(p);
        }
        h.m_246336_(stopped.m_21223_() == 100.0F, "Braked locomotive kept damaging a stationary front contact");
        p.m_8127_();
        t.m_146870_();
        stopped.m_146870_();
        h.m_177412_();
    }

    /**
     * For a truck and a heavy tank at six yaws, including diagonals and both signs across 180,
     * calls the impact service directly after a 0.4-block forward move and checks that only the
     * mob in the swept front is hit.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void sweptFrontContactRespectsDiagonalCornersAndScaledTankBumpers(final GameTestHelper h) {
        arena(h);
        final FakePlayer p = driver(h);
        for (final VehicleKind kind : List.of(VehicleKind.FREIGHT_TRUCK, VehicleKind.HEAVY_TANK)) {
            for (final float yaw : new float[]{0.0F, 45.0F, 90.0F, 135.0F, 180.0F, -135.0F}) {
                final VehicleEntity v = vehicle(h, p, kind, 38, 38, yaw);
                final VehicleCollisionGeometry.Prism b = body(v);
                // Motion of 0.4 reaches the front mob 0.28 past the nose but not the side mob,
                // which is 0.8 beyond the half width.
                final Vec3 motion = forward(yaw).m_82490_(0.4);
                final Vec3 before = v.m_20182_();
                final Mob front = target(h, atBody(v, 0.0, b.halfLength() + 0.28));
                final Mob side = target(h, atBody(v, b.halfWidth() + 0.8, b.halfLength() + 0.18));
                final Mob rear = target(h, atBody(v, 0.0, -b.halfLength()));
                // This mob sits 0.65 inside the front face, within the hull rather than the swept
                // region ahead of it.
                final Mob corner = target(h, atBody(v, 0.0, b.halfLength() - 0.65));
                // At 45 degrees a prism the hull's width and height with a fourth extent of 0.1,
                // centred just behind the nose, has axis-aligned bounds that, grown by the motion,
                // overlap the inner mob; the mob must still be spared, so the check must use the
                // rotated shape rather than the box.
                if (yaw == 45.0F) {
                    final VehicleCollisionGeometry.Prism slab = new VehicleCollisionGeometry.Prism(
                            b.center().m_82549_(forward(yaw).m_82490_(b.halfLength() - 0.05)),
                            b.halfWidth(),
                            b.halfHeight(),
                            0.1,
                            Math.toRadians(yaw)
                    );
                    h.m_246336_(slab.bounds().m_82369_(motion).m_82381_(corner.m_20191_()),
                            "Diagonal corner fixture missed the broad query");
                }
                // The vehicle is teleported by the motion and afterMove receives the old position,
                // so the sweep runs without fuel, input or tick logic.
                v.m_146884_(before.m_82549_(motion));
                new VehicleImpact().afterMove(v, before);
                h.m_246336_(front.m_21223_() < 100.0F, "Swept front failed at yaw=" + yaw + " kind=" + kind);
                h.m_246336_(
                        side.m_21223_() == 100.0F && rear.m_21223_() == 100.0F && corner.m_21223_() == 100.0F,
                        "Broad rectangle became a ram hitbox at yaw=" + yaw + " kind=" + kind
                );
                discard(p, v, front, side, rear, corner);
            }
        }
        h.m_177412_();
    }

    /**
     * Calls the impact service three times on the same overlap at ticks 1, 10 and 21 to check the
     * service's own contact cooldown and that the owner's tamed wolf is never hit.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void repeatedFrontOverlapHasAnIndependentCooldownAndProtectsTheOwnersPet(final GameTestHelper h) {
        arena(h);
        final FakePlayer p = driver(h);
        final VehicleEntity v = vehicle(h, p, VehicleKind.FREIGHT_TRUCK, 35, 35, 0.0F);
        final Vec3 origin = v.m_20182_();
        final VehicleImpact service = new VehicleImpact();
        // The mob and the wolf sit 0.35 to either side of the centreline, both 0.2 past the nose,
        // so every sweep covers both.
        final Mob mob = target(h, atBody(v, -0.35, body(v).halfLength() + 0.2));
        final Wolf pet = EntityType.f_20499_.m_20615_(h.m_177100_());
        h.m_246336_(pet != null, "Missing wolf fixture");
        pet.m_21816_(p.m_20148_());
        pet.m_7105_(true);
        pet.m_21557_(true);
        pet.m_20242_(true);
        pet.m_146884_(atBody(v, 0.35, body(v).halfLength() + 0.2));
        h.m_177100_().m_7967_(pet);
        final float petHealth = pet.m_21223_();

        // The same forward move from origin is replayed each time; only the tick counter changes
        // between calls.
        v.f_19797_ = 1;
        v.m_146884_(origin.m_82520_(0.0, 0.0, 0.35));
        service.afterMove(v, origin);
        final float first = mob.m_21223_();
        h.m_246336_(first < 100.0F && pet.m_21223_() == petHealth,
                "Initial contact failed or damaged the owner's pet");

        // The mob's invulnerability timer is cleared before each repeat, so any blocked damage
        // comes from the vehicle's cooldown and not from the vanilla hurt timer.
        mob.f_19802_ = 0;
        v.f_19797_ = 10;
        service.afterMove(v, origin);
        h.m_246336_(mob.m_21223_() == first,
                "A persistent contact dealt repeated damage during its cooldown");

        mob.f_19802_ = 0;
        // Twenty ticks after the first hit the contact must land again, while the pet stays at its
        // starting health.
        v.f_19797_ = 21;
        service.afterMove(v, origin);
        h.m_246336_(mob.m_21223_() < first && pet.m_21223_() == petHealth,
                "Contact cooldown failed to expire or ownership protection expired with it");
        discard(p, v, mob);
        pet.m_146870_();
        h.m_177412_();
    }

    /**
     * While a player rides a truck, a locomotive or a passenger train, melee and block left-clicks
     * must be cancelled on the Forge bus; after dismount the same events and a real attack must
     * work again.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void mountedMeleeAndMiningAreRejectedOnTheForgeBusAndDismountRestoresThem(
            final GameTestHelper h
    ) {
        arena(h);
        final FakePlayer p = driver(h);
        final Mob mob = target(h, Vec3.m_82539_(h.m_177449_(new BlockPos(38, 8, 38))));
        final VehicleEntity v = vehicle(h, p, VehicleKind.FREIGHT_TRUCK, 35, 35, 0.0F);
        // The mob stands within reach at (38, 8, 38), and the truck spawns nearby at (35, 35).
        assertMountedInteractions(h, p, mob);
        p.m_8127_();
        v.m_146870_();

        for (final RailwayKind kind : List.of(RailwayKind.LOCOMOTIVE, RailwayKind.PASSENGER)) {
            final TrainEntity train = new TrainEntity(RailwayRegistry.TRAIN.get(), h.m_177100_());
            train.configure(kind, p.m_20148_());
            train.m_146884_(Vec3.m_82539_(h.m_177449_(new BlockPos(35, 8, 35))));
            h.m_177100_().m_7967_(train);
            h.m_246336_(p.m_20329_(train), "Unable to enter train interaction fixture: " + kind);
            assertMountedInteractions(h, p, mob);
            p.m_8127_();
            train.m_146870_();
        }

        // Posting fresh events after dismount proves the handler checks the riding state on each
        // event.
        final AttackEntityEvent attack = new AttackEntityEvent(p, mob);
        MinecraftForge.EVENT_BUS.post(attack);
        h.m_246336_(!attack.isCanceled(), "Mounted rule continued to cancel melee after dismount");
        final PlayerInteractEvent.LeftClickBlock mining = new PlayerInteractEvent.LeftClickBlock(
                p,
                h.m_177449_(new BlockPos(38, 7, 38)),
                Direction.UP,
                PlayerInteractEvent.LeftClickBlock.Action.START
        );
        MinecraftForge.EVENT_BUS.post(mining);
        h.m_246336_(
                !mining.isCanceled() && mining.getUseBlock() != Event.Result.DENY,
                "Mounted rule continued to cancel block interaction after dismount"
        );

        // A genuine attack reduces health once the invulnerability timer is cleared, even with an
        // empty hand.
        final float before = mob.m_21223_();
        mob.f_19802_ = 0;
        p.m_5706_(mob);
        h.m_246336_(mob.m_21223_() < before, "Genuine ordinary melee did not recover after dismount");
        mob.m_146870_();
        h.m_177412_();
    }

    /**
     * Checks that the current mount blocks melee both as a posted event and through a direct
     * player attack, and blocks every left-click block action with both block use and item use
     * denied.
     */
    private static void assertMountedInteractions(
            final GameTestHelper h,
            final FakePlayer p,
            final Mob mob
    ) {
        final AttackEntityEvent attack = new AttackEntityEvent(p, mob);
        MinecraftForge.EVENT_BUS.post(attack);
        h.m_246336_(attack.isCanceled(), "Mounted melee event was not rejected on the registered Forge bus");
        final float before = mob.m_21223_();
        mob.f_19802_ = 0;
        p.m_5706_(mob);
        h.m_246336_(mob.m_21223_() == before, "Player.attack bypassed mounted melee rejection");

        // Looping over every Action value makes any added action kind part of the check
        // automatically.
        for (final var action : PlayerInteractEvent.LeftClickBlock.Action.values()) {
            final PlayerInteractEvent.LeftClickBlock event = new PlayerInteractEvent.LeftClickBlock(
                    p,
                    h.m_177449_(new BlockPos(38, 7, 38)),
                    Direction.UP,
                    action
            );
            MinecraftForge.EVENT_BUS.post(event);
            h.m_246336_(
                    event.isCanceled() && event.getUseBlock() == Event.Result.DENY
                            && event.getUseItem() == Event.Result.DENY,
                    "Mounted block action survived rejection: " + action
            );
        }
    }

    /**
     * Checks the passenger view clamp on a truck, a fighter plane and a patrol boat near the ±180
     * yaw seam and on both train kinds, then that an unmounted player can turn freely.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void passengerTurnsClampImmediatelyAcrossWrapBoundariesAndOnTrains(final GameTestHelper h) {
        arena(h);
        final FakePlayer p = driver(h);
        for (final VehicleKind kind : List.of(
                VehicleKind.FREIGHT_TRUCK,
                VehicleKind.FIGHTER_PLANE,
                VehicleKind.PATROL_BOAT
        )) {
            final VehicleEntity v = vehicle(h, p, kind, 35, 35, 179.0F);
            assertTurns(h, p, v, 179.0F);
            // Setting the yaw to -179 with a previous yaw of 179 makes the heading cross the wrap
            // between ticks, so the clamp must measure the 2-degree difference, not 358.
            v.m_146922_(-179.0F);
            v.f_19859_ = 179.0F;
            assertTurns(h, p, v, -179.0F);
            p.m_8127_();
            v.m_146870_();
        }
        for (final RailwayKind kind : List.of(RailwayKind.LOCOMOTIVE, RailwayKind.PASSENGER)) {
            final TrainEntity t = new TrainEntity(RailwayRegistry.TRAIN.get(), h.m_177100_());
            t.configure(kind, p.m_20148_());
            t.m_146884_(Vec3.m_82539_(h.m_177449_(new BlockPos(35, 8, 35))));
            // The train's heading is -179 while its entity yaw is 90, so the clamp passes only if
            // it follows the heading.
            t.setHeading(-179.0F);
            t.m_146922_(90.0F);
            h.m_177100_().m_7967_(t);
            h.m_246336_(p.m_20329_(t), "Cannot board train head fixture");
            assertTurns(h, p, t, -179.0F);
            p.m_8127_();
            t.m_146870_();
        }
        // Entity.turn scales by 0.15, so 1200 adds 180 degrees; an unclamped player ends at a
        // wrapped yaw of ±180, well beyond 85.
        p.m_146922_(0.0F);
        p.m_19884_(1200.0, 0.0);
        h.m_246336_(Math.abs(Mth.m_14177_(p.m_146908_())) > 85.0F,
                "Seat clamp remained active after dismount");
        h.m_177412_();
    }

    /**
     * Checks that one turn callback from the vehicle immediately clamps the rider's yaw, head and
     * previous yaw to within 85 degrees of heading, locks the body to heading and caps pitch at
     * 65.
     */
    private static void assertTurns(final GameTestHelper h, final FakePlayer p, final Entity vehicle,
            final float heading) {
        // Offsets cover small turns, just under the limit, past it and beyond a full turn: 835
        // wraps to 115 and clamps to 85, 84 stays 84, and -110 clamps to -85.
        for (final float offset : new float[]{2.0F, -2.0F, 84.0F, -84.0F, 110.0F, -110.0F, 835.0F, -835.0F}) {
            p.m_146922_(heading + offset);
            p.f_19859_ = p.m_146908_();
            p.f_20885_ = p.f_20886_ = p.m_146908_();
            p.m_146926_(90.0F);
            p.f_19860_ = 90.0F;
            vehicle.m_7340_(p);
            // The expected offset is the wrapped offset clamped to ±85, compared after wrapping
            // yaw minus heading so the check holds across the ±180 seam.
            final float wanted = Mth.m_14036_(Mth.m_14177_(offset), -85.0F, 85.0F);
            h.m_246336_(
                    Math.abs(Mth.m_14177_(p.m_146908_() - heading) - wanted) < 0.001,
                    "View did not clamp immediately: heading=" + heading + " offset=" + offset
            );
            h.m_246336_(
                    Math.abs(Mth.m_14177_(p.f_20885_ - heading)) <= 85.001
                            && Math.abs(Mth.m_14177_(p.f_19859_ - heading)) <= 85.001,
                    "Head or interpolation retained a full turn"
            );
            // Every yaw and pitch field was set beforehand, so a pitch of 90 reduced to 65 and a
            // body yaw equal to heading both come from the callback.
            h.m_246336_(
                    Math.abs(Mth.m_14177_(p.f_20883_ - heading)) < 0.001
                            && p.m_146909_() == 65.0F && p.f_19860_ == 65.0F,
                    "Seat torso/pitch limits were not applied"
            );
        }

        // From 82 degrees off heading, turn(80, 0) adds 12 degrees, reaching 94; the seat must cap
        // it at 85 within the turn call, without waiting for a tick.
        p.m_146922_(heading + 82.0F);
        p.f_19859_ = p.m_146908_();
        p.f_20885_ = p.f_20886_ = p.m_146908_();
        p.m_19884_(80.0, 0.0);
        h.m_246336_(
                Math.abs(Mth.m_14177_(p.m_146908_() - heading) - 85.0F) < 0.001,
                "Real Entity.turn mouse path escaped its seat limit until the next tick"
        );
    }
}
