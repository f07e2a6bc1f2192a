/*
 * Game tests that drive a reactor fixture and utility blocks through ordinary survival
 * interactions by a fake player: placing pipes, valves, pumps and ducts, turning pumps with the
 * wrench, building a small water pond and using buckets. placeUtility, orientPump and pond are
 * combined by installPrimaryLine and installReferenceLines, which then require that the structure
 * still validates and that the cooling network reports the intakes connected. The long supply test
 * forces chunks, records only the tickets it added in one shared set, and chains delayed stages
 * through guarded, so a failing stage frees those tickets before the failure propagates. Other
 * tests cover pond geometry for each facing, bucket transfers into separate primary and secondary
 * reserves, Forge place-event cancellation, and vertical heat conduction across machine rotation
 * and reload.
 */
package dev.axiom.industrial.testing;

import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.CoolingNetwork;
import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.ReactorWater;
import dev.axiom.industrial.ThermalDuctBlock;
import dev.axiom.industrial.logistics.LogisticsBlock;
import dev.axiom.industrial.logistics.LogisticsEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class ReactorServiceGameTests {
    /**
     * Forge listener that cancels a single placement: the entity must be this exact player object,
     * compared by reference, and the position must equal the stored one. The protection test
     * registers it around one placement and unregisters it in a finally block, so it never
     * outlives that test.
     */
    public static final class PlacementGate {
        private final ServerPlayer player;
        private final BlockPos position;

        PlacementGate(ServerPlayer player, BlockPos position) {
            this.player = player;
            this.position = position;
        }

        @SubscribeEvent
        public void place(BlockEvent.EntityPlaceEvent event) {
            if (event.getEntity() == player && event.getPos().equals(position)) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Each call creates a fresh fake player with a random UUID, so tests never share a profile.
     * Survival mode keeps normal placement rules and item consumption, which placeUtility checks
     * by requiring an empty hand afterwards.
     */
    private static FakePlayer player(ServerLevel level) {
        FakePlayer p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "ReactorService"));
        p.m_143403_(GameType.SURVIVAL);
        return p;
    }

    /**
     * Turns a false condition into the framework's assertion failure, which carries the text as
     * the test's failure message.
     */
    private static void require(boolean ok, String text) {
        if (!ok) throw new GameTestAssertException(text);
    }

    /**
     * Packs the reactor's fields into one line for failure messages. sameBE compares the block
     * entity now stored at the machine's position with this object, which shows whether the entity
     * was replaced. Slot 80 is printed under the label chip.
     */
    private static String state(MachineEntity m) {
        return "ticks=" + m.commissionTicks + " paid=" + m.commissioned
            + " water=" + m.coolant + "/" + m.secondaryCoolant
            + " chip=" + m.inventory.getStackInSlot(80)
            + " loaded=" + m.structureLoaded + " valid=" + m.structureValid
            + " circuits=" + m.circuitsConnected + " removed=" + m.m_58901_()
            + " sameBE=" + (m.m_58904_().m_7702_(m.m_58899_()) == m)
            + " at=" + m.m_58899_()
            + " diagnostic=" + m.structureDiagnostic;
    }

    /**
     * Unpacks each stored long back into chunk coordinates and unforces that chunk. Clearing the
     * set afterwards makes any later call a no-op, because the same tickets can be released by a
     * failing stage, by the final stage and by the scheduled fallback.
     */
    private static void release(ServerLevel level, Set<Long> tickets) {
        for (long id : tickets) {
            ChunkPos chunk = new ChunkPos(id);
            level.m_8602_(chunk.f_45578_, chunk.f_45579_, false);
        }
        tickets.clear();
    }

    /**
     * A RuntimeException is rethrown unchanged after the release. An AssertionError is rethrown as
     * a GameTestAssertException with the same message, so it still reaches the framework as an
     * ordinary test failure.
     */
    private static void guarded(ServerLevel level, Set<Long> tickets, Runnable action) {
        try { action.run(); } catch (RuntimeException failure) {
            release(level, tickets);
            throw failure;
        } catch (AssertionError failure) {
            release(level, tickets);
            throw new GameTestAssertException(failure.getMessage());
        }
    }

    /**
     * The target cell is the neighbour of support across face, and the item is used on that face
     * exactly as a right-click would. The player is given one item, so an empty hand afterwards
     * proves that exactly one was consumed. Comparing the open menu with the inventory menu proves
     * that no machine screen opened.
     */
    public static void placeUtility(ServerPlayer player, BlockPos support, Direction face, String id) {
        ServerLevel level = player.m_284548_();
        BlockPos destination = support.m_121945_(face);
        // This precondition fails before the item is used, so a route can never overwrite a block
        // that is not replaceable.
        require(level.m_8055_(destination).m_247087_(), "Service route replaces a required block: "
            + destination + " " + level.m_8055_(destination));

        // Ordinary non-sneaking survival placement against the support face; no machine menu may open.
        player.m_20260_(false);
        // Standing 2.5 blocks off on x and z and one block up keeps the player's body out of the
        // destination cell, because placement is refused when the new block would collide with an
        // entity.
        player.m_6034_(destination.m_123341_() + 2.5D, destination.m_123342_() + 1, destination.m_123343_() + 2.5D);
        // Zero yaw and pitch make any placement that depends on the player's look direction the
        // same on every run.
        player.m_146922_(0);
        player.m_146926_(0);
        player.m_21008_(InteractionHand.MAIN_HAND, MachineEntity.stack(id, 1));
        // The hit point is the centre of the support face: the block centre plus half the face
        // normal, e.g. support (0,0,0) with face UP gives (0.5, 1.0, 0.5).
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(support).m_82549_(Vec3.m_82528_(face.m_122436_()).m_82490_(0.5D)),
            face, support, false);
        // Uses the server-side use-on path for the held stack, the same path a real click would
        // take.
        InteractionResult result = player.f_8941_.m_7179_(player, level, player.m_21205_(), InteractionHand.MAIN_HAND, hit);
        require(result.m_19077_()
                && level.m_8055_(destination).m_60713_(Axiom.BLOCK_MAP.get(id).get()),
            "Normal nonsneaking placement opened a GUI or failed for " + id + " at " + destination + " result=" + result);
        require(player.m_21205_().m_41619_(), "Survival service placement did not consume exactly one " + id);
        require(player.f_36096_ == player.f_36095_, "Service placement opened a machine menu");
    }

    /**
     * While sneaking with the wrench, clicks the pump's top face until FACING equals desired, at
     * most six times. If each click advances the facing by one step, six clicks reach every
     * direction. The wrench stays in the hand afterwards, but placeUtility replaces the held stack
     * on its next call.
     */
    public static void orientPump(ServerPlayer player, BlockPos pos, Direction desired) {
        ServerLevel level = player.m_284548_();
        player.m_21008_(InteractionHand.MAIN_HAND, MachineEntity.stack("engineering_wrench", 1));
        player.m_20260_(true);
        for (int i = 0; i < 6 && level.m_8055_(pos).m_61143_(LogisticsBlock.FACING) != desired; i++) {
            player.f_8941_.m_7179_(player, level, player.m_21205_(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        }
        player.m_20260_(false);
        require(level.m_8055_(pos).m_61143_(LogisticsBlock.FACING) == desired, "Engineering wrench could not orient pump");
    }

    public static void pond(ServerLevel level, CoolingNetwork.SupplyRoute route, Direction facing) {
        pond(level, route.source(), route.pump(), route.outward(), facing);
    }

    /**
     * x runs along outward and z along facing, each from -1 to 2 relative to start. That gives 16
     * floor cells, 12 rim cells on the border and 4 pool cells at x,z in 0..1.
     */
    private static void pond(ServerLevel level, BlockPos start, BlockPos pump, Direction outward, Direction facing) {
        // 4x4 floor with a rim around a 2x2 water pool.
        for (int x = -1; x <= 2; x++) for (int z = -1; z <= 2; z++) {
            BlockPos p = start.m_5484_(outward, x).m_5484_(facing, z);
            level.m_46597_(p.m_7495_(), Blocks.f_50069_.m_49966_());
            if (x == -1 || x == 2 || z == -1 || z == 2) {
                // The pump's own cell is left out of the rim.
                if (!p.equals(pump)) level.m_46597_(p, Blocks.f_50470_.m_49966_());
            }
        }
        // The pool is filled after the rim, which only covered the border cells, so the four inner
        // cells end up as water.
        for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++)
            level.m_46597_(start.m_5484_(outward, x).m_5484_(facing, z), Blocks.f_49990_.m_49966_());
    }

    /**
     * Builds every reference supply route, then checks that the reactor structure still validates
     * and that the network reports all ports connected together. Each route gets four line cells,
     * a pump turned back toward the reactor and a pond at its source.
     */
    public static void installReferenceLines(ServerPlayer player, MachineEntity m) {
        Direction facing = m.m_58900_().m_61143_(MachineBlock.FACING);
        List<CoolingNetwork.SupplyRoute> routes = CoolingNetwork.referenceRoutes(m.m_58899_(), facing);
        for (CoolingNetwork.SupplyRoute route : routes) {
            // Supports run from port to port+3 along outward, so the blocks land on port+1 through
            // port+4; n == 2 puts the pressure valve at port+2 and pipes in the other three cells.
            for (int n = 1; n <= 4; n++) placeUtility(player, route.port().m_5484_(route.outward(), n - 1), route.outward(),
                n == 2 ? "pressure_valve" : "pressure_pipe");
            placeUtility(player, route.pipe(4), route.outward(), "fluid_pump");
            orientPump(player, route.pump(), route.outward().m_122424_());
            pond(player.m_284548_(), route, facing);
        }
        require(m.validateStructure(), "Real service blocks broke R-13: " + m.structureDiagnostic);
        require(CoolingNetwork.inspect(m.m_58904_(), routes.stream().map(CoolingNetwork.SupplyRoute::port).toList()).connected(),
            "Installed reference water paths were not recognized");
    }

    /**
     * Runs the supply scenario with delayed stages of 20, 20, 40, 20, 10, 5 and 45 ticks. If each
     * delay counts from the stage that schedules it, the last stage runs 160 ticks in, well before
     * the fallback release at 205.
     */
    @GameTest(m_177046_ = "test_plant", m_177042_ = 220)
    public static void nativeSinglePumpFeedsReactorAndWaterLossStopsItUntilManualRestart(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos origin = h.m_177449_(new BlockPos(35, 8, 40));
        // Force-load the chunks around the fixture; only chunks forced here are released later.
        Set<Long> tickets = new HashSet<>();
        // Block bounds are shifted right by 4 to get chunk coordinates, e.g. origin x=100 covers x
        // from 65 to 103, which is chunks 4 to 6. A chunk that was already forced is skipped, so
        // the test never unforces one it did not force.
        for (int x = (origin.m_123341_() - 35) >> 4; x <= (origin.m_123341_() + 3) >> 4; x++) {
            for (int z = (origin.m_123343_() - 25) >> 4; z <= (origin.m_123343_() + 25) >> 4; z++) {
                long id = ChunkPos.m_45589_(x, z);
                if (!level.m_8902_().contains(id)) {
                    level.m_8602_(x, z, true);
                    tickets.add(id);
                }
            }
        }
        // Fallback release in case no stage reached a release. Because release clears the set, an
        // earlier release makes this call do nothing.
        h.m_177306_(205L, () -> release(level, tickets));
        h.m_177306_(20L, () -> guarded(level, tickets, () -> beginRequiredSupply(h, origin, tickets)));
    }

    /**
     * Builds an east-facing reactor, requires that it starts with no water, no commissioning and
     * an empty slot 80, then loads one fuel rod with rods at 60 and flow at 80. Button 2 is the
     * action the failure messages call Start. The nested stages then check: a dry start, a pump
     * fill, a supplied start, losing the supply, a SCRAM when the reserve runs dry, and a refill
     * that must not restart the reactor.
     */
    private static void beginRequiredSupply(GameTestHelper h, BlockPos origin, Set<Long> tickets) {
        ServerLevel level = h.m_177100_();
        MachineEntity m = ReactorFixtures.build(level, origin, Direction.EAST);
        FakePlayer operator = player(level);
        require(m.coolant == 0 && m.secondaryCoolant == 0 && !m.commissioned && m.inventory.getStackInSlot(80).m_41619_(),
            "Fresh fixture was prefilled or commissioned");
        m.inventory.setStackInSlot(0, MachineEntity.stack("fuel_rod", 1));
        m.reactor.rods = 60;
        m.reactor.flow = 80;
        // Start before any supply line exists; the reactor has no water yet.
        m.button(operator, 2);
        // The start pressed while dry must not run the reactor, draw energy or take the rod from
        // slot 0. Only after this check is the primary line installed.
        h.m_177306_(20L, () -> guarded(level, tickets, () -> {
            require(!m.reactor.running && m.lastEnergy == 0 && m.reactor.fuelRemaining == 0
                && m.inventory.getStackInSlot(0).m_41613_() == 1,
                "Dry native reactor bypassed water interlock: " + state(m));
            ReactorWater.Route route = installPrimaryLine(operator, m);
            // After 40 ticks the single pump must have put at least 1500 into the primary reserve
            // and nothing into the secondary. The reactor must still be stopped, so the earlier
            // dry start did not latch and it has to be started again.
            h.m_177306_(40L, () -> guarded(level, tickets, () -> {
                require(m.coolant >= 1500 && m.secondaryCoolant == 0 && !m.reactor.running,
                    "Single real pump failed to fill primary reserve: " + state(m));
                m.autoRefuel = true;
                m.button(operator, 2);
                h.m_177306_(20L, () -> guarded(level, tickets, () -> {
                    require(m.reactor.running && m.lastEnergy > 0 && m.reactor.fuelRemaining > 0,
                        "Single supplied reactor failed native Start: " + state(m));
                    // The next check treats this block on top of the pump as cutting the supply.
                    // first records the reserve at that moment, so the check can prove the running
                    // reactor is now using up what is left.
                    level.m_46597_(route.pump().m_7494_(), Blocks.f_50330_.m_49966_());
                    int first = m.coolant;
                    h.m_177306_(10L, () -> guarded(level, tickets, () -> {
                        require(m.reactor.running && m.coolant < first && !m.circuitsConnected,
                            "Disabling pump failed to stop supply while consuming reserve");
                        // Draining Integer.MAX_VALUE through the fluid capability empties whatever
                        // the primary reserve holds at once.
                        m.getCapability(ForgeCapabilities.FLUID_HANDLER).resolve().orElseThrow()
                            .drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.EXECUTE);
                        // The fuel snapshot lets the next stage prove that no fuel burned between
                        // the reserve emptying and the SCRAM.
                        int fuel = m.reactor.fuelRemaining;
                        // An empty reserve must trip a SCRAM: the reactor stops, the run request
                        // clears, energy drops to 0, alarm code 7 is set and fuel is unchanged.
                        // Removing the block on the pump then lets water flow again.
                        h.m_177306_(5L, () -> guarded(level, tickets, () -> {
                            require(m.reactor.scrammed && !m.reactor.running && !m.runRequested && m.lastEnergy == 0
                                && m.alarmCode == 7 && m.reactor.fuelRemaining == fuel,
                                "Empty water reserve did not SCRAM before burning more fuel");
                            level.m_7471_(route.pump().m_7494_(), false);
                            // The refill has to reach 1000 while the reactor stays scrammed and
                            // fuel stays unchanged, so water returning alone must not restart the
                            // reactor.
                            h.m_177306_(45L, () -> guarded(level, tickets, () -> {
                                require(m.coolant >= 1000 && m.reactor.scrammed
                                    && !m.reactor.running && m.reactor.fuelRemaining == fuel,
                                    "Restored pump failed refill or silently restarted SCRAM");
                                // Frees the tickets before reporting success, so the fallback
                                // release at 205 finds an empty set.
                                release(level, tickets);
                                h.m_177412_();
                            }));
                        }));
                    }));
                }));
            }));
        }));
    }

    /**
     * Places REFERENCE_PIPES pipe cells straight out from the intake, puts the pump against the
     * last pipe and turns it back toward the reactor, then builds the pond at the route's source.
     * Returns the route so callers can find the pump and the block above it.
     */
    public static ReactorWater.Route installPrimaryLine(ServerPlayer player, MachineEntity m) {
        Direction facing = m.m_58900_().m_61143_(MachineBlock.FACING);
        ReactorWater.Route route = ReactorWater.route(m.m_58899_(), facing);
        // Three pipe cells out from the intake, then the pump.
        for (int n = 1; n <= ReactorWater.REFERENCE_PIPES; n++)
            placeUtility(player, route.intake().m_5484_(route.outward(),
                n - 1), route.outward(), "fluid_pipe");
        placeUtility(player, route.pipe(ReactorWater.REFERENCE_PIPES), route.outward(), "fluid_pump");
        orientPump(player, route.pump(), route.outward().m_122424_());
        pond(player.m_284548_(), route.source(), route.pump(), route.outward(), facing);
        require(m.validateStructure(), "Documented primary supply route damaged a required reactor cell: "
            + m.structureDiagnostic);
        require(CoolingNetwork.inspect(m.m_58904_(), List.of(route.intake())).connected(),
            "Primary pump supply was not recognized");
        return route;
    }

    @GameTest(m_177046_ = "test_plant")
    public static void pondRouteKeepsEveryRequiredCellFacingNorth(GameTestHelper h) {
        verifyPondRoute(h, Direction.NORTH);
    }

    @GameTest(m_177046_ = "test_plant")
    public static void pondRouteKeepsEveryRequiredCellFacingSouth(GameTestHelper h) {
        verifyPondRoute(h, Direction.SOUTH);
    }

    @GameTest(m_177046_ = "test_plant")
    public static void pondRouteKeepsEveryRequiredCellFacingWest(GameTestHelper h) {
        verifyPondRoute(h, Direction.WEST);
    }

    @GameTest(m_177046_ = "test_plant")
    public static void pondRouteKeepsEveryRequiredCellFacingEast(GameTestHelper h) {
        verifyPondRoute(h, Direction.EAST);
    }

    /**
     * Builds a fixture with the given facing and installs the primary line. It then ticks the
     * pump's block entity directly 20 times instead of waiting for world ticks, so the amount
     * delivered is exact. The expected 1000 mB over 20 ticks works out to an average of 50 mB per
     * tick.
     */
    private static void verifyPondRoute(GameTestHelper h, Direction facing) {
        MachineEntity m = ReactorFixtures.build(h.m_177100_(), h.m_177449_(new BlockPos(40, 8, 40)), facing);
        require(m.validateStructure(), "Invalid fixture");
        ReactorWater.Route route = installPrimaryLine(player(h.m_177100_()), m);
        // The cast depends on the pump placed by installPrimaryLine owning a LogisticsEntity at
        // route.pump().
        LogisticsEntity pump = (LogisticsEntity) h.m_177100_().m_7702_(route.pump());
        for (int tick = 0; tick < 20; tick++)
            LogisticsEntity.tick(h.m_177100_(), route.pump(), pump.m_58900_(), pump);
        // Twenty pump ticks must deliver exactly 1000 mB to the primary reserve.
        require(m.coolant == 1000 && m.secondaryCoolant == 0 && m.validateStructure(),
            "Pictured pond route failed actual pumping / damaged geometry for " + facing + ": " + state(m));
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void bucketFillsPrimaryReserveThroughNormalSurvivalInteraction(GameTestHelper h) {
        // The operator stands 1.5 blocks north of the reactor and clicks its north face with a
        // water bucket. One bucket must add exactly 1000 to the primary reserve and leave an empty
        // bucket in the hand.
        MachineEntity m = ReactorFixtures.build(h.m_177100_(), h.m_177449_(new BlockPos(40, 8, 40)), Direction.NORTH);
        require(m.validateStructure(), "Invalid fixture");
        FakePlayer operator = player(h.m_177100_());
        operator.m_6034_(m.m_58899_().m_123341_() + 0.5D, m.m_58899_().m_123342_(), m.m_58899_().m_123343_() - 1.5D);
        operator.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42447_));
        InteractionResult result = operator.f_8941_.m_7179_(operator, h.m_177100_(), operator.m_21205_(), InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.m_82512_(m.m_58899_()), Direction.NORTH, m.m_58899_(), false));
        require(result.m_19077_() && m.coolant == 1000
            && operator.m_21205_().m_150930_(Items.f_42446_), "Water bucket did not enter reactor / return its empty bucket");
        require(operator.f_36096_ == operator.f_36095_ && m.secondaryCoolant == 0,
            "Bucket opened menu or filled the wrong reservoir");

        m.inventory.setStackInSlot(0, MachineEntity.stack("fuel_rod", 1));
        m.reactor.rods = 60;
        m.reactor.flow = 80;
        m.button(operator, 2);
        // A single tick must both start the reactor and use water: 1000 - 980 = 20 used in that
        // tick.
        ReactorFixtures.tick(m, 1);
        require(m.reactor.running && m.coolant == 980 && m.lastEnergy > 0,
            "One real bucket failed to permit startup without obsolete pumps/commissioning");

        // Secondary has an independent manifold/capability.  Fill it without mutating primary.
        m.button(operator, 2);
        // Emptying the primary reserve makes the next start attempt depend only on the secondary
        // reserve.
        IFluidHandler primary = m.getCapability(ForgeCapabilities.FLUID_HANDLER).resolve().orElseThrow();
        primary.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.EXECUTE);
        // The secondary port is taken from the north-facing reference routes; orElseThrow fails
        // the test if none of them is marked secondary.
        BlockPos secondary = CoolingNetwork.referenceRoutes(m.m_58899_(), Direction.NORTH).stream()
            .filter(CoolingNetwork.SupplyRoute::secondary).findFirst().orElseThrow().port();
        operator.m_6034_(secondary.m_123341_() + 0.5D, secondary.m_123342_(), secondary.m_123343_() - 1.5D);
        operator.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42447_));
        operator.f_8941_.m_7179_(operator, h.m_177100_(), operator.m_21205_(), InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.m_82512_(secondary), Direction.NORTH, secondary, false));
        require(m.secondaryCoolant == 1000 && m.coolant == 0
            && operator.m_21205_().m_150930_(Items.f_42446_), "Secondary manifold mixed water or lost a bucket");
        // With water only in the secondary reserve, the start press must leave the reactor stopped
        // with no pending run request.
        m.button(operator, 2);
        require(!m.reactor.running && !m.runRequested, "Optional secondary reservoir bypassed primary water interlock");

        // With the primary at 99500, the test expects a 1000 mB bucket not to fit. The bucket must
        // then be refused whole and stay full, rather than poured in part.
        primary.fill(new FluidStack(Fluids.f_76193_, 99500),
            IFluidHandler.FluidAction.EXECUTE);
        operator.m_6034_(m.m_58899_().m_123341_() + 0.5D, m.m_58899_().m_123342_(), m.m_58899_().m_123343_() - 1.5D);
        operator.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42447_));
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(m.m_58899_()), Direction.NORTH, m.m_58899_(), false);
        operator.f_8941_.m_7179_(operator, h.m_177100_(), operator.m_21205_(), InteractionHand.MAIN_HAND, hit);
        require(m.coolant == 99500 && operator.m_21205_().m_150930_(Items.f_42447_),
            "Partially full tank consumed a whole bucket or duplicated water");
        operator.m_6915_();
        // An empty bucket must take exactly 1000 from the primary reserve (99500 to 98500), leave
        // the secondary at 1000 and come back full.
        operator.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42446_));
        operator.f_8941_.m_7179_(operator, h.m_177100_(), operator.m_21205_(), InteractionHand.MAIN_HAND, hit);
        require(m.coolant == 98500 && m.secondaryCoolant == 1000
            && operator.m_21205_().m_150930_(Items.f_42447_), "Bucket extraction failed conservation or drained secondary reservoir");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void ordinaryUtilityPlacementKeepsForgeProtectionAndSolidObstruction(GameTestHelper h) {
        FakePlayer p = player(h.m_177100_());
        BlockPos machine = h.m_177449_(new BlockPos(5, 4, 5));
        h.m_177100_().m_46597_(machine, Axiom.BLOCK_MAP.get("crusher").get().m_49966_());
        PlacementGate deny = new PlacementGate(p, machine.m_7494_());
        MinecraftForge.EVENT_BUS.register(deny);
        try {
            // The player stands 2.5 blocks east and one block up, outside the cell above the
            // machine that the placement targets.
            p.m_6034_(machine.m_123341_() + 2.5D, machine.m_123342_() + 1, machine.m_123343_() + 0.5D);
            p.m_21008_(InteractionHand.MAIN_HAND, MachineEntity.stack("thermal_duct", 1));
            InteractionResult result = p.f_8941_.m_7179_(p, h.m_177100_(), p.m_21205_(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(machine).m_82520_(0, 0.5D, 0), Direction.UP, machine, false));
            require(h.m_177100_().m_8055_(machine.m_7494_()).m_60795_() && p.m_21205_().m_41613_() == 1
                && p.f_36096_ == p.f_36095_, "BlockItem passthrough bypassed Forge protection or opened GUI: " + result);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(deny);
        }

        // A solid obstruction above the selected face remains a placement failure.
        h.m_177100_().m_46597_(machine.m_7494_(), Blocks.f_50752_.m_49966_());
        p.f_8941_.m_7179_(p, h.m_177100_(), p.m_21205_(), InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.m_82512_(machine).m_82520_(0, 0.5D, 0), Direction.UP, machine, false));
        require(h.m_177100_().m_8055_(machine.m_7494_()).m_60713_(Blocks.f_50752_)
            && p.m_21205_().m_41613_() == 1, "Utility placement overwrote obstruction");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant", m_177042_ = 80)
    public static void verticalDuctsPlaceAgainstMachineFacesAndTransferAfterRotationAndReload(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos lower = h.m_177449_(new BlockPos(20, 8, 20));
        BlockPos upper = lower.m_6630_(8);
        FakePlayer p = player(level);
        MachineEntity source = StructuralEffectsGameTests.build(level, lower, "crusher", Direction.NORTH);
        MachineEntity sink = StructuralEffectsGameTests.build(level, upper, "crusher", Direction.NORTH);
        // Build the duct column up from the lower machine, then close it from the upper one.
        for (int n = 1; n <= 6; n++) placeUtility(p, lower.m_6630_(n - 1), Direction.UP, "thermal_duct");
        placeUtility(p, upper, Direction.DOWN, "thermal_duct");
        // inspectPlantNow must still pass on both machines, showing that the duct column took no
        // cell of either assembly.
        require(source.inspectPlantNow() && sink.inspectPlantNow(), "Vertical service line changed a required assembly cell");
        // initial is the total heat of the two machines once 1.0e6 J has been added to the source.
        // Later checks compare against it, so conduction may move or lose heat but never add it.
        source.engineering.heat.add(1.0e6D);
        double initial = source.engineering.heat.energyJ() + sink.engineering.heat.energyJ();
        h.m_177306_(10L, () -> {
            require(sink.engineering.heat.energyJ() > 0.0D && source.engineering.heat.energyJ() < 1.0e6D,
                "Actual heat failed to enter lower face through vertical ducts");
            require(source.engineering.heat.energyJ() + sink.engineering.heat.energyJ() <= initial,
                "Vertical conduction created joules");
            // Rotate the upper machine and reload its block entity from the saved tag.
            level.m_46597_(upper, sink.m_58900_().m_61124_(MachineBlock.FACING, Direction.EAST));
            CompoundTag saved = sink.m_187482_();
            level.m_46747_(upper);
            MachineEntity restored = new MachineEntity(upper, level.m_8055_(upper));
            restored.m_142339_(level);
            restored.m_142466_(saved);
            level.m_151523_(restored);
            // Every duct state is set again and the chunk containing the lower machine is
            // refreshed. The next stage then requires each of the seven cells to keep both its UP
            // and DOWN connections.
            for (int n = 1; n <= 7; n++) level.m_7731_(lower.m_6630_(n), Axiom.BLOCK_MAP.get("thermal_duct").get().m_49966_(), 18);
            ThermalDuctBlock.refreshLoadedChunk(level, level.m_46745_(lower));
            // before is restored's heat right after reload, so a rise by the next stage proves the
            // rotated machine still receives heat.
            double before = restored.engineering.heat.energyJ();
            h.m_177306_(10L, () -> {
                for (int n = 1; n <= 7; n++) {
                    BlockPos pos = lower.m_6630_(n);
                    BlockState state = level.m_8055_(pos);
                    require(state.m_61143_(ThermalDuctBlock.CONNECTIONS.get(Direction.UP))
                        && state.m_61143_(ThermalDuctBlock.CONNECTIONS.get(Direction.DOWN)),
                        "Vertical arm lost after rotation/reload at " + pos);
                }
                require(restored.engineering.heat.energyJ() > before,
                    "Machine rotation/reload disconnected a vertical thermal endpoint");
                // Removing the duct at lower+4 breaks the column, and last records restored's heat
                // at that moment. From then on its heat must not rise.
                level.m_7471_(lower.m_6630_(4), false);
                double last = restored.engineering.heat.energyJ();
                h.m_177306_(10L, () -> {
                    require(restored.engineering.heat.energyJ() <= last, "Broken vertical duct still transferred heat");
                    h.m_177412_();
                });
            });
        });
    }

    /**
     * The class holds only static tests and helpers, and the private constructor keeps it from
     * being instantiated.
     */
    private ReactorServiceGameTests() {}
}
