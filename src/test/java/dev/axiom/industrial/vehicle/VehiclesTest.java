/*
 * Drives vehicles through the paths a player takes and checks the outcomes. useOnFloor clicks a
 * held item onto the y 63 floor, deploy wraps it and returns the one VehicleEntity that appeared,
 * and use runs an entity interaction with a chosen stack in a chosen player's hand. Messages are
 * checked by the translation key of the newest one a player received, and vehicle state through
 * the vehicle's own accessors such as fuel, ammunition and health. start() prepares the floor and
 * player before each test, and each test then runs named GameTests through gameTests, whose static
 * arena counter gives every run its own origin.
 */
package dev.axiom.industrial.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.HostTest;
import dev.axiom.industrial.testing.TransportCombatGameTests;
import dev.axiom.industrial.testing.VehicleClearanceGameTests;
import dev.axiom.industrial.testing.VehicleDiagonalGameTests;
import dev.axiom.industrial.testing.VehicleGameTests;
import dev.axiom.industrial.testing.VehicleOverhaulGameTests;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Vehicles on the server: deploy, service, board, ram and fire, cargo and docks, pack, damage, save and rider rules. */
class VehiclesTest extends HostTest {
    /**
     * Static, so it keeps growing across every test in the class. gameTests adds 160 before each
     * run, giving origins at x 1160, 1320, 1480 and on, so no two GameTest runs share an area.
     */
    private static int arena = 1000;

    @BeforeEach
    void start() {
        // Sets every position of the y 63 layer across x and z 0 to 24. This is the floor
        // useOnFloor clicks, and every deploy spot used below, from 4 to 20, lies inside it.
        for (BlockPos pos : BlockPos.m_121976_(0, 63, 0, 24, 63, 24)) level.m_46597_(pos, Blocks.f_50069_.m_49966_());
        // Tests that need the player beside a hull set another position the same way.
        player.m_6034_(12.5, 64, 2.5);
    }

    private static ItemStack item(String id, int count) {
        return new ItemStack(Axiom.ITEM_MAP.get(id).get(), count);
    }

    /**
     * The caller's own stack object goes into the main hand and into the click, so its count can
     * be read afterwards. The hit is on the up face of (x, 63, z) at its top centre, (x + 0.5, 64,
     * z + 0.5).
     */
    private InteractionResult useOnFloor(ItemStack stack, int x, int z) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        BlockPos floor = new BlockPos(x, 63, z);
        return player.f_8941_.m_7179_(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(x + 0.5, 64, z + 0.5), Direction.UP, floor, false));
    }

    /**
     * Requires a CONSUME result and exactly one vehicle in the 3 by 3 by 3 box around (x, 64, z).
     * A second deploy on an occupied spot is refused, so callers pick distinct spots, such as 6,12
     * and 18,12.
     */
    private VehicleEntity deploy(String id, int x, int z) {
        assertEquals(InteractionResult.CONSUME, useOnFloor(item(id, 1), x, z));
        List<VehicleEntity> found = level.m_45976_(VehicleEntity.class, new AABB(new BlockPos(x, 64, z)).m_82400_(1));
        assertEquals(1, found.size());
        return found.get(0);
    }

    /**
     * The held stack is the caller's object, so what the interaction used up shows in it
     * afterwards.
     */
    private InteractionResult use(VehicleEntity vehicle, ServerPlayer who, ItemStack held) {
        who.m_21008_(InteractionHand.MAIN_HAND, held);
        return who.m_36157_(vehicle, InteractionHand.MAIN_HAND);
    }

    /**
     * Gives the translation key of translatable contents and null for any other kind. A literal
     * message therefore never matches an expected key.
     */
    private static String key(Component c) {
        return c.m_214077_() instanceof TranslatableContents t ? t.m_237508_() : null;
    }

    /**
     * Reads only the newest received message, so the list must hold at least one entry.
     */
    private String lastMessage(ServerPlayer who) {
        return key(who.received.get(who.received.size() - 1));
    }

    /**
     * Each run must finish with no error, or the assertion names the failing test and its error.
     */
    private void gameTests(Class<?> holder, String... names) {
        for (String name : names) {
            Method test = GameTestRunner.tests(holder).stream().filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
            arena += 160;
            GameTestInfo info = GameTestRunner.run(level, test, new BlockPos(arena, -40, 1000));
            assertNull(info.error(), () -> name + ": " + info.error());
        }
    }

    @Test
    void vehicleItemDeploysWhereThereIsRoomAndRestoresItsPackedState() {
        ItemStack stack = item("freight_truck_vehicle", 1);
        assertEquals(1, stack.m_41741_());
        assertEquals(InteractionResult.CONSUME, useOnFloor(stack, 12, 12));
        assertTrue(stack.m_41619_());
        VehicleEntity truck = level.m_45976_(VehicleEntity.class, new AABB(new BlockPos(12, 64, 12)).m_82400_(1)).get(0);
        assertEquals(VehicleKind.FREIGHT_TRUCK, truck.kind());
        // The hull stands at the centre of the clicked block, 0.05 above the floor top at y 64.
        assertEquals(new Vec3(12.5, 64.05, 12.5), truck.m_20182_());
        assertTrue(truck.ownedBy(player));
        // The same 54 cargo slots come first in the menu checked further down.
        assertEquals(54, truck.cargo.getSlots());
        assertEquals("message.axiom.vehicle.placed", lastMessage(player));
        // No room: a block where the hull would stand, or the truck already there.
        level.m_46597_(new BlockPos(4, 64, 18), Blocks.f_50069_.m_49966_());
        ItemStack blocked = item("freight_truck_vehicle", 1);
        assertEquals(InteractionResult.FAIL, useOnFloor(blocked, 4, 18));
        // The refused item keeps its count of 1.
        assertEquals(1, blocked.m_41613_());
        assertEquals("message.axiom.vehicle.clearance", lastMessage(player));
        assertEquals(InteractionResult.FAIL, useOnFloor(item("freight_truck_vehicle", 1), 12, 12));
        // A packed item brings its fuel, ammunition and health back, clamped to the kind.
        ItemStack packed = item("armored_vehicle", 1);
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Fuel", 1377);
        tag.m_128405_("Ammo", 7);
        tag.m_128350_("Health", 351);
        packed.m_41700_("PackedVehicle", tag);
        // The result is not checked here; get(0) below throws if nothing deployed. All three
        // stored values come back unchanged.
        useOnFloor(packed, 20, 20);
        VehicleEntity armored = level.m_45976_(VehicleEntity.class, new AABB(new BlockPos(20, 64, 20)).m_82400_(1)).get(0);
        assertEquals(1377, armored.fuel());
        assertEquals(7, armored.ammunition());
        assertEquals(351, armored.health());
        gameTests(VehicleGameTests.class, "allVehicleItemsDeployTheirRegisteredEntityAndRespectObstacles");
        gameTests(VehicleClearanceGameTests.class, "aircraftDeploymentRejectsInnerRootButAllowsOuterPanelObstacles",
                "rejectedVehicleDeploymentPreservesTheExactPackedItem");
    }

    @Test
    void ownerRefuelsRearmsRepairsAndFillsATankerByHand() {
        VehicleEntity truck = deploy("freight_truck_vehicle", 6, 12);
        ItemStack canisters = item("fuel_canister", 5);
        // Five uses with one stack of five. Four canisters fill the tank at 2000 each, 8000 in
        // all. The fifth is refused with fuel_space and stays in hand.
        for (int i = 0; i < 5; i++) use(truck, player, canisters);
        assertEquals(8000, truck.fuel());
        assertEquals(1, canisters.m_41613_());
        assertEquals("message.axiom.vehicle.fuel_space", lastMessage(player));
        // Ammunition fits only an armed kind, up to 512 rounds.
        ItemStack rounds = item("vehicle_ammunition", 64);
        // The unarmed truck takes none of the 64 rounds, so the same stack still holds all of them
        // when the armoured vehicle below takes the whole 64 in one use.
        use(truck, player, rounds);
        assertEquals(0, truck.ammunition());
        assertEquals("message.axiom.vehicle.ammo_full", lastMessage(player));
        VehicleEntity armored = deploy("armored_vehicle", 18, 12);
        use(armored, player, rounds);
        assertEquals(64, armored.ammunition());
        assertTrue(rounds.m_41619_());
        // A repair kit mends 40 up to the maximum.
        truck.m_6469_(level.m_269111_().m_269264_(), 55);
        assertEquals(125, truck.health());
        ItemStack kits = item("vehicle_repair_kit", 2);
        use(truck, player, kits);
        use(truck, player, kits);
        assertEquals(180, truck.health());
        assertEquals(0, kits.m_41613_());
        // A tanker takes a bucket of water; other kinds do not.
        VehicleEntity tanker = deploy("tanker_truck_vehicle", 12, 20);
        ItemStack bucket = new ItemStack(Items.f_42447_);
        use(tanker, player, bucket);
        // 1000 is one bucket's worth, and liquidTank and liquidAmount report the same figure.
        assertEquals(1000, tanker.liquidTank.getFluidAmount());
        assertSame(Fluids.f_76193_, tanker.liquidTank.getFluid().getFluid());
        assertEquals(1000, tanker.liquidAmount());
        assertTrue(player.m_21205_().m_150930_(Items.f_42446_));
        // A stranger is turned away.
        ServerPlayer stranger = server.m_6846_().login("Stranger");
        stranger.m_6034_(6.5, 64, 9);
        // A fresh truck holds zero fuel, so any change would show the stranger's canister had been
        // applied.
        VehicleEntity fresh = deploy("freight_truck_vehicle", 12, 5);
        use(fresh, stranger, item("fuel_canister", 1));
        assertEquals(0, fresh.fuel());
        assertEquals("message.axiom.vehicle.owner", lastMessage(stranger));
        gameTests(VehicleGameTests.class, "ownerControlsFuelRepairCargoAndAutomationPermission");
    }

    @Test
    void ownerBoardsAloneOnTheSeatAndDismountsBesideTheHull() {
        VehicleEntity truck = deploy("freight_truck_vehicle", 12, 12);
        ServerPlayer stranger = server.m_6846_().login("Stranger");
        stranger.m_6034_(16.5, 64, 12.5);
        // The stranger's click still returns CONSUME though nothing happens, so the result alone
        // does not tell a refused boarding from a successful one.
        assertEquals(InteractionResult.CONSUME, use(truck, stranger, ItemStack.f_41583_));
        assertNull(stranger.m_20202_());
        assertFalse(stranger.m_20329_(truck));
        // The owner boards from the spot the stranger used, 4 blocks along +x from the hull
        // centre.
        player.m_6034_(16.5, 64, 12.5);
        use(truck, player, ItemStack.f_41583_);
        assertSame(truck, player.m_20202_());
        assertEquals("message.axiom.vehicle.boarded_land", lastMessage(player));
        // The seat: 0.25 left, the cabin floor less the rider's offset, 1.77 ahead; eyes inside the cabin.
        Vec3 at = truck.m_20182_();
        assertEquals(at.f_82479_ - 0.25, player.m_20185_(), 1e-6);
        assertEquals(at.f_82480_ + 0.19, player.m_20186_(), 1e-6);
        assertEquals(at.f_82481_ + 1.77, player.m_20189_(), 1e-6);
        // Eye height minus seat height is 1.81 - 0.19 = 1.62.
        assertEquals(at.f_82480_ + 1.81, player.m_20188_(), 1e-6);
        // Only one rider.
        assertFalse(stranger.m_20329_(truck));
        // Leaving puts the rider beside the hull, on open ground.
        player.m_8127_();
        // 2.4 × 0.65 + 1.0 = 2.56 blocks to the -x side, 0.15 above the hull's base, and level
        // with its centre along z.
        assertEquals(at.f_82479_ - (2.4 * 0.65 + 1.0), player.m_20185_(), 1e-6);
        assertEquals(at.f_82480_ + 0.15, player.m_20186_(), 1e-6);
        assertEquals(at.f_82481_, player.m_20189_(), 1e-6);
        gameTests(VehicleOverhaulGameTests.class, "seatedTorsoStaysWithVehicleWhileViewAndHeadStayWithinSeatLimits");
    }

    @Test
    void truckRamsMobsInFrontAndTheGunFiresAtRangeWithCooldownAndAmmunition() {
        VehicleEntity armored = deploy("armored_vehicle", 12, 6);
        use(armored, player, item("vehicle_ammunition", 4));
        use(armored, player, ItemStack.f_41583_);
        Zombie zombie = new Zombie(net.minecraft.world.entity.EntityType.f_20501_, level);
        // Nine blocks along +z from the hull centre at the hull's x, the same axis the seat
        // offsets call ahead.
        zombie.m_7678_(armored.m_20185_(), 64, armored.m_20189_() + 9, 0, 0);
        level.m_7967_(zombie);
        float before = zombie.m_21223_();
        armored.acceptInput(player, 0, 0, 0, false);
        assertTrue(armored.fire(player));
        // Each shot costs exactly one round: 4 loaded, 3 after the shot.
        assertEquals(3, armored.ammunition());
        assertTrue(zombie.m_21223_() < before);
        // Cooldown: a second shot in the same tick is refused.
        assertFalse(armored.fire(player));
        // The refused shot costs nothing, so 3 rounds remain.
        assertEquals(3, armored.ammunition());
        gameTests(VehicleGameTests.class, "armedVehicleUsesAmmoDamagesEntitiesAndRespectsSolidCover");
        gameTests(VehicleOverhaulGameTests.class, "weaponsStartAtVisibleMuzzleAndCannotShootThroughBarrelObstructions");
        gameTests(TransportCombatGameTests.class, "actualAcceleratingTruckHitsFrontMobsAndSpeedChangesDamage",
                "actualTruckDoesNotRamAtParkingSpeedInReverseOrAlongItsSides", "actualBlockedTruckCannotRamAMobThroughAWall",
                "sweptFrontContactRespectsDiagonalCornersAndScaledTankBumpers",
                "repeatedFrontOverlapHasAnIndependentCooldownAndProtectsTheOwnersPet");
    }

    @Test
    void sneakingOwnerOpensTheCargoMenuAndDocksMoveCargoOnlyWhenOpened() {
        VehicleEntity truck = deploy("freight_truck_vehicle", 12, 12);
        player.m_6034_(16.5, 64, 12.5);
        player.m_20260_(true);
        use(truck, player, ItemStack.f_41583_);
        player.m_20260_(false);
        VehicleMenu menu = assertInstanceOf(VehicleMenu.class, player.f_36096_);
        // 90 slots: the 54 cargo slots first, then the player's 36. Slot 54 is the first inventory
        // slot, and slot 81 (54 + 27) starts the last row of nine.
        assertEquals(54 + 36, menu.f_38839_.size());
        assertEquals(159, menu.f_38839_.get(54).f_40221_);
        // 217 - 159 = 58: three rows of 18 plus a 4 gap before the last row.
        assertEquals(217, menu.f_38839_.get(81).f_40221_);
        // Shift-click takes cargo into the player's inventory.
        truck.cargo.setStackInSlot(0, new ItemStack(Items.f_42415_, 5));
        // Shift-clicking cargo slot 0 moves all five as one stack, leaving the slot empty.
        menu.m_7648_(player, 0);
        assertTrue(truck.cargo.getStackInSlot(0).m_41619_());
        assertTrue(player.m_150109_().f_35974_.stream().anyMatch(s -> s.m_150930_(Items.f_42415_) && s.m_41613_() == 5));
        // Button 0 opens the dock; a loading dock beside the still truck then moves eight items a second.
        BlockPos dock = new BlockPos(16, 64, 12);
        level.m_46597_(dock, Axiom.BLOCK_MAP.get("cargo_loading_dock").get().m_49966_());
        var logistics = (dev.axiom.industrial.logistics.LogisticsEntity) level.m_7702_(dock);
        logistics.itemBuffer.setStackInSlot(0, new ItemStack(Items.f_42406_, 32));
        for (int i = 0; i < 20; i++) server.tickServer();
        // Twenty ticks with the dock still off leave all 32 items in the buffer.
        assertEquals(32, logistics.itemBuffer.getStackInSlot(0).m_41613_());
        assertTrue(menu.m_6366_(player, 0));
        assertTrue(truck.dockEnabled());
        for (int i = 0; i < 20; i++) server.tickServer();
        // After twenty more ticks with the dock on, 32 - 8 = 24 remain.
        assertEquals(24, logistics.itemBuffer.getStackInSlot(0).m_41613_());
        // A stranger's menu is not valid.
        ServerPlayer stranger = server.m_6846_().login("Stranger");
        // The stranger stands 1.5 blocks from the hull centre along x, so the menu is refused with
        // the stranger close to the truck.
        stranger.m_6034_(14, 64, 12);
        assertFalse(menu.m_6875_(stranger));
        gameTests(VehicleGameTests.class, "cargoDocksTransferEightItemsWithOwnerPermissionAndRedstoneStop",
                "oxygenTravelsThroughNativePipesBothDocksAndReloadedTankerWithoutMixing");
    }

    @Test
    void packingKeepsFuelAndHealthAndDestructionDropsCargoOnce() {
        VehicleEntity truck = deploy("freight_truck_vehicle", 12, 12);
        use(truck, player, item("fuel_canister", 1));
        // One canister gives 2000 fuel, matching the 8000 from four in the refuelling test.
        assertEquals(2000, truck.fuel());
        // 20 damage from 180 gives the 160 stored in the packed item below.
        truck.m_6469_(level.m_269111_().m_269264_(), 20);
        player.m_6034_(16.5, 64, 12.5);
        player.m_20260_(true);
        use(truck, player, ItemStack.f_41583_);
        player.m_20260_(false);
        VehicleMenu menu = (VehicleMenu) player.f_36096_;
        truck.cargo.setStackInSlot(0, new ItemStack(Items.f_42415_));
        // Button 1 packs. With one item left in cargo it is refused.
        assertFalse(menu.m_6366_(player, 1));
        assertEquals("message.axiom.vehicle.pack_requirements", lastMessage(player));
        truck.cargo.setStackInSlot(0, ItemStack.f_41583_);
        // Slot 0 is read below, so the inventory is emptied before packing.
        player.m_150109_().m_6211_();
        assertTrue(menu.m_6366_(player, 1));
        assertTrue(truck.m_213877_());
        ItemStack packed = player.m_150109_().m_8020_(0);
        assertTrue(packed.m_150930_(Axiom.ITEM_MAP.get("freight_truck_vehicle").get()));
        assertEquals(2000, packed.m_41737_("PackedVehicle").m_128451_("Fuel"));
        assertEquals(160.0F, packed.m_41737_("PackedVehicle").m_128457_("Health"));
        // The same spot accepts the deploy now because the packed truck is gone.
        assertEquals(InteractionResult.CONSUME, useOnFloor(packed, 12, 12));
        VehicleEntity again = level.m_45976_(VehicleEntity.class, new AABB(new BlockPos(12, 64, 12)).m_82400_(1)).get(0);
        assertEquals(2000, again.fuel());
        assertEquals(160, again.health());
        // Destroyed: cargo and four iron ingots drop once, and the automation handler goes with it.
        again.cargo.setStackInSlot(3, new ItemStack(Items.f_42415_, 13));
        // The handler is taken before destruction so it can be tried afterwards.
        var handler = again.getCapability(net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER).resolve().orElseThrow();
        assertTrue(again.m_6469_(level.m_269111_().m_269264_(), 500));
        // A second 500 hit on the destroyed vehicle returns false, and the drops counted below
        // show nothing was dropped twice.
        assertFalse(again.m_6469_(level.m_269111_().m_269264_(), 500));
        assertTrue(again.m_213877_());
        int diamonds = 0, iron = 0;
        for (ItemEntity drop : level.m_45976_(ItemEntity.class, new AABB(new BlockPos(12, 64, 12)).m_82400_(4))) {
            if (drop.m_32055_().m_150930_(Items.f_42415_)) diamonds += drop.m_32055_().m_41613_();
            if (drop.m_32055_().m_150930_(Items.f_42416_)) iron += drop.m_32055_().m_41613_();
        }
        assertEquals(13, diamonds);
        assertEquals(4, iron);
        // Slot 3 held 13 items before destruction; the kept handler now yields nothing from it.
        assertTrue(handler.extractItem(3, 1, false).m_41619_());
        gameTests(VehicleGameTests.class, "packingRequiresEmptyCargoAndPreservesPaidVehicleStateWithoutDuplication",
                "destroyedVehicleDropsCargoOnceAndInvalidatesAutomation", "cargoFuelHealthAmmoAndTankerFluidSurviveAnEntityReload");
        gameTests(VehicleDiagonalGameTests.class, "compactMultipartTargetsRetainNoseTailPickingAndBoarding",
                "multipartExplosionAppliesOnceAndReloadPreservesCargoNotChildEntities", "multipartNoseHitsKeepOwnerProtectionAndDamageOtherOwners");
    }

    @Test
    void seatedRiderCannotAttackOrMineAndLooksWithinTheSeatLimits() {
        VehicleEntity truck = deploy("freight_truck_vehicle", 12, 12);
        Zombie zombie = new Zombie(net.minecraft.world.entity.EntityType.f_20501_, level);
        zombie.m_7678_(4.5, 64, 4.5, 0, 0);
        level.m_7967_(zombie);
        player.m_6034_(16.5, 64, 12.5);
        use(truck, player, ItemStack.f_41583_);
        float health = zombie.m_21223_();
        player.m_5706_(zombie);
        // Attacking from the seat leaves the zombie's health unchanged.
        assertEquals(health, zombie.m_21223_());
        // Turning the head far round is held at 85 degrees off the heading, the pitch at 65.
        player.m_19884_(110 / 0.15, 90 / 0.15);
        assertEquals(85, net.minecraft.util.Mth.m_14177_(player.m_146908_() - truck.m_146908_()), 1e-3);
        assertEquals(65, player.m_146909_(), 1e-3);
        player.m_8127_();
        player.m_5706_(zombie);
        // After dismounting, the same attack lowers the zombie's health.
        assertTrue(zombie.m_21223_() < health);
        gameTests(TransportCombatGameTests.class, "mountedMeleeAndMiningAreRejectedOnTheForgeBusAndDismountRestoresThem",
                "passengerTurnsClampImmediatelyAcrossWrapBoundariesAndOnTrains");
    }
}
