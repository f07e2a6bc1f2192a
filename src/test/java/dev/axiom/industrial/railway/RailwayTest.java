/*
 * Drives the railway content end to end on the HostTest server: rail blocks and their shapes,
 * deploying TrainEntity cars from items, locomotive throttle, fuel and motion, coupling, the cab
 * menu and cargo capability, loading docks, riding, damage, repair, packing cars into items, and
 * saving and loading coupled cars. Helpers act as a player would: useOn turns the player to a yaw
 * and uses a held stack on a block's top face, interact right-clicks a train, track lays a
 * straight line of rails, and deploy places a car on that line and returns it. Player-facing
 * outcomes are read back as translation keys from the last message the player received. Tests step
 * the world with ticks and then check positions, counters or NBT; the last test runs every game
 * test in RailwayGameTests on the same level.
 */
package dev.axiom.industrial.railway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.HostTest;
import dev.axiom.industrial.testing.RailwayGameTests;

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
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DetectorRailBlock;
import net.minecraft.world.level.block.PoweredRailBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Rails, trains, cab, coupling, refuel, docks and packing, through the host. */
class RailwayTest extends HostTest {
    /**
     * Ground height at the origin, read before each test; rails are laid by clicking blocks at y -
     * 1, so rails and cars sit at y.
     */
    private int y;

    @BeforeEach
    void start() {
        y = level.spawnHeight(0, 0);
        ticks(1);
    }

    private static Item item(String id) { return Axiom.ITEM_MAP.get(id).get(); }

    private void ticks(int n) { for (int i = 0; i < n; i++) server.tickServer(); }

    private static String key(Component c) {
        // Returns the translation key of a translatable message and null for any other content, so
        // assertions compare keys, not rendered text.
        return c.m_214077_() instanceof TranslatableContents t ? t.m_237508_() : null;
    }

    /**
     * Reads the newest entry in the player's received list and throws if the player has received
     * nothing yet.
     */
    private String lastKey(ServerPlayer p) { return key(p.received.get(p.received.size() - 1)); }

    private InteractionResult useOn(ServerPlayer p, ItemStack stack, BlockPos pos, float yaw) {
        // Yaw is set first because placement reads the player's facing: -90 lays a rail EAST_WEST
        // and 0 lays it NORTH_SOUTH, as railBlocksPlaceAndShapeLikeRails checks.
        p.m_146922_(yaw);
        p.m_21008_(InteractionHand.MAIN_HAND, stack);
        // The hit is on the UP face at the block's centre, so a rail item used on pos ends up one
        // block above it.
        return p.f_8941_.m_7179_(p, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    private InteractionResult interact(ServerPlayer p, TrainEntity train, ItemStack held) {
        p.m_21008_(InteractionHand.MAIN_HAND, held);
        return p.m_36157_(train, InteractionHand.MAIN_HAND);
    }

    /** Lays rails from x0 to x1 on the ground at z as the player would, looking east (so EAST_WEST). */
    private void track(int x0, int x1, int z) {
        // Each click uses a fresh one-rail stack, so laying track never draws on the player's
        // inventory.
        for (int x = x0; x <= x1; x++) useOn(player, new ItemStack(item("railway_rail")), new BlockPos(x, y - 1, z), -90F);
    }

    private TrainEntity deploy(String id, int x, int z) {
        // Stands the player two blocks south of the target rail (z + 2.5) before using the car
        // item on it.
        player.m_6034_(x + 0.5, y, z + 2.5);
        assertTrue(useOn(player, new ItemStack(item(id)), new BlockPos(x, y, z), -90F).m_19077_());
        // Returns the first car found in that block's box; get(0) throws if the placement made
        // none.
        return level.m_6443_(TrainEntity.class, new AABB(new BlockPos(x, y, z)), t -> true).get(0);
    }

    @Test
    void railBlocksPlaceAndShapeLikeRails() {
        useOn(player, new ItemStack(item("railway_rail")), new BlockPos(3, y - 1, 0), -90F);
        useOn(player, new ItemStack(item("reinforced_rail")), new BlockPos(3, y - 1, 2), 0F);
        // Yaw -90 gives EAST_WEST and yaw 0 gives NORTH_SOUTH for the rail placed on top of each
        // clicked block.
        assertEquals(RailShape.EAST_WEST, level.m_8055_(new BlockPos(3, y, 0)).m_61143_(RailBlock.f_55392_));
        assertEquals(RailShape.NORTH_SOUTH, level.m_8055_(new BlockPos(3, y, 2)).m_61143_(RailBlock.f_55392_));
        assertInstanceOf(PoweredRailBlock.class, Axiom.BLOCK_MAP.get("powered_rail").get());
        // powered_rail is a powered rail but not an activator rail.
        assertFalse(((PoweredRailBlock) Axiom.BLOCK_MAP.get("powered_rail").get()).isActivatorRail());
        assertInstanceOf(DetectorRailBlock.class, Axiom.BLOCK_MAP.get("signalling_rail").get());
        for (String id : List.of("railway_rail", "reinforced_rail", "powered_rail", "signalling_rail")) {
            assertInstanceOf(BaseRailBlock.class, Axiom.BLOCK_MAP.get(id).get());
            // Each of the four carries the tag BlockTags.f_13034_ in its default state; the id is
            // the failure message.
            assertTrue(Axiom.BLOCK_MAP.get(id).get().m_49966_().m_204336_(BlockTags.f_13034_), id);
        }
    }

    @Test
    void trainItemDeploysOnARailOnly() {
        track(0, 0, 0);
        player.m_6034_(0.5, y, 2.5);
        ItemStack stack = new ItemStack(item("railway_locomotive"));
        assertTrue(useOn(player, stack, new BlockPos(0, y, 0), -90F).m_19077_());
        // Deploying uses up the one-item stack.
        assertTrue(stack.m_41619_());
        List<TrainEntity> trains = level.m_6443_(TrainEntity.class, new AABB(new BlockPos(0, y, 0)), t -> true);
        assertEquals(1, trains.size());
        // The car rests 0.0625 above the rail block's base.
        assertEquals(y + 0.0625, trains.get(0).m_20186_(), 1e-6);
        assertEquals(player.m_20148_(), trains.get(0).owner());
        assertEquals(RailwayKind.LOCOMOTIVE, trains.get(0).kind());
        assertEquals("message.axiom.railway.placed", lastKey(player));
        ItemStack second = new ItemStack(item("freight_wagon"));
        // A second car on the occupied rail FAILs, and so does one aimed at (0, y - 1, 4), where
        // no rail lies; neither takes the stack.
        assertEquals(InteractionResult.FAIL, useOn(player, second, new BlockPos(0, y, 0), -90F));
        assertEquals(InteractionResult.FAIL, useOn(player, second, new BlockPos(0, y - 1, 4), -90F));
        assertEquals(1, second.m_41613_());
    }

    @Test
    void locomotiveDrivesOnFuelThrottleBrakeAndReverse() {
        track(0, 40, 0);
        TrainEntity loco = deploy("railway_locomotive", 4, 0);
        // Command 2 raises throttle; four presses leave it at 100 with the brake released.
        for (int i = 0; i < 4; i++) assertTrue(loco.command(player, 2));
        assertEquals(100, loco.throttle());
        assertFalse(loco.brake());
        double x0 = loco.m_20185_();
        ticks(25);
        // Without fuel, full throttle moves the locomotive less than 0.03 blocks in 25 ticks.
        assertTrue(Math.abs(loco.m_20185_() - x0) < 0.03, "no fuel, no motion");
        ItemStack coal = new ItemStack(Items.f_42413_, 2);
        // One coal is taken from the stack of two, bringing fuel to 1600.
        interact(player, loco, coal);
        assertEquals(1600, loco.fuel());
        assertEquals(1, coal.m_41613_());
        ticks(40);
        assertTrue(loco.m_20185_() - x0 > 5, "drives along its heading: " + loco.m_20185_());
        // Horizontal speed at throttle 100 is 0.36 within 0.03.
        assertEquals(0.36, loco.m_20184_().m_165924_(), 0.03);
        // 40 ticks of driving burn 10 fuel, from 1600 to 1590.
        assertEquals(1590, loco.fuel());
        assertTrue(loco.tractionActive());
        assertEquals(y + 0.0625, loco.m_20186_(), 1e-6);
        player.m_6034_(loco.m_20185_(), y, 2.5);
        // Command 3 (reverse) is refused while the locomotive moves.
        assertFalse(loco.command(player, 3), "no reverse while moving");
        // Command 0 stops it at once: velocity becomes exactly zero and throttle drops to 0, so it
        // stays put over the next 5 ticks.
        assertTrue(loco.command(player, 0));
        assertEquals(Vec3.f_82478_, loco.m_20184_());
        assertEquals(0, loco.throttle());
        double stopped = loco.m_20185_();
        ticks(5);
        assertEquals(stopped, loco.m_20185_(), 1e-9);
        // Once stopped, command 3 is accepted and sets reverse, so throttle then drives it toward
        // lower x.
        assertTrue(loco.command(player, 3));
        assertTrue(loco.reverse());
        loco.command(player, 2);
        ticks(20);
        assertTrue(loco.m_20185_() < stopped - 1, "reverse drives back");
        // Throttle steps are clamped to 0..100; other kinds have none.
        for (int i = 0; i < 6; i++) loco.command(player, 1);
        assertEquals(0, loco.throttle());
        assertTrue(loco.brake());
    }

    @Test
    void unriddenLocomotiveSettlesAtThrottleSpeedLessItsOwnSlowdown() {
        track(0, 60, 0);
        TrainEntity loco = deploy("railway_locomotive", 4, 0);
        interact(player, loco, new ItemStack(Items.f_42413_));
        for (int i = 0; i < 3; i++) loco.command(player, 2);
        ticks(40);
        // Four presses gave 0.36, so three give 0.27; the settled speed is 0.27 × 0.99 = 0.2673,
        // within 1e-4.
        assertEquals(0.27 * 0.99, loco.m_20184_().m_165924_(), 1e-4);
    }

    @Test
    void refuelAndCouplingLinkPullAndBreak() {
        track(0, 60, 0);
        TrainEntity loco = deploy("railway_locomotive", 10, 0);
        // Cars at x 10, 7 and 4 stand three blocks apart along the track.
        TrainEntity freight = deploy("freight_wagon", 7, 0);
        TrainEntity passenger = deploy("passenger_wagon", 4, 0);
        player.m_6034_(7.5, y, 2.5);
        ItemStack canister = new ItemStack(item("fuel_canister"), 2);
        interact(player, loco, canister);
        // One canister of the two gives 6400 fuel.
        assertEquals(6400, loco.fuel());
        assertEquals(1, canister.m_41613_());
        // A stranger may not couple; the owner couples with the tool picked by ray and by right click.
        ServerPlayer other = server.m_6846_().login("Other");
        other.m_6034_(7.5, y, 2.5);
        // other holds the coupling tool on player's locomotive and gets coupling_owner.
        interact(other, loco, new ItemStack(item("coupling_tool")));
        assertEquals("message.axiom.railway.coupling_owner", lastKey(other));
        // Refusals: another owner's car, cars too far apart.
        other.m_6034_(30.5, y, 2.5);
        useOn(other, new ItemStack(item("passenger_wagon")), new BlockPos(30, y, 0), -90F);
        TrainEntity foreign = level.m_6443_(TrainEntity.class, new AABB(new BlockPos(30, y, 0)), t -> true).get(0);
        // couple returns a message key; cars with different owners give coupling_owners.
        assertEquals("message.axiom.railway.coupling_owners", passenger.couple(foreign, player));
        TrainEntity far = deploy("freight_wagon", 20, 0);
        // loco at x 10 and far at x 20 are ten blocks apart, too far to couple, and neither gains
        // a link.
        assertEquals("message.axiom.railway.coupling_distance", loco.couple(far, player));
        assertTrue(loco.links().isEmpty() && far.links().isEmpty());
        far.m_146870_();
        foreign.m_146870_();
        ItemStack tool = new ItemStack(item("coupling_tool"));
        player.m_6034_(10.5, y, 2.5);
        // Yaw 180 and pitch 0 aim level toward z = 0 from z = 2.5, so using the tool in the air
        // picks the locomotive by ray as the first car.
        player.m_146922_(180F);
        player.m_146926_(0F);
        player.m_21008_(InteractionHand.MAIN_HAND, tool);
        player.f_8941_.m_6261_(player, level, tool, InteractionHand.MAIN_HAND);
        assertEquals("message.axiom.railway.first_selected", lastKey(player));
        player.m_6034_(7.5, y, 2.5);
        // With a first car selected, clicking freight couples loco to freight.
        interact(player, freight, tool);
        assertEquals("message.axiom.railway.coupled", lastKey(player));
        // Clicking freight again selects it as the first car, and clicking passenger then couples
        // the two.
        interact(player, freight, tool);
        interact(player, passenger, tool);
        assertEquals("message.axiom.railway.coupled", lastKey(player));
        interact(player, passenger, tool);
        // Joining loco to passenger would link cars already joined through freight, so it is
        // refused as coupling_cycle and freight keeps exactly two links.
        interact(player, loco, tool);
        assertEquals("message.axiom.railway.coupling_cycle", lastKey(player));
        assertEquals(2, freight.links().size());
        assertTrue(loco.links().contains(freight.m_20148_()) && passenger.links().contains(freight.m_20148_()));
        ticks(2);
        // Two ticks later the locomotive reports three cars in its train.
        assertEquals(3, loco.trainSize());
        for (int i = 0; i < 4; i++) loco.command(player, 2);
        double tail = passenger.m_20185_();
        ticks(90);
        // At throttle 100 for 90 ticks the tail is pulled more than 12 blocks.
        assertTrue(passenger.m_20185_() - tail > 12, "tail pulled: " + (passenger.m_20185_() - tail));
        // While pulled, each neighbouring pair stays between 3 and 6 blocks apart.
        assertTrue(loco.m_20185_() - freight.m_20185_() < 6 && freight.m_20185_() - passenger.m_20185_() < 6);
        assertTrue(loco.m_20185_() - freight.m_20185_() > 3 && freight.m_20185_() - passenger.m_20185_() > 3);
        // Pulled 12 blocks apart the coupling breaks on both sides and the engine stops.
        passenger.m_6034_(passenger.m_20185_() - 12, passenger.m_20186_(), passenger.m_20189_());
        ticks(1);
        assertTrue(passenger.links().isEmpty());
        assertFalse(freight.links().contains(passenger.m_20148_()));
        assertEquals(0, loco.throttle());
        // A full locomotive refuses a refill whole.
        ItemStack coal = new ItemStack(Items.f_42413_);
        // Nine canisters of 6400 push fuel above 64000 - 1600 = 62400, leaving less room than one
        // coal's 1600.
        for (int i = 0; i < 9; i++) loco.refuel(new ItemStack(item("fuel_canister")), true);
        assertTrue(loco.fuel() > 64_000 - 1600);
        player.m_6034_(loco.m_20185_(), y, 2.5);
        interact(player, loco, coal);
        // The coal stack stays at 1, so the refill is refused whole rather than partly taken.
        assertEquals(1, coal.m_41613_());
    }

    @Test
    void cabMenuButtonsReachCommandsAndCargoMovesThroughTheCapability() {
        track(0, 10, 0);
        TrainEntity freight = deploy("freight_wagon", 4, 0);
        assertTrue(interact(player, freight, ItemStack.f_41583_).m_19077_());
        RailwayMenu menu = assertInstanceOf(RailwayMenu.class, player.f_36096_);
        // The open menu holds 27 car slots plus 36 player slots.
        assertEquals(27 + 36, menu.f_38839_.size());
        // Shift-click 19 diamonds from the hotbar into the wagon.
        player.m_150109_().m_6836_(0, new ItemStack(Items.f_42415_, 19));
        // Menu index 54 (27 + 27) is shift-clicked; the cargo count below shows the 19 diamonds
        // from inventory slot 0 reach the wagon's slot 0.
        menu.m_7648_(player, 27 + 27);
        assertEquals(19, freight.cargo.getStackInSlot(0).m_41613_());
        IItemHandler cap = freight.getCapability(ForgeCapabilities.ITEM_HANDLER, null).resolve().orElseThrow();
        // With automation off, the capability gives nothing out.
        assertTrue(cap.extractItem(0, 8, false).m_41619_(), "automation off");
        ServerPlayer stranger = server.m_6846_().login("Other");
        stranger.m_6034_(4.5, y, 2.5);
        // Menu button 4 pressed by a stranger is refused.
        assertFalse(menu.m_6366_(stranger, 4));
        // A stranger's right click succeeds but only sends the owner message and opens no railway
        // menu.
        assertTrue(interact(stranger, freight, ItemStack.f_41583_).m_19077_());
        assertEquals("message.axiom.railway.owner", lastKey(stranger));
        assertFalse(stranger.f_36096_ instanceof RailwayMenu);
        assertTrue(menu.m_6366_(player, 4));
        assertTrue(freight.automation());
        // Button 4 from the owner turns automation on; the capability then gives 8 of the 19,
        // leaving 11.
        assertEquals(8, cap.extractItem(0, 8, false).m_41613_());
        assertEquals(11, freight.cargo.getStackInSlot(0).m_41613_());
        // Button 2 is refused on a wagon, and the last message is pack_requirements.
        assertFalse(menu.m_6366_(player, 2), "a wagon has no throttle");
        assertEquals("message.axiom.railway.pack_requirements", lastKey(player));
        assertFalse(menu.m_6366_(player, 5), "freight takes no rider");
        // A locomotive's slot takes only fuel, and cargo coal refuels it.
        TrainEntity loco = deploy("railway_locomotive", 8, 0);
        // The locomotive's cargo slot 0 rejects the f_42415_ stack.
        assertFalse(loco.cargo.isItemValid(0, new ItemStack(Items.f_42415_)));
        loco.cargo.setStackInSlot(0, new ItemStack(Items.f_42413_, 2));
        ticks(1);
        // Two coal set straight into the slot become 1600 fuel after one tick, the same as one
        // coal given by hand.
        assertEquals(1600, loco.fuel());
        // Button 5 seats the owner in the locomotive cab and closes the menu.
        interact(player, loco, ItemStack.f_41583_);
        // Button 5 seats the player on loco, and the container menu falls back to the player's
        // inventory menu.
        assertTrue(((RailwayMenu) player.f_36096_).m_6366_(player, 5));
        assertSame(loco, player.m_20202_());
        assertSame(player.f_36095_, player.f_36096_);
    }

    @Test
    void freightDockExchangesABatchEverySecondUnlessPowered() {
        track(0, 10, 0);
        TrainEntity freight = deploy("freight_wagon", 4, 0);
        freight.setAutomation(true);
        // The dock sits three blocks off the track, beside the wagon at x 4.
        BlockPos dock = new BlockPos(4, y, 3);
        level.m_46597_(dock, Axiom.BLOCK_MAP.get("cargo_loading_dock").get().m_49966_());
        // The dock's item handler is taken from its UP side.
        IItemHandler dockItems = level.m_7702_(dock).getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).resolve().orElseThrow();
        dockItems.insertItem(0, new ItemStack(Items.f_42416_, 23), false);
        ticks(20);
        // 20 ticks move one batch of 8 from the 23 to the wagon, leaving 15.
        assertEquals(8, freight.cargo.getStackInSlot(0).m_41613_());
        assertEquals(15, dockItems.getStackInSlot(0).m_41613_());
        // Placing f_50330_ on top of the dock stops transfers: 40 more ticks leave the cargo at 8.
        level.m_46597_(dock.m_7494_(), Blocks.f_50330_.m_49966_());
        ticks(40);
        assertEquals(8, freight.cargo.getStackInSlot(0).m_41613_());
        level.m_46597_(dock.m_7494_(), Blocks.f_50016_.m_49966_());
        // Replacing the dock with an unloading dock gives a new block entity, so its handler is
        // fetched again below.
        level.m_46597_(dock, Axiom.BLOCK_MAP.get("cargo_unloading_dock").get().m_49966_());
        ticks(20);
        // One more second unloads all 8.
        assertTrue(freight.cargo.getStackInSlot(0).m_41619_());
        IItemHandler unloaded = level.m_7702_(dock).getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).resolve().orElseThrow();
        assertEquals(8, unloaded.getStackInSlot(0).m_41613_());
    }

    @Test
    void ridingRepairDamageDestructionAndPacking() {
        track(0, 14, 0);
        TrainEntity loco = deploy("railway_locomotive", 2, 0);
        TrainEntity freight = deploy("freight_wagon", 6, 0);
        TrainEntity passenger = deploy("passenger_wagon", 10, 0);
        ServerPlayer other = server.m_6846_().login("Other");
        ServerPlayer third = server.m_6846_().login("Third");
        other.m_6034_(10.5, y, 2.5);
        interact(other, passenger, ItemStack.f_41583_);
        assertSame(passenger, other.m_20202_());
        // The rider sits 0.6 above the car plus other's own riding offset.
        assertEquals(passenger.m_20186_() + 0.6 + other.m_6049_(), other.m_20186_(), 1e-6);
        third.m_6034_(10.5, y, 2.5);
        interact(third, passenger, ItemStack.f_41583_);
        // With other seated, third cannot board the passenger car, nor start riding freight or the
        // locomotive.
        assertNull(third.m_20202_());
        assertFalse(third.m_20329_(freight));
        assertFalse(third.m_20329_(loco));
        // Strangers can't hurt it; the owner's damage and a repair kit count.
        assertFalse(freight.m_6469_(level.m_269111_().m_269075_(third), 50));
        assertTrue(freight.m_6469_(level.m_269111_().m_269075_(player), 50));
        assertEquals(70, freight.health(), 1e-6);
        ItemStack kit = new ItemStack(item("vehicle_repair_kit"), 2);
        player.m_6034_(6.5, y, 2.5);
        interact(player, freight, kit);
        // One of the two kits restores 40, from 70 to 110.
        assertEquals(110, freight.health(), 1e-6);
        assertEquals(1, kit.m_41613_());
        // Packing: the locomotive keeps fuel and health on its item.
        loco.refuel(new ItemStack(item("fuel_canister")), true);
        // One canister gives 6400 fuel, and 23 generic damage leaves 157 health.
        loco.m_6469_(level.m_269111_().m_269264_(), 23);
        player.m_6034_(2.5, y, 2.5);
        // The inventory is cleared so the packed item lands in slot 0; command 7 packs the
        // locomotive and removes the entity.
        player.m_150109_().m_6211_();
        assertTrue(loco.command(player, 7));
        assertTrue(loco.m_213877_());
        ItemStack packed = player.m_150109_().m_8020_(0);
        assertEquals(item("railway_locomotive"), packed.m_41720_());
        // Fuel and health are stored on the item under the PackedTrain tag.
        assertEquals(6400, packed.m_41737_("PackedTrain").m_128451_("Fuel"));
        assertEquals(157F, packed.m_41737_("PackedTrain").m_128457_("Health"), 1e-6);
        // A removed car cannot pack again, and a passenger car with a rider refuses.
        assertFalse(loco.pack(player));
        assertFalse(passenger.pack(player), "riders prevent packing");
        // The packed item deploys the same locomotive again.
        useOn(player, packed, new BlockPos(2, y, 0), -90F);
        // Removed cars are filtered out, so only the car just deployed at x 2 is taken.
        TrainEntity again = level.m_6443_(TrainEntity.class, new AABB(new BlockPos(2, y, 0)), t -> !t.m_213877_()).get(0);
        assertEquals(6400, again.fuel());
        assertEquals(157F, again.health(), 1e-6);
        // Destroyed freight drops its cargo and iron.
        freight.cargo.setStackInSlot(0, new ItemStack(Items.f_42415_, 13));
        freight.m_6469_(level.m_269111_().m_269264_(), 500);
        assertTrue(freight.m_213877_());
        List<ItemEntity> drops = level.m_6443_(ItemEntity.class, new AABB(new BlockPos(6, y, 0)).m_82400_(2), e -> true);
        // 500 damage destroys freight; within two blocks lie its 13 cargo items and 6 of f_42416_.
        assertEquals(13, drops.stream().filter(e -> e.m_32055_().m_150930_(Items.f_42415_)).mapToInt(e -> e.m_32055_().m_41613_()).sum());
        assertEquals(6, drops.stream().filter(e -> e.m_32055_().m_150930_(Items.f_42416_)).mapToInt(e -> e.m_32055_().m_41613_()).sum());
    }

    @Test
    void coupledCarsSaveAndLoadWithCargoFuelAndLinks() {
        track(0, 14, 0);
        TrainEntity loco = deploy("railway_locomotive", 10, 0);
        TrainEntity freight = deploy("freight_wagon", 6, 0);
        TrainEntity passenger = deploy("passenger_wagon", 2, 0);
        player.m_6034_(6.5, y, 2.5);
        // couple is called directly, without the tool, and both pairs return coupled.
        assertEquals("message.axiom.railway.coupled", loco.couple(freight, player));
        assertEquals("message.axiom.railway.coupled", freight.couple(passenger, player));
        loco.refuel(new ItemStack(Items.f_42413_), true);
        // Slot 3 is used so the load can be checked for slot position, not just contents.
        freight.cargo.setStackInSlot(3, new ItemStack(Items.f_42415_, 37));
        for (int i = 0; i < 4; i++) loco.command(player, 2);
        ticks(3);
        assertTrue(loco.tractionActive());
        List<CompoundTag> saved = new java.util.ArrayList<>();
        // Each car is written to a fresh tag and then discarded, so the loaded copies are the only
        // ones in the level.
        for (TrainEntity car : List.of(loco, freight, passenger)) { saved.add(car.m_20240_(new CompoundTag())); car.m_146870_(); }
        List<TrainEntity> loaded = new java.util.ArrayList<>();
        for (CompoundTag tag : saved) {
            // Each tag loads into a new car from RailwayRegistry.TRAIN, which the level must
            // accept.
            TrainEntity car = RailwayRegistry.TRAIN.get().m_20615_(level);
            car.m_20258_(tag);
            assertTrue(level.m_7967_(car));
            loaded.add(car);
        }
        TrainEntity l = loaded.get(0), f = loaded.get(1), p = loaded.get(2);
        assertEquals(loco.m_20148_(), l.m_20148_());
        // Traction comes back off, while throttle 100 is restored.
        assertFalse(l.tractionActive(), "traction is not restored from NBT");
        // Fuel above 1500 allows for what three ticks burned from 1600.
        assertTrue(l.fuel() > 1500);
        assertEquals(100, l.throttle());
        assertEquals(37, f.cargo.getStackInSlot(3).m_41613_());
        // Links are stored as UUIDs, so freight refers to the loaded locomotive and passenger by
        // id.
        assertEquals(java.util.Set.of(l.m_20148_(), p.m_20148_()), f.links());
        assertTrue(l.links().contains(f.m_20148_()) && p.links().contains(f.m_20148_()));
        ticks(3);
        // Three ticks after loading, freight no longer waits for its linked cars and sees a train
        // of three.
        assertFalse(f.waitingForLink());
        assertEquals(3, f.trainSize());
    }

    @Test
    void authorsRailwayGameTestsPassOnAFreshLevel() {
        // Curves, slopes, S-bends, derailing, detector and powered rails, docks and packing, as the author tests them.
        int x = 200;
        // Runs each game test at y -60, z 200, starting at x 200 and moving 128 blocks east per
        // test; any recorded error fails the run with the test's name.
        for (Method test : GameTestRunner.tests(RailwayGameTests.class)) {
            GameTestInfo info = GameTestRunner.run(level, test, new BlockPos(x, -60, 200));
            assertNull(info.error(), () -> test.getName() + ": " + info.error());
            x += 128;
        }
    }
}
