/*
 * Builds real plate press, coal generator and reactor structures in the test level and checks that
 * the StructureVisualState snapshot reports assembly separately from activity. It also checks that
 * motion turns advance only while a machine actually processes or generates, and that accumulated
 * turns survive a save-and-reload. The reload helper round-trips a block entity through its saved
 * tag and installs a new instance, so later assertions must use the returned object. The atTime
 * helper clones a snapshot with a chosen time, activity, assembly flag and turns, which lets the
 * last test feed StructureVisualNetwork and AssemblyStateLedger synthetic sequences without
 * ticking a machine. Nested delays in the paid-motion test enforce the order run, block, reload,
 * unblock.
 */
package dev.axiom.industrial.testing;

import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.effects.AssemblyPresentation;
import dev.axiom.industrial.effects.AssemblyStateLedger;
import dev.axiom.industrial.effects.MachineWorkEffects;
import dev.axiom.industrial.effects.StructureVisualNetwork;
import dev.axiom.industrial.effects.StructureVisualState;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Actual paid-motion, two-phase reload and live synchronization/cache proof. */
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class AssemblyPresentationGameTests {
    private AssemblyPresentationGameTests() {}

    /**
     * Saves the entity with full metadata, removes the block entity at its position, then builds a
     * fresh instance from that tag and the current block state and puts it in the level. The old
     * reference is left detached, so callers must replace their variable, as the facing loop does.
     * A null load result fails the test before anything is installed.
     */
    private static MachineEntity reload(GameTestHelper helper, MachineEntity source) {
        BlockPos pos = source.m_58899_();
        BlockState state = source.m_58900_();
        CompoundTag saved = source.m_187480_();
        helper.m_177100_().m_46747_(pos);
        MachineEntity reloaded = (MachineEntity) BlockEntity.m_155241_(pos, state, saved);
        helper.m_246336_(reloaded != null, "Actual saved machine could not reload");
        helper.m_177100_().m_151523_(reloaded);
        return reloaded;
    }

    /**
     * Keeps dimension, position, machine id, facing, profile, progress and target ticks from the
     * given snapshot and overrides only time, activity, assembly and turns. The float after the
     * active flag is 1 when active and 0 otherwise, so every synthetic active state gets the same
     * value.
     */
    private static StructureVisualState atTime(StructureVisualState state, long time, boolean active,
            boolean assembled, double turns) {
        return new StructureVisualState(state.dimension(), state.pos(), state.machineId(), state.facing(),
                state.profile(), active, active ? 1f : 0f, time, assembled, turns, state.progress(),
                state.targetTicks());
    }

    /**
     * Idle assemblies form without production in every facing, break when dismantled or rotated,
     * and never load remote chunks.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void idleAssembliesValidateAllFacingsAndNeverLoadRemoteChunks(GameTestHelper helper) {
        // The four anchors sit 40 blocks apart on each axis, giving each facing its own build
        // site. Index advances once per facing, so this list and the facing list must both stay at
        // four entries.
        List<BlockPos> anchors = List.of(new BlockPos(16, 8, 16), new BlockPos(56, 8, 16),
                new BlockPos(56, 8, 56), new BlockPos(16, 8, 56));
        int index = 0;
        for (Direction facing : List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST)) {
            BlockPos origin = helper.m_177449_(anchors.get(index++));
            MachineEntity press = StructuralEffectsGameTests.build(helper.m_177100_(), origin, "plate_press", facing);
            StructureVisualState idle = StructureVisualState.snapshot(press);
            helper.m_246336_(idle.assembled() && !idle.active() && idle.motionTurns() == 0.0,
                    "Complete unpowered press did not form an idle assembly: " + facing);

            // The cell at layout offset (1,2,3) is placed through the same facing rotation as the
            // real blocks. The model transform for the same offsets must land on that block's
            // horizontal centre and bottom face, so x and z get +0.5 while y does not. A squared
            // distance below 1e-9 allows only rounding error.
            PlantLayouts.Cell probe = new PlantLayouts.Cell(1, 2, 3, "air");
            BlockPos actual = PlantLayouts.world(origin, facing, probe);
            Vec3 modelAnchor = StructureVisualState.world(idle, 1d, 2d, 3d);
            helper.m_246336_(modelAnchor.m_82557_(new Vec3(actual.m_123341_() + .5d, actual.m_123342_(),
                    actual.m_123343_() + .5d)) < 1e-9, "Whole model frame differs from block assembly: " + facing);

            // Takes the first layout cell that is neither air nor the controller itself, so
            // removing it is certain to leave a gap in the shell.
            PlantLayouts.Cell part = PlantLayouts.get("plate_press").cells().stream()
                    .filter(cell -> !cell.id().equals("air") && !cell.id().equals("plate_press"))
                    .findFirst().orElseThrow();
            BlockPos partPos = PlantLayouts.world(origin, facing, part);
            BlockState original = helper.m_177100_().m_8055_(partPos);
            // Removing the part and forcing an immediate inspection makes the snapshot reflect the
            // gap without waiting for a scheduled check.
            helper.m_177100_().m_7471_(partPos, false);
            press.inspectPlantNow();
            helper.m_246336_(!StructureVisualState.snapshot(press).assembled(),
                    "Dismantled press kept its whole model: " + facing);
            // Restoring the saved block state and re-inspecting brings the assembly back, so the
            // reload check that follows starts from a complete shell.
            helper.m_177100_().m_46597_(partPos, original);
            press.inspectPlantNow();

            // Model assembly is not production and must survive normal chunk reload without work.
            press = reload(helper, press);
            helper.m_246336_(StructureVisualState.snapshot(press).assembled()
                    && !StructureVisualState.snapshot(press).active(),
                    "Reloaded idle assembly required a production cycle to form");

            // Sets the controller block to the same state turned one step clockwise. The shell is
            // untouched but no longer matches the facing, and no inspection is called before the
            // snapshot, so the snapshot itself must notice the change. The rotated press is then
            // left behind as the loop moves to the next anchor.
            helper.m_177100_().m_46597_(origin, press.m_58900_().m_61124_(MachineBlock.FACING, facing.m_122427_()));
            helper.m_246336_(!StructureVisualState.snapshot(press).assembled(),
                    "Rotated controller reused a cached validity result for its old shell");
        }

        // This position is far outside the test area and is first asserted to be unloaded. The
        // entity is given the default plate_press state and the level but is never placed, so the
        // snapshot must report it unassembled without loading that chunk.
        BlockPos remote = new BlockPos(7_654_320, 40, 7_654_320);
        helper.m_246336_(!helper.m_177100_().m_46805_(remote), "Remote fixture was already loaded");
        MachineEntity detached = new MachineEntity(remote,
                Axiom.BLOCK_MAP.get("plate_press").get().m_49966_());
        detached.m_142339_(helper.m_177100_());
        helper.m_246336_(!StructureVisualState.snapshot(detached).assembled() && !helper.m_177100_().m_46805_(remote),
                "Presentation force-loaded remote assembly chunks");
        helper.m_177412_();
    }

    /**
     * Complete-but-blocked paid motion must stop, preserve its pose, join an already late client
     * and resume from that same accumulated pose after an actual reload.
     */
    @GameTest(m_177046_ = "test_plant", m_177042_ = 80)
    public static void paidMotionStopsAtBlockedOutputAndSurvivesActualNbtReload(GameTestHelper helper) {
        BlockPos pressOrigin = helper.m_177449_(new BlockPos(20, 8, 20));
        MachineEntity press = StructuralEffectsGameTests.build(helper.m_177100_(), pressOrigin, "plate_press",
                Direction.NORTH);
        StructuralEffectsGameTests.feedProcess(press, 8);

        BlockPos generatorOrigin = helper.m_177449_(new BlockPos(40, 8, 40));
        MachineEntity generator = StructuralEffectsGameTests.build(helper.m_177100_(), generatorOrigin,
                "coal_generator", Direction.SOUTH);
        // Fuel goes into the FUEL slot so the generator has something to burn during the first
        // four-tick wait.
        generator.inventory.setStackInSlot(MachineEntity.FUEL, new ItemStack(Items.f_42413_));

        helper.m_177306_(4, () -> {
            StructureVisualState pressActive = StructureVisualState.snapshot(press);
            StructureVisualState generatorActive = StructureVisualState.snapshot(generator);
            // The press must be active with turns above zero and energy below CAPACITY, showing it
            // spent energy on work rather than only showing motion.
            helper.m_246336_(pressActive.active() && pressActive.motionTurns() > 0.0
                    && press.energy < MachineEntity.CAPACITY,
                    "Press angle advanced without actual paid processing, or did not advance");
            helper.m_246336_(generatorActive.active() && generatorActive.motionTurns() > 0.0
                    && generator.energy > 0
                    && !generatorActive.assembled(), "Legacy paid generator angle/standalone classification is incorrect");

            // Five further snapshots must leave AssemblyPresentation.motionTurns exactly equal to
            // the earlier value; exact double equality is intended because reading must add
            // nothing.
            double rotationAfterProduction = generatorActive.motionTurns();
            for (int i = 0; i < 5; i++) StructureVisualState.snapshot(generator);
            helper.m_246336_(AssemblyPresentation.motionTurns(generator) == rotationAfterProduction,
                    "Reading/joining snapshots advanced production motion");

            // Prepared but blocked state: inputs remain, values remain, rotation must not.
            press.inventory.setStackInSlot(MachineEntity.OUTPUT, new ItemStack(Items.f_41829_, 64));
            // Together with the full 64-item OUTPUT stack, setting the generator to 2,000,000
            // energy blocks both machines. The turns and progress captured here are the values
            // that must stay unchanged during the next four ticks.
            generator.energy = 2_000_000;
            double blockedPress = pressActive.motionTurns();
            double blockedGenerator = generatorActive.motionTurns();
            int pressProgress = press.progress;

            helper.m_177306_(4, () -> {
                helper.m_246336_(!StructureVisualState.snapshot(press).active()
                        && StructureVisualState.snapshot(press).assembled()
                        && press.progress == pressProgress
                        && AssemblyPresentation.motionTurns(press) == blockedPress,
                        "Blocked press kept moving or lost its idle assembly");
                helper.m_246336_(!StructureVisualState.snapshot(generator).active()
                        && AssemblyPresentation.motionTurns(generator) == blockedGenerator,
                        "Full generator spun without generating energy");

                // Both machines are reloaded while blocked. Their saved tags must carry the turns
                // exactly, and the loaded copies must not become active merely because their
                // inputs remain.
                MachineEntity loadedPress = reload(helper, press);
                MachineEntity loadedGenerator = reload(helper, generator);
                helper.m_246336_(AssemblyPresentation.motionTurns(loadedPress) == blockedPress
                        && AssemblyPresentation.motionTurns(loadedGenerator) == blockedGenerator,
                        "Save/load reset accumulated paid motion");
                helper.m_246336_(!StructureVisualState.snapshot(loadedPress).active()
                        && !StructureVisualState.snapshot(loadedGenerator).active(),
                        "Loaded inventories replayed stale active state");

                // Starting from the saved turn, unblocking the reloaded machines must produce real motion again.
                loadedPress.inventory.setStackInSlot(MachineEntity.OUTPUT, ItemStack.f_41583_);
                // Only the loaded instances are unblocked, not the detached originals. After four
                // more ticks their turns must exceed the saved values, which happens only if
                // accumulation starts from the restored pose. Success is signalled only inside the
                // innermost delay, so the 80-tick limit must cover all three four-tick waits.
                loadedGenerator.energy = 0;
                helper.m_177306_(4, () -> {
                    helper.m_246336_(AssemblyPresentation.motionTurns(loadedPress) > blockedPress
                            && AssemblyPresentation.motionTurns(loadedGenerator) > blockedGenerator,
                            "Paid motion did not resume from saved pose");
                    helper.m_177412_();
                });
            });
        });
    }

    /**
     * R-13 separates assembly, active and paid/physical production. A deliberate SCRAM leaves
     * the complete inert model visible with a static pose.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void completeReactorRetainsIdleModelAfterScramAndLosesItAfterDismantling(GameTestHelper helper) {
        BlockPos origin = helper.m_177449_(new BlockPos(40, 8, 40));
        MachineEntity reactor = ReactorFixtures.build(helper.m_177100_(), origin, Direction.WEST);
        StructureVisualState cold = StructureVisualState.snapshot(reactor);
        helper.m_246336_(cold.assembled() && !cold.active(),
                "Cold R-13 confused assembled with active or used generic plantValid");

        // After ready, slot 0 gets one fuel rod and rods and flow are set to 60 and 80. Button 2
        // is then pressed by a fake player, and one MachineWorkEffects tick is run directly so the
        // snapshot reflects that tick.
        ReactorFixtures.ready(reactor);
        reactor.inventory.setStackInSlot(0, MachineEntity.stack("fuel_rod", 1));
        reactor.reactor.rods = 60;
        reactor.reactor.flow = 80;
        FakePlayer operator = new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "AssemblyReactor"));
        reactor.button(operator, 2);
        MachineWorkEffects.tick(helper.m_177100_(), origin, reactor.m_58900_(), reactor);
        StructureVisualState running = StructureVisualState.snapshot(reactor);
        helper.m_246336_(running.assembled() && running.active() && running.motionTurns() > 0.0
                && reactor.lastEnergy > 0,
                "Reactor motion lacks actual fuelled generation");
        // After that single tick, coolant must read exactly 99,980 (100,000 minus 20), while
        // secondary coolant stays 0 and both commissioned and circuitsConnected stay false.
        helper.m_246336_(reactor.coolant == 100_000 - 20
                && reactor.secondaryCoolant == 0 && !reactor.commissioned
                && !reactor.circuitsConnected,
                "Active reactor model did not consume water independently of obsolete commissioning");

        // Button 7 followed by one tick must leave the model assembled and inactive, with turns
        // exactly equal to the running value, so stopping freezes the pose instead of resetting
        // it.
        reactor.button(operator, 7);
        MachineWorkEffects.tick(helper.m_177100_(), origin, reactor.m_58900_(), reactor);
        StructureVisualState stopped = StructureVisualState.snapshot(reactor);
        helper.m_246336_(stopped.assembled() && !stopped.active()
                && stopped.motionTurns() == running.motionTurns(),
                "SCRAM removed the complete model or continued paid animation");

        // The reactor_shield cell is mapped with the same WEST facing used to build. Removing it
        // and then calling validateStructure must clear the assembled flag.
        PlantLayouts.Cell shield = PlantLayouts.get("reactor_controller").cells().stream()
                .filter(cell -> cell.id().equals("reactor_shield")).findFirst().orElseThrow();
        helper.m_177100_().m_7471_(PlantLayouts.world(origin, Direction.WEST, shield), false);
        reactor.validateStructure();
        helper.m_246336_(!StructureVisualState.snapshot(reactor).assembled(),
                "Broken R-13 retained the whole model");
        helper.m_177412_();
    }

    /** Network/bounding/tombstone contract, independent of block-entity source unloading. */
    @GameTest(m_177046_ = "test_empty")
    public static void presentationWireHeartbeatTombstonesExpiryAndBoundsAreDeterministic(GameTestHelper helper) {
        BlockPos pos = helper.m_177449_(new BlockPos(8, 8, 8));
        MachineEntity machine = StructuralEffectsGameTests.build(helper.m_177100_(), pos, "plate_press", Direction.EAST);
        StructureVisualState source = StructureVisualState.snapshot(machine);
        // A null previous state stands for nothing sent yet, so a complete idle machine must
        // publish at once.
        helper.m_246336_(StructureVisualNetwork.shouldPublish(null, source),
                "New complete idle machine has no initial packet");
        // An unchanged idle assembly must publish exactly one heartbeat over twenty ticks.
        int heartbeats = 0;
        // Each pair differs only by one tick of time, covering times 0 through HEARTBEAT_TICKS. A
        // count of exactly one means shouldPublish fires once per period for unchanged content
        // rather than on every tick.
        for (long tick = 1; tick <= StructureVisualNetwork.HEARTBEAT_TICKS; tick++) {
            StructureVisualState before = atTime(source, tick - 1, false, true, 0.0);
            StructureVisualState after = atTime(source, tick, false, true, 0.0);
            if (StructureVisualNetwork.shouldPublish(before, after)) heartbeats++;
        }
        helper.m_246336_(heartbeats == 1, "Idle assembly cannot be reacquired through its bounded heartbeat");

        // The constructor takes 4 and 60. Later checks show 4 acting as the record cap and 60 as
        // the lifetime measured from the tick passed to accept.
        AssemblyStateLedger ledger = new AssemblyStateLedger(4, 60);
        StructureVisualState initial = atTime(source, 10, false, true, 3.0);
        ledger.accept(initial, 0);
        // The second argument to accept is the arrival tick. Revision is captured here so later
        // steps can tell whether masks were rebuilt.
        long idleRevision = ledger.revision();

        // Work-only update mutates the existing record and deliberately does not rebuild masks.
        StructureVisualState working = atTime(source, 11, true, true, 4.0);
        ledger.accept(working, 1);
        helper.m_246336_(ledger.visible().get(0).active() && ledger.revision() == idleRevision,
                "Work-only updates caused chunk-mask rebuilds");

        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // Release sits in finally so the buffer is freed even if decode or the assertion
            // throws. Equality after decoding must cover every field set by atTime.
            StructureVisualNetwork.encode(working, buffer);
            helper.m_246336_(StructureVisualNetwork.decode(buffer).equals(working),
                    "Packet lost assembly/phase/identity fields");
        } finally {
            buffer.release();
        }

        // A dismantle tombstone and an older work packet may arrive in either order. Ordering is
        // the durable block-entity contract time, not client receipt time.
        ledger.accept(atTime(source, 12, false, false, 4.0), 2);
        // The tombstone at time 12 arrives first and the time-11 work packet arrives later.
        // Because ordering uses snapshot time, 11 loses to 12 and the model stays hidden, while
        // the tombstone itself has already raised the revision.
        ledger.accept(working, 3);
        helper.m_246336_(ledger.visible().isEmpty() && ledger.revision() > idleRevision,
                "An older work packet resurrected a dismantled model");

        ledger.accept(atTime(source, 13, false, true, 4.0), 4);
        // The record was accepted at tick 4, so with lifetime 60 it expires at 64: pruning at 63
        // must keep it and pruning at 64 must drop it.
        ledger.prune(63, state -> true);
        helper.m_246336_(ledger.visible().size() == 1, "Fresh idle heartbeat expired early");
        ledger.prune(64, state -> true);
        helper.m_246336_(ledger.visible().isEmpty(),
                "Lost/unloaded source failed to fall back to physical blocks at TTL");

        // Freed record slots are reused: eight sources can never grow cache memory beyond four.
        for (int i = 0; i < 8; i++) {
            // Eight sources at x offsets 0 to 7, with times 20 to 27, are all accepted at tick 70.
            // Both the retained count and the visible size must stop at 4.
            ledger.accept(new StructureVisualState(source.dimension(), source.pos().m_7918_(i, 0, 0),
                    source.machineId(), source.facing(), source.profile(), false, 0f,
                    20 + i, true, 0.0, 0, 0), 70);
        }
        helper.m_246336_(ledger.retainedCount() == 4 && ledger.visible().size() == 4,
                "Presentation cache exceeded its memory cap");

        // Client/chunk geometry loss is represented as invisibility, i.e. a physical-block fallback.
        long revision = ledger.revision();
        // At tick 71 only one tick has passed since tick 70, far inside the lifetime. A predicate
        // that rejects every state must still remove all records and raise the revision, so the
        // predicate alone can hide a record.
        ledger.prune(71, state -> false);
        helper.m_246336_(ledger.visible().isEmpty() && ledger.revision() > revision,
                "Unloaded client geometry did not restore block masks");
        helper.m_177412_();
    }
}
