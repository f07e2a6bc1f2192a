/*
 * Game tests for vehicle entities cover deployment from items, resting on the floor, driving,
 * floating and flying, owner-only access, fuel, repair and ammunition, save/load and packing,
 * weapons, and item and fluid transfer through cargo docks. Each test first calls floor() to clear
 * and pave the arena, then creates fake players and spawns a configured vehicle beside its owner.
 * Vehicles are advanced by hand through step(), which bumps the tick counter, ticks the entity and
 * repositions each passenger. drive() sends owner input before every step, while ticks() steps
 * with no input, so tests can check what a vehicle does once input stops. Logistics blocks are
 * placed facing east and advanced one entity at a time through pump().
 */
package dev.axiom.industrial.testing;

import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.IndustrialFluids;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.logistics.LogisticsBlock;
import dev.axiom.industrial.logistics.LogisticsEntity;
import dev.axiom.industrial.vehicle.VehicleCameraCollision;
import dev.axiom.industrial.vehicle.VehicleEntity;
import dev.axiom.industrial.vehicle.VehicleGeometry;
import dev.axiom.industrial.vehicle.VehicleItem;
import dev.axiom.industrial.vehicle.VehicleKind;
import dev.axiom.industrial.vehicle.VehicleMenu;
import dev.axiom.industrial.vehicle.VehicleRegistry;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class VehicleGameTests {
    /**
     * Each call makes a new random UUID, so an owner and a stranger built by two calls are
     * distinct profiles, which the ownership checks depend on. The GameType.SURVIVAL mode matters
     * because several tests expect the held stack to shrink after use.
     */
    private static FakePlayer player(GameTestHelper helper) {
        var fake = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "VehicleTest"));
        fake.m_143403_(GameType.SURVIVAL);
        return fake;
    }
    /**
     * Every test gets its stacks by string id through this helper. Item-identity checks compare
     * against a fresh one-item stack from it, not against a registered item constant.
     */
    private static ItemStack item(String id, int amount) { return MachineEntity.stack(id, amount); }

    private static void floor(GameTestHelper helper) {
        // remove leftover non-player entities from the arena and lay a stone floor at y=7
        var interior = new AABB(helper.m_177449_(BlockPos.f_121853_), helper.m_177449_(new BlockPos(80, 40, 80)));
        // Players are spared, and an entity is removed only if its position lies inside the box,
        // so leftovers from an earlier test cannot inflate the later "exactly one vehicle" counts.
        helper.m_177100_().m_6443_(Entity.class, interior,
                        entity -> !(entity instanceof Player) && interior.m_82390_(entity.m_20182_()))
                .forEach(Entity::m_146870_);
        // The inclusive range 5..74 paves a 70 by 70 square at relative y 7, so its top surface is
        // relative y 8. That is the ground datum the settling tests measure against.
        for (var pos : BlockPos.m_121976_(5, 7, 5, 74, 7, 74)) {
            helper.m_177100_().m_7731_(helper.m_177449_(pos), Blocks.f_50069_.m_49966_(), 2);
        }
    }

    /**
     * Configures kind and owner before the entity is added to the level, positions it from a
     * relative block position with rotation 0, then moves the owner kind.width + 1 along the first
     * axis so the owner stands beside the body rather than inside it.
     */
    private static VehicleEntity vehicle(GameTestHelper helper, VehicleKind kind, FakePlayer owner, int x, int y, int z) {
        var entity = new VehicleEntity(VehicleRegistry.VEHICLE.get(), helper.m_177100_());
        entity.configure(kind, owner.m_20148_());
        entity.m_146884_(Vec3.m_82539_(helper.m_177449_(new BlockPos(x, y, z))));
        // Rotation 0 is the heading the driving tests assume when they look for forward progress
        // as growth in m_20189_, for example the truck's "start + 10" check.
        entity.m_146922_(0);
        helper.m_177100_().m_7967_(entity);
        owner.m_6034_(entity.m_20185_() + kind.width + 1, entity.m_20186_(), entity.m_20189_());
        return entity;
    }

    /**
     * One canister through the normal interaction path. The reload and packing tests expect 2000
     * fuel afterwards, so that is the amount one canister gives. The hand is emptied so a later
     * interaction cannot apply a leftover canister.
     */
    private static void fuel(VehicleEntity vehicle, FakePlayer owner) {
        owner.m_21008_(InteractionHand.MAIN_HAND, item("fuel_canister", 1));
        vehicle.m_6096_(owner, InteractionHand.MAIN_HAND);
        owner.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    /**
     * Input is resent on every tick before stepping, so input must repeat to keep the vehicle
     * powered. ticks() steps with no input, which the stale-input checks rely on.
     */
    private static void drive(VehicleEntity vehicle, FakePlayer owner, int ticks, int forward, int turn, int vertical, boolean brake) {
        for (int i = 0; i < ticks; i++) {
            vehicle.acceptInput(owner, forward, turn, vertical, brake);
            step(vehicle);
        }
    }

    /**
     * The counter is raised before m_8119_ so logic keyed on tick count sees a new value each
     * step. Each passenger is then passed to m_7332_ so a seated rider follows the vehicle's new
     * position and rotation.
     */
    private static void step(VehicleEntity vehicle) {
        vehicle.f_19797_++;
        vehicle.m_8119_();
        for (var passenger : vehicle.m_20197_()) vehicle.m_7332_(passenger);
    }

    private static void ticks(VehicleEntity vehicle, int count) {
        for (int i = 0; i < count; i++) step(vehicle);
    }

    /**
     * Adds the stack sizes of all slots whatever the item, and empty slots add nothing. Tests that
     * put a single item type into the cargo read this as the amount of that item.
     */
    private static int cargoCount(VehicleEntity vehicle) {
        int count = 0;
        for (int slot = 0; slot < vehicle.cargo.getSlots(); slot++) count += vehicle.cargo.getStackInSlot(slot).m_41613_();
        return count;
    }

    /**
     * Assumes the id maps to a block whose entity is a LogisticsEntity, otherwise the cast fails.
     * Facing EAST points every placed block toward +x, which matches the pipelines in the oxygen
     * test, laid out with increasing x.
     */
    private static LogisticsEntity logistics(GameTestHelper helper, String id, int x, int y, int z) {
        var pos = helper.m_177449_(new BlockPos(x, y, z));
        helper.m_177100_().m_46597_(pos, Axiom.BLOCK_MAP.get(id).get().m_49966_()
                .m_61124_(LogisticsBlock.FACING, Direction.EAST));
        return (LogisticsEntity) helper.m_177100_().m_7702_(pos);
    }

    /**
     * Calls the static tick only for the given entity. Pipes and docks next to it are not ticked
     * here, so the amounts the oxygen test sees come from the pump's own ticks.
     */
    private static void pump(LogisticsEntity entity, int ticks) {
        for (int i = 0; i < ticks; i++) {
            LogisticsEntity.tick(entity.m_58904_(), entity.m_58899_(), entity.m_58900_(), entity);
        }
    }

    /**
     * Deploys every VehicleKind from its item by clicking the top face of the floor block at
     * relative (25, 7, 25). It expects a single-stack item that is used up, exactly one vehicle
     * within 7 blocks carrying the right kind, owner and slot count, a pilot eye inside the cabin,
     * and a seat that stays close after the vehicle turns 90. It then checks that a blocked target
     * rejects deployment.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void allVehicleItemsDeployTheirRegisteredEntityAndRespectObstacles(GameTestHelper helper) {
        floor(helper);
        var owner = player(helper);
        var ground = helper.m_177449_(new BlockPos(25, 7, 25));
        owner.m_6034_(ground.m_123341_() + 9, ground.m_123342_() + 1, ground.m_123343_() - 9);
        for (var kind : VehicleKind.values()) {
            var stack = item(kind.item, 1);
            // The maximum stack size must be 1, so a vehicle item cannot be stacked.
            helper.m_246336_(stack.m_41720_() instanceof VehicleItem && stack.m_41741_() == 1,
                    "Deployable item factory missing: " + kind.item);
            owner.m_21008_(InteractionHand.MAIN_HAND, stack);
            // The hit vector is the block centre raised by 0.5 with Direction.UP, which is a click
            // on the top face of the floor block.
            var result = stack.m_41661_(new UseOnContext(owner, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(ground).m_82520_(0, 0.5, 0), Direction.UP, ground, false)));
            var entities = helper.m_177100_().m_45976_(VehicleEntity.class, new AABB(ground).m_82400_(7));
            helper.m_246336_(result.m_19077_() && stack.m_41619_() && entities.size() == 1,
                    "Deployment did not spawn exactly one entity and consume one item: " + kind.item);
            var entity = entities.get(0);
            helper.m_246336_(entity.kind() == kind && entity.ownedBy(owner) && entity.cargo.getSlots() == kind.slots,
                    "Deployment lost profile, cargo size or owner");
            helper.m_246336_(owner.m_20329_(entity), "Owner could not enter the deployed cabin: " + kind.item);
            entity.m_146922_(90);
            entity.m_7332_(owner);
            // The eye height must fall between 1.0 above the vehicle base and kind.height + 0.15
            // above it. The failure message prints the measured offset.
            helper.m_246336_(owner.m_20188_() > entity.m_20186_() + 1.0 && owner.m_20188_() < entity.m_20186_() + kind.height + 0.15,
                    "Pilot eye escaped the cabin height: " + kind.item + " eye=" + (owner.m_20188_() - entity.m_20186_()));
            // The tolerance is whichever is larger, 3 or kind.width. For example, a kind of width
            // 2 still gets 3 blocks, while a width of 5 allows 5.
            helper.m_246336_(owner.m_20182_().m_82554_(entity.m_20182_()) < Math.max(3f, kind.width),
                    "Seat did not stay attached when the vehicle rotated: " + kind.item);
            // The rider is dismounted and the vehicle removed before the next kind, so the next
            // iteration's size() == 1 counts only the newly deployed entity.
            owner.m_8127_();
            entity.m_146870_();
        }

        // Puts a block at ground.m_7494_() on the click target. The freight truck item must then
        // return exactly InteractionResult.FAIL, keep its single item and spawn nothing within 7
        // blocks.
        helper.m_177100_().m_46597_(ground.m_7494_(), Blocks.f_50069_.m_49966_());
        var blocked = item("freight_truck_vehicle", 1);
        owner.m_21008_(InteractionHand.MAIN_HAND, blocked);
        var result = blocked.m_41661_(new UseOnContext(owner, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(ground).m_82520_(0, 0.5, 0), Direction.UP, ground, false)));
        helper.m_246336_(result == InteractionResult.FAIL && blocked.m_41613_() == 1
                        && helper.m_177100_().m_45976_(VehicleEntity.class, new AABB(ground).m_82400_(7)).isEmpty(),
                "Blocked deployment consumed or duplicated a vehicle");
        helper.m_177412_();
    }

    /**
     * Each ground vehicle (boats are skipped) is dropped from relative y 10 and ticked 35 times.
     * It must be resting with its Y within 0.001 of the floor top at relative y 8, its tyres or
     * tracks must meet that floor in model space, and aircraft must park with pitch under 0.1. Two
     * cargo plane placements then test ground support and obstruction.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void tyresTracksAndLandingGearMeetTheFloorWithoutPhantomWingSupport(GameTestHelper helper) {
        floor(helper);
        var owner = player(helper);
        double ground = helper.m_177449_(new BlockPos(30, 8, 30)).m_123342_();
        for (var kind : VehicleKind.values()) {
            if (kind.boat()) continue;
            var vehicle = vehicle(helper, kind, owner, 30, 10, 30);
            ticks(vehicle, 35);
            helper.m_246336_(vehicle.m_20096_() && Math.abs(vehicle.m_20186_() - ground) < 1.0e-3,
                    "Vehicle did not settle onto its actual ground datum: " + kind + " Y=" + vehicle.m_20186_());
            // Once Y equals ground, the wheel check reduces to wheel.y() - wheel.radius() ==
            // bottom, so each tyre's lowest point must sit exactly at the model bottom. Being
            // higher fails as suspended and being lower fails as buried.
            double bottom = VehicleGeometry.modelBottom(kind);
            if (kind.tracked()) {
                // Tracked kinds check the track shoe's bottom instead of individual wheels. The
                // shoe bottom, TRACK_Y - TRACK_HEIGHT / 2, is scaled by modelScale so it lines up
                // with the rendered model.
                helper.m_246336_(Math.abs(vehicle.m_20186_() + (VehicleGeometry.TRACK_Y - VehicleGeometry.TRACK_HEIGHT / 2.0) * kind.modelScale() - bottom - ground) < 1.0e-3,
                        "Track shoes hover above the floor");
            } else {
                for (var wheel : VehicleGeometry.wheels(kind))
                    helper.m_246336_(Math.abs(vehicle.m_20186_() + wheel.y() - wheel.radius() - bottom - ground) < 1.0e-3,
                            "Actual renderer tyre is suspended or buried: " + kind + " wheel=" + wheel);
            }
            helper.m_246336_(!kind.aircraft() || Math.abs(vehicle.m_146909_()) < 0.1,
                    "Parked aircraft retained airborne pitch");
            vehicle.m_146870_();
        }

        // A single block stands on the floor four blocks along x from the plane's spawn column.
        // The plane must still settle fully onto the floor and remain clear for placement instead
        // of resting on that block.
        var kerb = helper.m_177449_(new BlockPos(34, 8, 30));
        helper.m_177100_().m_7731_(kerb, Blocks.f_50069_.m_49966_(), 2);
        var plane = vehicle(helper, VehicleKind.CARGO_PLANE, owner, 30, 10, 30);
        ticks(plane, 40);
        helper.m_246336_(plane.m_20096_() && Math.abs(plane.m_20186_() - ground) < 1.0e-3
                        && VehicleGeometry.clearForPlacement(plane),
                "Empty space under a wing falsely supports the whole aircraft: " + plane.m_20182_());
        plane.m_146870_();

        // This block sits at relative y 9, directly above the floor, two blocks along x from a
        // plane spawned right at floor level. It lies inside the airframe, so clearForPlacement
        // must report the placement as blocked.
        helper.m_177100_().m_7731_(helper.m_177449_(new BlockPos(32, 9, 30)), Blocks.f_50069_.m_49966_(), 2);
        var obstructed = vehicle(helper, VehicleKind.CARGO_PLANE, owner, 30, 8, 30);
        helper.m_246336_(!VehicleGeometry.clearForPlacement(obstructed),
                "Separating landing gear disabled genuine inner-wing-root obstruction checks");
        obstructed.m_146870_();
        helper.m_177412_();
    }

    /**
     * The cargo_aircraft item must deploy an EXPEDITION_PLANE with 27 slots and 8000 fuel
     * capacity. That plane is fuelled, damaged by 17, flown, saved and reloaded, packed exactly
     * once and redeployed, and fuel and health must stay the same through each step.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void expeditionAircraftDeploysFliesReloadsAndPacksAsTheExactMissionItem(GameTestHelper helper) {
        floor(helper);
        var owner = player(helper);
        var ground = helper.m_177449_(new BlockPos(30, 7, 15));
        owner.m_146922_(0);
        owner.m_146884_(Vec3.m_82512_(ground).m_82520_(8, 1, 0));
        var stack = item("cargo_aircraft", 1);
        owner.m_21008_(InteractionHand.MAIN_HAND, stack);
        var deployed = stack.m_41661_(new UseOnContext(owner, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(ground).m_82520_(0, 0.5, 0), Direction.UP, ground, false)));
        var entries = helper.m_177100_().m_45976_(VehicleEntity.class, new AABB(ground).m_82400_(8));
        helper.m_246336_(deployed.m_19077_() && stack.m_41619_() && entries.size() == 1,
                "Expedition aircraft item did not place a real, paid vehicle");

        var plane = entries.get(0);
        helper.m_246336_(plane.kind() == VehicleKind.EXPEDITION_PLANE && plane.cargo.getSlots() == 27
                        && plane.kind().fuelCapacity == 8000,
                "Expedition aircraft gained the more expensive freighter profile");
        fuel(plane, owner);
        plane.m_6469_(helper.m_177100_().m_269111_().m_269264_(), 17);
        owner.m_20329_(plane);
        // Sixty ticks of forward input with climb input 1. The plane must rise more than 4 blocks
        // above the floor and burn some of the 2000 fuel from one canister.
        drive(plane, owner, 60, 1, 0, 1, false);
        helper.m_246336_(plane.m_20186_() > ground.m_123342_() + 4 && plane.fuel() < 2000,
                "Expedition aircraft cannot actually fly under owner input");
        owner.m_8127_();

        // Fuel and health are read before the state is saved and the entity removed, so every
        // later comparison uses the values the plane had in flight.
        int fuel = plane.fuel();
        float health = plane.health();
        var state = plane.m_20240_(new CompoundTag());
        plane.m_146870_();

        var loaded = new VehicleEntity(VehicleRegistry.VEHICLE.get(), helper.m_177100_());
        loaded.m_20258_(state);
        // The reloaded entity is placed on the block above the deployment spot and ticked 20 times
        // with no input, then the owner is moved 2 blocks away so the pack call below happens at
        // short range.
        loaded.m_146884_(Vec3.m_82539_(ground.m_7494_()));
        helper.m_177100_().m_7967_(loaded);
        ticks(loaded, 20);
        owner.m_146884_(loaded.m_20182_().m_82520_(2, 0, 0));
        helper.m_246336_(loaded.kind() == VehicleKind.EXPEDITION_PLANE && loaded.fuel() == fuel
                        && loaded.health() == health && loaded.m_142340_().m_150930_(item("cargo_aircraft", 1).m_41720_()),
                "Reload converted the mission aircraft or reset its paid state");

        // Packing must succeed once and the second call must fail, because the vehicle is already
        // packed.
        helper.m_246336_(loaded.pack(owner) && !loaded.pack(owner), "Mission aircraft could not be packed exactly once");
        ItemStack packed = ItemStack.f_41583_;
        int missionItems = 0;
        int freighterItems = 0;
        // Scans every inventory slot because the packed item may land anywhere. Counts are added
        // up so a duplicate in two slots fails missionItems == 1, and the last match is kept for
        // the tag and redeploy checks.
        for (int i = 0; i < owner.m_150109_().m_6643_(); i++) {
            ItemStack candidate = owner.m_150109_().m_8020_(i);
            if (candidate.m_150930_(item("cargo_aircraft", 1).m_41720_())) {
                missionItems += candidate.m_41613_();
                packed = candidate;
            }
            if (candidate.m_150930_(item("cargo_plane_vehicle", 1).m_41720_())) freighterItems += candidate.m_41613_();
        }
        // The freighter item count must be 0, so packing must not turn the mission aircraft into
        // the cargo_plane_vehicle item. The PackedVehicle tag must carry the saved Fuel and
        // Health.
        helper.m_246336_(missionItems == 1 && freighterItems == 0
                        && packed.m_41737_("PackedVehicle").m_128451_("Fuel") == fuel
                        && packed.m_41737_("PackedVehicle").m_128457_("Health") == health,
                "Packing changed item identity or duplicated fuel/vehicle");
        // Redeployment goes through the same top-face click as the first deployment. It must use
        // up the packed stack and produce one EXPEDITION_PLANE with the saved fuel and health.
        owner.m_21008_(InteractionHand.MAIN_HAND, packed);
        var redeployed = packed.m_41661_(new UseOnContext(owner, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(ground).m_82520_(0, 0.5, 0), Direction.UP, ground, false)));
        var restored = helper.m_177100_().m_45976_(VehicleEntity.class, new AABB(ground).m_82400_(8));
        helper.m_246336_(redeployed.m_19077_() && packed.m_41619_() && restored.size() == 1
                        && restored.get(0).kind() == VehicleKind.EXPEDITION_PLANE && restored.get(0).fuel() == fuel
                        && restored.get(0).health() == health,
                "Packed mission aircraft did not restore through the genuine item placement path");
        helper.m_177412_();
    }

    /**
     * A stranger is refused fuelling, riding, cargo and controls. The owner fills fuel only up to
     * capacity, the cargo capability stays closed until the owner grants permission in the menu,
     * and a repair kit restores a fixed amount once.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void ownerControlsFuelRepairCargoAndAutomationPermission(GameTestHelper helper) {
        floor(helper);
        var owner = player(helper);
        var stranger = player(helper);
        var vehicle = vehicle(helper, VehicleKind.FREIGHT_TRUCK, owner, 20, 8, 20);
        stranger.m_146884_(vehicle.m_20182_());
        stranger.m_21008_(InteractionHand.MAIN_HAND, item("fuel_canister", 1));
        vehicle.m_6096_(stranger, InteractionHand.MAIN_HAND);
        // The refused canister must still be in the stranger's hand, which shows the rejection
        // used nothing up.
        helper.m_246336_(vehicle.fuel() == 0 && stranger.m_21205_().m_41613_() == 1
                && !stranger.m_20329_(vehicle) && !vehicle.openCargo(stranger),
                "A nonowner accessed fuel, driving or cargo");

        owner.m_21008_(InteractionHand.MAIN_HAND, item("fuel_canister", 5));
        // Five uses of a five-canister stack: four canisters of 2000 each reach the 8000 capacity,
        // so the fifth must be refused and left in the hand as the single remaining item.
        for (int i = 0; i < 5; i++) vehicle.m_6096_(owner, InteractionHand.MAIN_HAND);
        helper.m_246336_(vehicle.fuel() == 8000
                        && owner.m_21205_().m_41613_() == 1,
                "Fuel capacity overfilled or consumed a rejected canister");

        vehicle.cargo.setStackInSlot(0, new ItemStack(Items.f_42415_, 12));
        var cap = vehicle.getCapability(ForgeCapabilities.ITEM_HANDLER).orElseThrow(IllegalStateException::new);
        // Extracting 8 from slot 0 through the capability must return an empty stack while the
        // cargo is closed, and all 12 items must remain.
        helper.m_246336_(cap.extractItem(0, 8, false).m_41619_() && cargoCount(vehicle) == 12,
                "Closed cargo capability leaked private items");
        var menu = new VehicleMenu(0, owner.m_150109_(), vehicle);
        // stillValid must hold only for the owner, and clicking button 0 as the stranger must
        // fail.
        helper.m_246336_(menu.m_6875_(owner) && !menu.m_6875_(stranger)
                        && !menu.m_6366_(stranger, 0),
                "Cargo menu accepted a nonowner");
        // The owner's button 0 click opens access. The capability obtained earlier then gives out
        // 8 items, leaving 12 - 8 = 4, so the handler obtained before the click reflects the new
        // permission.
        helper.m_246336_(menu.m_6366_(owner, 0)
                        && cap.extractItem(0, 8, false).m_41613_() == 8 && cargoCount(vehicle) == 4,
                "Owner permission did not enable genuine capability extraction");

        vehicle.m_6469_(helper.m_177100_().m_269111_().m_269264_(), 55);
        owner.m_21008_(InteractionHand.MAIN_HAND, item("vehicle_repair_kit", 1));
        vehicle.m_6096_(owner, InteractionHand.MAIN_HAND);
        // 165 after 55 damage and a 40-point kit means the truck started at 180: 180 - 55 = 125,
        // and 125 + 40 = 165. The kit must also be used up.
        helper.m_246336_(vehicle.health() == 165.0F
                        && owner.m_21205_().m_41619_(),
                "Repair kit did not restore exactly 40 HP once");
        // The stranger is not riding, so even the largest input values must be rejected.
        helper.m_246336_(!vehicle.acceptInput(stranger, 127, 127, 127, false),
                "Nonrider spoofed vehicle controls");
        helper.m_177412_();
    }

    /**
     * The truck must not move without fuel. Once fuelled it must accelerate along its heading,
     * burn fuel, turn more than 35 degrees under steering and stop under braking. With no input it
     * must coast to a stop within 100 ticks, burning at most 3 fuel. The vehicle camera helper is
     * then checked in open air and against a wall.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void truckNeedsFuelAcceleratesTurnsBrakesAndStopsStaleInputs(GameTestHelper helper) {
        floor(helper);
        var owner = player(helper);
        var vehicle = vehicle(helper, VehicleKind.FREIGHT_TRUCK, owner, 20, 8, 15);
        helper.m_246336_(owner.m_20329_(vehicle), "Owner could not mount truck");
        var start = vehicle.m_20182_();
        drive(vehicle, owner, 30, 1, 0, 0, false);
        // Thirty ticks of forward input with zero fuel must leave the truck within 0.05 of where
        // it started.
        helper.m_246336_(vehicle.m_20182_().m_82554_(start) < 0.05, "Truck moved without fuel");

        fuel(vehicle, owner);
        int fuel = vehicle.fuel();
        drive(vehicle, owner, 55, 1, 0, 0, false);
        // With heading 0, forward progress appears as m_20189_ growing. After 55 ticks it must be
        // more than 10 past the start, with speed above 0.3.
        helper.m_246336_(vehicle.m_20189_() > start.f_82481_ + 10 && vehicle.fuel() < fuel && vehicle.speed() > 0.3f,
                "Powered truck did not move over the actual ground or burn fuel");
        float heading = vehicle.m_146908_();
        drive(vehicle, owner, 18, 1, 1, 0, false);
        helper.m_246336_(Math.abs(vehicle.m_146908_() - heading) > 35,
                "Steering did not change the moving truck heading");
        // Thirty ticks with brake true while forward input stays at 1. Speed must fall below
        // 0.002, so braking has to outweigh throttle.
        drive(vehicle, owner, 30, 1, 0, 0, true);
        helper.m_246336_(Math.abs(vehicle.speed()) < 0.002,
                "Brake allowed continued acceleration");
        // Twelve ticks of throttle build up speed again, then 100 ticks of ticks() send no input.
        // The engine may burn at most 3 more fuel, so it must shut down within a few ticks of the
        // last input.
        drive(vehicle, owner, 12, 1, 0, 0, false);
        int beforeStop = vehicle.fuel();
        ticks(vehicle, 100);
        helper.m_246336_(Math.abs(vehicle.speed()) < 0.01 && beforeStop - vehicle.fuel() <= 3,
                "Stale control packets kept the engine running or moving indefinitely");

        // The anchor is high at relative (65, 12, 30), above the floor and away from earlier
        // blocks. The desired camera point is 12 blocks back along -z, and with nothing between
        // them clip must return that point within 0.001.
        var anchor = Vec3.m_82512_(helper.m_177449_(new BlockPos(65, 12, 30)));
        var desired = anchor.m_82520_(0, 0, -12);
        helper.m_246336_(VehicleCameraCollision.clip(helper.m_177100_(), owner, anchor, desired).m_82554_(desired) < 0.001,
                "Vehicle camera cannot reach its full orbit in open space");
        // A 5 by 5 stone wall, the default block state of Blocks.f_50069_, centred 6 blocks from
        // the anchor across the camera path.
        var cameraWall = BlockPos.m_274446_(anchor.m_82520_(0, 0, -6));
        for (var pos : BlockPos.m_121940_(cameraWall.m_7918_(-2, -2, 0), cameraWall.m_7918_(2, 2, 0))) {
            helper.m_177100_().m_7731_(pos, Blocks.f_50069_.m_49966_(), 2);
        }
        double smoothDistance = VehicleCameraCollision.clip(helper.m_177100_(), owner, anchor, desired).m_82554_(anchor);
        // The clipped distance must be strictly between 4 and 6: short of the wall at 6, but not
        // pulled onto the anchor.
        helper.m_246336_(smoothDistance > 4 && smoothDistance < 6,
                "Vehicle camera crossed a solid wall or collapsed onto its anchor: " + smoothDistance);
        helper.m_177412_();
    }

    /**
     * A water strip is laid over the floor at relative y 8, spanning x 10..34 and z 8..68. A
     * workboat on it must travel more than 10 along z while its height moves less than 0.3, and it
     * must burn fuel. A second boat on dry floor at x 50 must move less than 1.2 and stay below
     * relative y 9.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void shipFloatsAndTravelsOnWaterButCannotDriveNormallyOnLand(GameTestHelper helper) {
        floor(helper);
        for (var pos : BlockPos.m_121976_(10, 8, 8, 34, 8, 68)) {
            helper.m_177100_().m_7731_(helper.m_177449_(pos), Blocks.f_49990_.m_49966_(), 2);
        }
        var owner = player(helper);
        var boat = vehicle(helper, VehicleKind.WORKBOAT, owner, 20, 9, 15);
        // Starting from relative y 9, lowering the boat by 0.42 sets it into the water at y 8, so
        // floatingY is taken with the hull already in the water.
        boat.m_6034_(boat.m_20185_(), boat.m_20186_() - 0.42, boat.m_20189_());
        fuel(boat, owner);
        owner.m_20329_(boat);
        double floatingY = boat.m_20186_();
        double startZ = boat.m_20189_();
        drive(boat, owner, 65, 1, 0, 0, false);
        helper.m_246336_(boat.m_20189_() > startZ + 10 && Math.abs(boat.m_20186_() - floatingY) < 0.3 && boat.fuel() < 2000,
                "Ship failed to float, travel on water or consume fuel");
        owner.m_8127_();
        boat.m_146870_();

        // The fuelled boat at relative (50, 8, 20) is outside the water strip, which ends at x 34,
        // so it rests on the plain floor.
        var stranded = vehicle(helper, VehicleKind.WORKBOAT, owner, 50, 8, 20);
        fuel(stranded, owner);
        owner.m_20329_(stranded);
        startZ = stranded.m_20189_();
        drive(stranded, owner, 65, 1, 0, 0, false);
        helper.m_246336_(stranded.m_20189_() - startZ < 1.2
                        && stranded.m_20186_() < helper.m_177449_(new BlockPos(50, 9, 20)).m_123342_(),
                "Ship flew or drove at full speed on dry ground");
        helper.m_177412_();
    }

    /**
     * An unfuelled cargo plane must not move or rise and must sit level. Once fuelled it must roll
     * past relative z 22, ten blocks beyond its z 12 spawn, while climbing more than 3 blocks.
     * Descent input must lower it, and reverse throttle with descent must bring it back onto the
     * floor, undamaged and level.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void aircraftRequiresRunwaySpeedAndRespondsToManualClimbAndDescent(GameTestHelper helper) {
        floor(helper);
        var owner = player(helper);
        var plane = vehicle(helper, VehicleKind.CARGO_PLANE, owner, 30, 8, 12);
        owner.m_20329_(plane);
        double parkedY = plane.m_20186_();
        drive(plane, owner, 20, 1, 0, 1, false);
        // Speed must be exactly 0, not just small, when there is no fuel.
        helper.m_246336_(plane.m_20186_() <= parkedY + 0.05 && plane.speed() == 0,
                "Unfuelled aircraft took off");
        helper.m_246336_(plane.m_20096_() && Math.abs(plane.m_146909_()) < 0.1,
                "Stationary aircraft points its nose into the runway: " + plane.m_146909_());
        fuel(plane, owner);
        drive(plane, owner, 62, 1, 0, 1, false);
        double flightY = plane.m_20186_();
        helper.m_246336_(flightY > parkedY + 3 && plane.m_20189_() > helper.m_177449_(new BlockPos(30, 8, 22)).m_123343_()
                        && plane.fuel() < 2000,
                "Manual takeoff did not gain altitude after the ground run");
        drive(plane, owner, 28, 1, 0, -1, false);
        helper.m_246336_(plane.m_20186_() < flightY - 1,
                "Manual descent did not lower the aircraft");
        // Forward input -1 together with descent for 50 ticks. The plane must end on the ground
        // within 0.1 of its parked height with health above 0.
        drive(plane, owner, 50, -1, 0, -1, false);
        helper.m_246336_(plane.m_20096_() && plane.m_20186_() <= parkedY + 0.1 && plane.health() > 0,
                "Aircraft could not slow and land on the runway");
        helper.m_246336_(Math.abs(plane.m_146909_()) < 0.1,
                "Landed aircraft retained its flight pitch: " + plane.m_146909_());
        helper.m_177412_();
    }

    /**
     * A tanker holding fuel, 37 cargo items, an enabled dock, 17000 mB of one fluid and 23 damage
     * is saved and loaded into a new entity. Everything must come back, and no other fluid may be
     * added on top. The reloaded tanker must not move or burn fuel on its own. An armored
     * vehicle's ammunition must also survive a save and load.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void cargoFuelHealthAmmoAndTankerFluidSurviveAnEntityReload(GameTestHelper helper) {
        floor(helper);
        var owner = player(helper);
        var vehicle = vehicle(helper, VehicleKind.TANKER_TRUCK, owner, 20, 8, 20);
        fuel(vehicle, owner);
        vehicle.cargo.setStackInSlot(0, new ItemStack(Items.f_42416_, 37));
        vehicle.setDockEnabled(true);
        var fluidCap = vehicle.getCapability(ForgeCapabilities.FLUID_HANDLER).orElseThrow(IllegalStateException::new);
        helper.m_246336_(fluidCap.fill(new FluidStack(Fluids.f_76193_, 17_000), IFluidHandler.FluidAction.EXECUTE) == 17_000,
                "Tanker capability refused real liquid");
        vehicle.m_6469_(helper.m_177100_().m_269111_().m_269264_(), 23);

        var saved = vehicle.m_20240_(new CompoundTag());
        vehicle.m_146870_();
        var restored = new VehicleEntity(VehicleRegistry.VEHICLE.get(), helper.m_177100_());
        restored.m_20258_(saved);
        helper.m_177100_().m_7967_(restored);
        // Fuel 2000 is one canister. Health 177 after 23 damage means the tanker started at 200.
        helper.m_246336_(restored.kind() == VehicleKind.TANKER_TRUCK && restored.ownedBy(owner)
                        && restored.fuel() == 2000
                        && restored.health() == 177.0F
                        && cargoCount(restored) == 37 && restored.dockEnabled(),
                "Entity save/load lost the profile, owner, fuel, damage or cargo");
        var restoredFluid = restored.getCapability(ForgeCapabilities.FLUID_HANDLER).orElseThrow(IllegalStateException::new);
        // Filling 1000 mB of a different fluid must be refused with 0, so the single tank keeps
        // one fluid type.
        helper.m_246336_(restoredFluid.getFluidInTank(0).getAmount() == 17_000
                        && restoredFluid.getFluidInTank(0).getFluid() == Fluids.f_76193_
                        && restoredFluid.fill(new FluidStack(Fluids.f_76195_, 1_000), IFluidHandler.FluidAction.EXECUTE) == 0,
                "Reloaded tanker lost fluid identity/volume or mixed fluids");
        // Twenty steps with no input after the reload must leave fuel and speed unchanged, so no
        // throttle state from before the save is replayed.
        int fuel = restored.fuel();
        ticks(restored, 20);
        helper.m_246336_(restored.fuel() == fuel && restored.speed() == 0,
                "Reload replayed old throttle inputs");

        var gunner = vehicle(helper, VehicleKind.ARMORED, owner, 45, 8, 20);
        owner.m_21008_(InteractionHand.MAIN_HAND, item("vehicle_ammunition", 11));
        // One interaction with an 11-item ammunition stack must load all 11. The entity is loaded
        // from the saved tag without being added to the level, which is enough to read
        // ammunition() and kind().
        gunner.m_6096_(owner, InteractionHand.MAIN_HAND);
        var weaponSave = gunner.m_20240_(new CompoundTag());
        gunner.m_146870_();
        var armedLoad = new VehicleEntity(VehicleRegistry.VEHICLE.get(), helper.m_177100_());
        armedLoad.m_20258_(weaponSave);
        helper.m_246336_(armedLoad.ammunition() == 11 && armedLoad.kind().armed,
                "Armed vehicle lost saved ammunition");
        helper.m_177412_();
    }

    /**
     * Four rounds are loaded and the owner is seated facing rotation 0. A stranger cannot fire.
     * The owner's first shot uses one round and hurts a target 9 blocks ahead, and an immediate
     * second shot is refused. After 25 ticks a shot through a 5 by 5 wall still uses a round but
     * must leave the target at full health and the wall block in place.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void armedVehicleUsesAmmoDamagesEntitiesAndRespectsSolidCover(GameTestHelper helper) {
        floor(helper);
        var owner = player(helper);
        var stranger = player(helper);
        var vehicle = vehicle(helper, VehicleKind.ARMORED, owner, 25, 8, 20);
        owner.m_21008_(InteractionHand.MAIN_HAND, item("vehicle_ammunition", 4));
        vehicle.m_6096_(owner, InteractionHand.MAIN_HAND);
        owner.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        owner.m_20329_(vehicle);
        vehicle.m_7332_(owner);
        owner.m_146922_(0);
        owner.m_146926_(0);
        var target = EntityType.f_20501_.m_20615_(helper.m_177100_());
        target.m_21557_(true);
        // The target is placed 9 blocks ahead along z from the rider, 0.8 below eye height, so a
        // straight shot along the zero heading hits it.
        target.m_6034_(owner.m_20185_(), owner.m_20188_() - 0.8, owner.m_20189_() + 9);
        helper.m_177100_().m_7967_(target);
        float oldHealth = target.m_21223_();
        helper.m_246336_(!vehicle.fire(stranger) && vehicle.ammunition() == 4,
                "Nonowner fired a mounted weapon");
        boolean fired = vehicle.fire(owner);
        helper.m_246336_(fired && vehicle.ammunition() == 3 && target.m_21223_() < oldHealth,
                "Weapon failed: fired=" + fired + ", ammo=" + vehicle.ammunition()
                        + ", target HP=" + target.m_21223_() + "/" + oldHealth
                        + ", nearby living=" + helper.m_177100_().m_45976_(LivingEntity.class,
                        target.m_20191_().m_82400_(2)).size());
        // Firing again in the same tick must fail without using ammunition, which shows there is a
        // cooldown between shots.
        helper.m_246336_(!vehicle.fire(owner) && vehicle.ammunition() == 3,
                "Weapon cooldown allowed rapid duplicate fire");

        // Twenty-five ticks let the cooldown pass. The target is reset to 20 health and its
        // f_19802_ is cleared, so any damage from the next shot would show against a known
        // starting value.
        ticks(vehicle, 25);
        target.m_21153_(20);
        target.f_19802_ = 0;
        // The wall is centred 4 blocks ahead, between the gun and the target 9 blocks away.
        var wall = BlockPos.m_274561_(owner.m_20185_(), owner.m_20188_(), owner.m_20189_() + 4);
        for (var pos : BlockPos.m_121940_(wall.m_7918_(-2, -2, 0), wall.m_7918_(2, 2, 0))) {
            helper.m_177100_().m_7731_(pos, Blocks.f_50069_.m_49966_(), 2);
        }
        helper.m_246336_(vehicle.fire(owner) && vehicle.ammunition() == 2
                        && target.m_21223_() == 20f && helper.m_177100_().m_8055_(wall)
                        .m_60713_(Blocks.f_50069_), "Weapon passed through solid cover or destroyed terrain");
        helper.m_177412_();
    }

    /**
     * A freight truck with a cargo_loading_dock 4 blocks along x. Items must not move while the
     * truck's dock access is off. Once it is on, 8 items move in 20 ticks, and a block placed
     * above the dock stops further transfer. An unloading dock in the same spot must take all 8
     * items out, and when that dock is full, nothing may be removed from the truck.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void cargoDocksTransferEightItemsWithOwnerPermissionAndRedstoneStop(GameTestHelper helper) {
        floor(helper);
        var owner = player(helper);
        var vehicle = vehicle(helper, VehicleKind.FREIGHT_TRUCK, owner, 20, 8, 20);
        var dockPos = helper.m_177449_(new BlockPos(24, 8, 20));
        helper.m_177100_().m_46597_(dockPos, Axiom.BLOCK_MAP.get("cargo_loading_dock").get().m_49966_());
        var loading = (LogisticsEntity) helper.m_177100_().m_7702_(dockPos);
        loading.itemBuffer.setStackInSlot(0, new ItemStack(Items.f_42406_, 32));
        ticks(vehicle, 20);
        helper.m_246336_(cargoCount(vehicle) == 0 && loading.itemBuffer.getStackInSlot(0).m_41613_() == 32,
                "Closed vehicle accepted automatic dock access");

        vehicle.setDockEnabled(true);
        ticks(vehicle, 20);
        // 32 in the dock buffer becomes 24, and the truck holds 8: exactly 8 items moved in that
        // 20-tick window.
        helper.m_246336_(cargoCount(vehicle) == 8
                        && loading.itemBuffer.getStackInSlot(0).m_41613_() == 24,
                "Loading dock did not transfer exactly eight items");
        // Blocks.f_50330_ is placed above the dock for the redstone-stop check, then replaced with
        // Blocks.f_50016_ so the unloading stage below runs with the dock active.
        helper.m_177100_().m_46597_(dockPos.m_7494_(), Blocks.f_50330_.m_49966_());
        ticks(vehicle, 20);
        helper.m_246336_(cargoCount(vehicle) == 8
                        && loading.itemBuffer.getStackInSlot(0).m_41613_() == 24,
                "Powered dock ignored redstone stop");
        helper.m_177100_().m_46597_(dockPos.m_7494_(), Blocks.f_50016_.m_49966_());

        // The loading buffer is emptied before the block at dockPos is replaced with the unloading
        // dock.
        loading.itemBuffer.setStackInSlot(0, ItemStack.f_41583_);
        helper.m_177100_().m_46597_(dockPos, Axiom.BLOCK_MAP.get("cargo_unloading_dock").get().m_49966_());
        var unloading = (LogisticsEntity) helper.m_177100_().m_7702_(dockPos);
        ticks(vehicle, 20);
        helper.m_246336_(cargoCount(vehicle) == 0
                        && unloading.itemBuffer.getStackInSlot(0).m_41613_() == 8,
                "Unloading dock lost or duplicated the transported cargo");

        // Slots 0 through 8 are filled with 64 each, so the unloading dock has no room for the 17
        // items. cargoCount must stay at 17, meaning nothing is removed from the truck when there
        // is nowhere to put it.
        for (int slot = 0; slot < 9; slot++) {
            unloading.itemBuffer.setStackInSlot(slot, new ItemStack(Items.f_41905_, 64));
        }
        vehicle.cargo.setStackInSlot(0, new ItemStack(Items.f_42406_, 17));
        ticks(vehicle, 20);
        helper.m_246336_(cargoCount(vehicle) == 17, "Full unloading dock destroyed cargo");
        helper.m_177412_();
    }

    /**
     * A fuelled, damaged workboat must refuse to pack while its cargo holds even one item, and
     * must stay in the world. With empty cargo it packs and is removed exactly once, and one
     * workboat_vehicle item carrying a PackedVehicle tag appears. Restoring that tag gives back
     * 2000 fuel and the damaged health.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void packingRequiresEmptyCargoAndPreservesPaidVehicleStateWithoutDuplication(GameTestHelper helper) {
        floor(helper);
        var owner = player(helper);
        var vehicle = vehicle(helper, VehicleKind.WORKBOAT, owner, 20, 8, 20);
        fuel(vehicle, owner);
        vehicle.m_6469_(helper.m_177100_().m_269111_().m_269264_(), 20);
        vehicle.cargo.setStackInSlot(0, new ItemStack(Items.f_42415_, 1));
        helper.m_246336_(!vehicle.pack(owner) && !vehicle.m_213877_(),
                "Packing bypassed nonempty cargo");
        vehicle.cargo.setStackInSlot(0, ItemStack.f_41583_);
        helper.m_246336_(vehicle.pack(owner) && vehicle.m_213877_() && !vehicle.pack(owner),
                "Packing did not remove the entity exactly once");
        int count = 0;
        ItemStack packed = ItemStack.f_41583_;
        for (int i = 0; i < owner.m_150109_().m_6643_(); i++) {
            var stack = owner.m_150109_().m_8020_(i);
            if (stack.m_150930_(item("workboat_vehicle", 1).m_41720_())) {
                count += stack.m_41613_();
                packed = stack;
            }
        }
        helper.m_246336_(count == 1 && packed.m_41737_("PackedVehicle") != null,
                "Packing failed to issue exactly one transport item");

        // The fresh entity is configured with kind and owner before restorePacked reads the tag.
        // It is never added to the level, since only fuel and health are checked.
        var restored = new VehicleEntity(VehicleRegistry.VEHICLE.get(), helper.m_177100_());
        restored.configure(VehicleKind.WORKBOAT, owner.m_20148_());
        restored.restorePacked(packed.m_41737_("PackedVehicle"));
        // Health 120 after 20 damage means the workboat started at 140.
        helper.m_246336_(restored.fuel() == 2000
                        && restored.health() == 120.0F,
                "Packing reset fuel or damage");
        helper.m_177412_();
    }

    /**
     * A freight truck holding 13 items with dock access on is hit twice for 500. It must be
     * removed, exactly 13 of that item must lie as item entities nearby, and the item capability
     * obtained before destruction must give out nothing.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void destroyedVehicleDropsCargoOnceAndInvalidatesAutomation(GameTestHelper helper) {
        floor(helper);
        var owner = player(helper);
        var vehicle = vehicle(helper, VehicleKind.FREIGHT_TRUCK, owner, 20, 8, 20);
        vehicle.cargo.setStackInSlot(0, new ItemStack(Items.f_42415_, 13));
        vehicle.setDockEnabled(true);
        // The capability and the search box are both captured while the vehicle exists. The box is
        // the body inflated by 4, so drops are counted around where the wreck stood.
        var cap = vehicle.getCapability(ForgeCapabilities.ITEM_HANDLER).orElseThrow(IllegalStateException::new);
        var area = vehicle.m_20191_().m_82400_(4);
        // The second hit lands after the first has already destroyed the vehicle. The dropped
        // total must still be exactly 13, so the drop must not happen twice.
        vehicle.m_6469_(helper.m_177100_().m_269111_().m_269264_(), 500);
        vehicle.m_6469_(helper.m_177100_().m_269111_().m_269264_(), 500);
        int dropped = helper.m_177100_().m_45976_(ItemEntity.class, area).stream()
                .filter(item -> item.m_32055_().m_150930_(Items.f_42415_)).mapToInt(item -> item.m_32055_().m_41613_()).sum();
        var leaked = cap.extractItem(0, 64, false);
        helper.m_246336_(vehicle.m_213877_() && dropped == 13 && leaked.m_41619_(),
                "Wreck invalidation failed: removed=" + vehicle.m_213877_()
                        + ", diamonds=" + dropped + "/13, leaked=" + leaked);
        helper.m_177412_();
    }

    /**
     * Oxygen travels from a drum at relative x 10 through a pump and four pressure pipes into a
     * loading dock at x 16. The tanker takes 1000 mB only while its dock access is on and the dock
     * is not stopped by redstone. It is reloaded at x 32, refused by a full unloading dock,
     * refused by a dock holding another fluid, then emptied through a pump and three fluid pipes
     * into a drum at x 41. The 4000 mB total must be conserved.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void oxygenTravelsThroughNativePipesBothDocksAndReloadedTankerWithoutMixing(GameTestHelper helper) {
        floor(helper);
        var owner = player(helper);
        var tanker = vehicle(helper, VehicleKind.TANKER_TRUCK, owner, 20, 8, 20);
        var source = logistics(helper, "industrial_drum", 10, 8, 20);
        var inletPump = logistics(helper, "fluid_pump", 11, 8, 20);
        for (int x = 12; x <= 15; x++) logistics(helper, "pressure_pipe", x, 8, 20);
        var loading = logistics(helper, "cargo_loading_dock", 16, 8, 20);
        var oxygen = IndustrialFluids.SOURCES.get("oxygen").get();
        source.getCapability(ForgeCapabilities.FLUID_HANDLER).orElseThrow(IllegalStateException::new)
                .fill(new FluidStack(oxygen, 4_000), IFluidHandler.FluidAction.EXECUTE);
        // Only the inlet pump is ticked, 80 times. All 4000 mB must leave the drum and pump and
        // reach the loading dock, which the pump therefore pushes along the pipes on its own
        // ticks.
        pump(inletPump, 80);
        helper.m_246336_(source.fluidBuffer.isEmpty() && inletPump.fluidBuffer.isEmpty()
                        && loading.fluidBuffer.getFluidAmount() == 4_000,
                "Native pump and four pipes failed to fill a cargo dock with oxygen");

        ticks(tanker, 20);
        helper.m_246336_(tanker.liquidTank.isEmpty() && loading.fluidBuffer.getFluidAmount() == 4_000,
                "Closed tanker accepted dock liquid");
        tanker.setDockEnabled(true);
        ticks(tanker, 20);
        // One enabled 20-tick window moves exactly 1000 mB: the dock goes from 4000 to 3000.
        helper.m_246336_(tanker.liquidTank.getFluidAmount() == 1_000
                        && loading.fluidBuffer.getFluidAmount() == 3_000,
                "Loading dock failed to transfer exactly 1000 mB per cycle");
        helper.m_177100_().m_46597_(loading.m_58899_().m_7494_(), Blocks.f_50330_.m_49966_());
        ticks(tanker, 20);
        helper.m_246336_(tanker.liquidTank.getFluidAmount() == 1_000
                        && loading.fluidBuffer.getFluidAmount() == 3_000,
                "Redstone failed to stop liquid loading");
        helper.m_177100_().m_46597_(loading.m_58899_().m_7494_(), Blocks.f_50016_.m_49966_());

        var saved = tanker.m_20240_(new CompoundTag());
        tanker.m_146870_();
        var loaded = new VehicleEntity(VehicleRegistry.VEHICLE.get(), helper.m_177100_());
        loaded.m_20258_(saved);
        loaded.m_146884_(Vec3.m_82539_(helper.m_177449_(new BlockPos(32, 8, 20))));
        helper.m_177100_().m_7967_(loaded);
        // Fluid identity is checked with m_6212_ against the oxygen source fluid, and ownership
        // must survive the reload as well.
        helper.m_246336_(loaded.liquidTank.getFluidAmount() == 1_000
                        && loaded.liquidTank.getFluid().getFluid().m_6212_(oxygen)
                        && loaded.ownedBy(owner),
                "Tanker reload lost transported gas identity, amount or ownership");

        var unloading = logistics(helper, "cargo_unloading_dock", 36, 8, 20);
        var outletPump = logistics(helper, "fluid_pump", 37, 8, 20);
        for (int x = 38; x <= 40; x++) logistics(helper, "fluid_pipe", x, 8, 20);
        var storage = logistics(helper, "industrial_drum", 41, 8, 20);
        var unloadCap = unloading.getCapability(ForgeCapabilities.FLUID_HANDLER).orElseThrow(IllegalStateException::new);
        // The unloading dock must accept exactly 32000 mB, filling it so the next 20 ticks must
        // leave the tanker's 1000 mB in place.
        helper.m_246336_(unloadCap.fill(new FluidStack(oxygen, 32_000), IFluidHandler.FluidAction.EXECUTE) == 32_000,
                "Dock lacks its 32000 mB liquid buffer");
        ticks(loaded, 20);
        helper.m_246336_(loaded.liquidTank.getFluidAmount() == 1_000
                        && unloading.fluidBuffer.getFluidAmount() == 32_000,
                "Full unloading dock consumed tanker liquid");

        // The dock is emptied, then given 1000 mB of Fluids.f_76193_. Because the dock then holds
        // a different fluid, the tanker must keep its oxygen and the dock must still hold only
        // that 1000 mB.
        unloadCap.drain(32_000, IFluidHandler.FluidAction.EXECUTE);
        unloadCap.fill(new FluidStack(Fluids.f_76193_, 1_000), IFluidHandler.FluidAction.EXECUTE);
        ticks(loaded, 20);
        helper.m_246336_(loaded.liquidTank.getFluidAmount() == 1_000
                        && unloading.fluidBuffer.getFluid().getFluid() == Fluids.f_76193_
                        && unloading.fluidBuffer.getFluidAmount() == 1_000,
                "Unloading mixed oxygen with water");
        // Once the dock is empty, 20 tanker ticks unload the 1000 mB into it, and 20 outlet pump
        // ticks move it through the fluid pipes into the storage drum. The tanker, dock and pump
        // must all end empty.
        unloadCap.drain(1_000, IFluidHandler.FluidAction.EXECUTE);
        ticks(loaded, 20);
        pump(outletPump, 20);
        helper.m_246336_(loaded.liquidTank.isEmpty() && unloading.fluidBuffer.isEmpty()
                        && outletPump.fluidBuffer.isEmpty()
                        && storage.fluidBuffer.getFluidAmount() == 1_000
                        && storage.fluidBuffer.getFluid().getFluid().m_6212_(oxygen),
                "Native unloading line lost, duplicated or changed the transported oxygen");
        // 3000 mB left in the loading dock plus 1000 mB in storage must equal the 4000 mB first
        // put into the source drum.
        helper.m_246336_(loading.fluidBuffer.getFluidAmount() + storage.fluidBuffer.getFluidAmount() == 4_000,
                "End-to-end delivery failed gas conservation");
        helper.m_177412_();
    }
}
