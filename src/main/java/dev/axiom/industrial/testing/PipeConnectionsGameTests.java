/*
 * Game tests that build small layouts of pipes, cables, devices and vanilla blocks, then assert
 * which sides of each conduit attach and whether liquid and items move only over connected routes.
 * Each test places blocks through the helpers pos, place, device and air, then nests m_177306_
 * callbacks so that each stage's assertions run after the previous stage's edits. The check helper
 * compares a conduit state's six ConduitConnections properties, and probes of its outline and
 * collision shapes, against an expected set of directions. Each test's innermost callback calls
 * h.m_177412_.
 */
package dev.axiom.industrial.testing;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.CableBlock;
import dev.axiom.industrial.logistics.ConduitConnections;
import dev.axiom.industrial.logistics.LogisticsBlock;
import dev.axiom.industrial.logistics.LogisticsEntity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Spatial, transform, device-rotation and real logistics-flow tests for pipes. */
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class PipeConnectionsGameTests {
    /**
     * Every layout coordinate in these tests goes through the helper's m_177449_, so each test
     * writes positions as the small local numbers shown.
     */
    private static BlockPos pos(GameTestHelper h, int x, int y, int z) { return h.m_177449_(new BlockPos(x,y,z)); }
    private static void place(GameTestHelper h, BlockPos pos, String id) {
        h.m_177100_().m_46597_(pos, Axiom.BLOCK_MAP.get(id).get().m_49966_());
    }
    /**
     * Places the block with LogisticsBlock.FACING set, then casts the block entity at pos, so id
     * must name a block whose entity is a LogisticsEntity or the cast throws ClassCastException.
     */
    private static LogisticsEntity device(GameTestHelper h, BlockPos pos, String id, Direction facing) {
        h.m_177100_().m_46597_(pos, Axiom.BLOCK_MAP.get(id).get().m_49966_()
                .m_61124_(LogisticsBlock.FACING, facing));
        return (LogisticsEntity) h.m_177100_().m_7702_(pos);
    }
    private static void air(GameTestHelper h, BlockPos pos) { h.m_177100_().m_46597_(pos, Blocks.f_50016_.m_49966_()); }
    /**
     * Asserts three things per direction, all tied to whether that direction is in the expected
     * set: the connection property, a hit on the outline shape, and a hit on the collision shape.
     * A mismatch in any one fails the test.
     */
    private static void check(GameTestHelper h, BlockPos pos, Direction... attached) {
        Set<Direction> expected = new HashSet<>(Arrays.asList(attached));
        BlockState state = h.m_177100_().m_8055_(pos);
        VoxelShape outline = state.m_60808_(h.m_177100_(), pos);
        VoxelShape collision = state.m_60812_(h.m_177100_(), pos);
        for (Direction d : Direction.values()) {
            h.m_246336_(state.m_61143_(ConduitConnections.PROPERTIES.get(d)) == expected.contains(d),
                    state.m_60734_() + " wrong attachment " + d + " at " + pos);
            // Each component is .5 plus .48 times the direction's step, so a step of 1 gives .98,
            // 0 gives .5 and -1 gives .02. The probe is a cube .03 wide around that point, so it
            // only meets a shape that reaches almost to that face, not the central core.
            double x = .5 + d.m_122429_()*.48, y = .5 + d.m_122430_()*.48, z = .5 + d.m_122431_()*.48;
            VoxelShape probe = Shapes.m_83064_(new AABB(x - .015, y - .015, z - .015,
                    x + .015, y + .015, z + .015));
            h.m_246336_(Shapes.m_83157_(outline, probe, BooleanOp.f_82689_) == expected.contains(d),
                    "Visible shape retains/misses arm " + d);
            h.m_246336_(Shapes.m_83157_(collision, probe, BooleanOp.f_82689_) == expected.contains(d),
                    "Collision retains/misses arm " + d);
        }
    }

    @GameTest(m_177046_ = "test_empty", m_177042_ = 100)
    public static void allConduitsChangeFromCapsToLinesCornersAndJunctions(GameTestHelper h) {
        // Starts the recursive chain at the first conduit id and phase 0.
        topology(h, 0, 0);
    }
    /**
     * Runs one stage per pair of type and phase: phases 0 to 6 for each of the four ids, then the
     * next id, giving 28 stages in one chained test. The center block is placed only in phase 0,
     * so phases 1 to 6 reuse the same conduit and test that it reacts to neighbour edits alone.
     */
    private static void topology(GameTestHelper h, int type, int phase) {
        String[] types = {"item_pipe", "fluid_pipe", "pressure_pipe", "pressure_valve"};
        // Past the last id the chain stops and the test ends.
        if (type == types.length) { h.m_177412_(); return; }
        BlockPos center = pos(h, 4, 4, 4);
        // Clearing all six neighbours each stage removes the previous phase's arms before the new
        // set is placed.
        for (Direction direction : Direction.values()) air(h, center.m_121945_(direction));

        if (phase == 0) {
            // An empty world starts as capped stubs, never straight-through lines.
            place(h, center, types[type]);
        }
        // Phase 1 gives one arm, 2 a straight line, 3 a corner, 4 a three-way junction and 5 all
        // six sides; phases 0 and 6 expect no arms.
        Direction[] directions = switch (phase) {
            case 1 -> new Direction[]{Direction.NORTH};
            case 2 -> new Direction[]{Direction.NORTH, Direction.SOUTH};
            case 3 -> new Direction[]{Direction.NORTH, Direction.EAST};
            case 4 -> new Direction[]{Direction.NORTH, Direction.EAST, Direction.UP};
            case 5 -> Direction.values();
            default -> new Direction[0];
        };
        Direction[] attached = directions;
        // In phase 0 the neighbours are filled with Blocks.f_50069_ after clearing, and the
        // expected set is still empty, so those blocks must not attach.
        if (phase == 0) for (Direction direction : Direction.values())
            h.m_177100_().m_46597_(center.m_121945_(direction), Blocks.f_50069_.m_49966_());
        // Neighbours use the same conduit id as the center, so each should attach.
        for (Direction direction : directions) place(h, center.m_121945_(direction), types[type]);

        h.m_177306_(2L, () -> {
            check(h, center, attached);
            // The transform checks need each property to move to the transformed direction. In
            // phase 1, for example, the single true arm must appear at the CLOCKWISE_90 image of
            // NORTH and at the LEFT_RIGHT mirror image of NORTH.
            BlockState original = h.m_177100_().m_8055_(center);
            var rotated = original.m_60717_(Rotation.CLOCKWISE_90);
            var mirrored = original.m_60715_(Mirror.LEFT_RIGHT);
            for (Direction direction : Direction.values()) {
                boolean value = original.m_61143_(ConduitConnections.PROPERTIES.get(direction));
                h.m_246336_(rotated.m_61143_(ConduitConnections.PROPERTIES.get(
                        Rotation.CLOCKWISE_90.m_55954_(direction))) == value, "Rotation lost pipe attachment");
                h.m_246336_(mirrored.m_61143_(ConduitConnections.PROPERTIES.get(
                        Mirror.LEFT_RIGHT.m_54848_(direction))) == value, "Mirror lost pipe attachment");
            }
            // After phase 6 the chain moves to the next id at phase 0; otherwise it moves to the
            // next phase of the same id.
            topology(h, phase == 6 ? type + 1 : type, phase == 6 ? 0 : phase + 1);
        });
    }

    @GameTest(m_177046_ = "test_empty", m_177042_ = 30)
    public static void sidedPortsRecomputeWhenPumpsAndExtractorsRotate(GameTestHelper h) {
        BlockPos item = pos(h, 3, 2, 3), fluid = pos(h, 3, 5, 3);
        place(h, item, "item_pipe"); place(h, fluid, "fluid_pipe");
        device(h, item.m_122012_(), "item_extractor", Direction.NORTH);
        device(h, fluid.m_122012_(), "fluid_pump", Direction.EAST);
        h.m_177100_().m_46597_(item.m_122019_(), Blocks.f_50087_.m_49966_());
        // Neighbours left out of the expected sets below must stay detached, so this layout also
        // covers conduits of the other kind and devices without a matching port beside each pipe.
        place(h, item.m_122029_(), "fluid_pipe"); place(h, item.m_122024_(), "fluid_tank"); place(h, item.m_7494_(), "cargo_loading_dock"); place(h, item.m_7495_(), "crusher");
        place(h, fluid.m_122019_(), "industrial_drum"); place(h, fluid.m_122029_(), "item_pipe"); h.m_177100_().m_46597_(fluid.m_122024_(), Blocks.f_50069_.m_49966_()); place(h, fluid.m_7494_(), "cargo_unloading_dock"); place(h, fluid.m_7495_(), "circuit_assembler");
        h.m_177306_(2L, () -> {
            // Initially the north ports are closed.
            check(h, item, Direction.SOUTH, Direction.UP, Direction.DOWN); check(h, fluid, Direction.SOUTH, Direction.UP);
            BlockPos extractor = item.m_122012_(), pump = fluid.m_122012_();
            // After these turns the next stage expects NORTH to attach on both pipes. A further
            // quarter turn of each device in the stage after that closes NORTH again.
            h.m_177100_().m_46597_(extractor, h.m_177100_().m_8055_(extractor).m_60717_(Rotation.CLOCKWISE_180));
            h.m_177100_().m_46597_(pump, h.m_177100_().m_8055_(pump).m_60717_(Rotation.CLOCKWISE_90));
            h.m_177306_(2L, () -> {
                check(h, item, Direction.NORTH, Direction.SOUTH, Direction.UP, Direction.DOWN);
                check(h, fluid, Direction.NORTH, Direction.SOUTH, Direction.UP);
                LogisticsEntity entity = (LogisticsEntity) h.m_177100_().m_7702_(pump);
                // The pump must offer a fluid handler only when queried from NORTH, and an empty
                // one for the other five sides.
                for (Direction side : Direction.values()) h.m_246336_(
                        entity.getCapability(ForgeCapabilities.FLUID_HANDLER, side).isPresent()
                                == (side == Direction.NORTH), "Pump capability leaked through closed face " + side);
                h.m_177100_().m_46597_(extractor, h.m_177100_().m_8055_(extractor)
                        .m_60717_(Rotation.CLOCKWISE_90));
                h.m_177100_().m_46597_(pump, h.m_177100_().m_8055_(pump)
                        .m_60717_(Rotation.CLOCKWISE_90));
                h.m_177306_(2L, () -> {
                    check(h, item, Direction.SOUTH, Direction.UP, Direction.DOWN);
                    check(h, fluid, Direction.SOUTH, Direction.UP);
                    // Replacing the circuit_assembler with a crusher must add DOWN to the fluid
                    // pipe, so the pipe recomputes when a neighbour block changes.
                    place(h, fluid.m_7495_(), "crusher");
                    h.m_177306_(2L, () -> {
                        check(h, fluid, Direction.SOUTH, Direction.UP, Direction.DOWN);
                        h.m_177412_();
                    });
                });
            });
        });
    }

    @GameTest(m_177046_ = "test_empty", m_177042_ = 100)
    public static void straightFluidRunStaysConnectedWhenValveClosesAndRecoversAfterReplacement(GameTestHelper h) {
        // The six positions form one row: drum, pump, pressure_pipe, pressure_valve, fluid_pipe
        // and tank. The pump faces EAST, toward the pipes.
        LogisticsEntity drum = device(h, pos(h,1,2,3), "industrial_drum", Direction.EAST);
        LogisticsEntity pump = device(h, pos(h,2,2,3), "fluid_pump", Direction.EAST);
        BlockPos a = pos(h,3,2,3), valve = pos(h,4,2,3), b = pos(h,5,2,3);
        place(h, a, "pressure_pipe"); place(h, valve, "pressure_valve"); place(h, b, "fluid_pipe");
        LogisticsEntity tank = device(h, pos(h,6,2,3), "fluid_tank", Direction.NORTH);
        drum.fluidBuffer.fill(new FluidStack(Fluids.f_76193_, 1_000), IFluidHandler.FluidAction.EXECUTE);
        // While the Blocks.f_50330_ block sits at valve.m_7494_(), the first stage expects the
        // pipe arms to stay but no liquid to move, so the valve closes flow without disconnecting.
        h.m_177100_().m_46597_(valve.m_7494_(), Blocks.f_50330_.m_49966_());
        h.m_177306_(10L, () -> {
            check(h, a, Direction.WEST, Direction.EAST); check(h, valve, Direction.WEST, Direction.EAST); check(h, b, Direction.WEST, Direction.EAST);
            h.m_246336_(tank.fluidBuffer.isEmpty() && drum.fluidBuffer.getFluidAmount()==1_000, "Closed valve passed liquid");
            air(h, valve.m_7494_());
            // With the block removed, all 1,000 units must end in the tank, with the drum and the
            // pump's own buffer both empty, so no liquid is lost or left in transit.
            h.m_177306_(25L, () -> {
            h.m_246336_(drum.fluidBuffer.isEmpty() && pump.fluidBuffer.isEmpty() && tank.fluidBuffer.getFluidAmount()==1_000,
                    "Straight connected pipes lost or failed to move liquid");
            // Removing the valve cuts the row, and the 250 added afterwards must stay in the drum
            // while the tank keeps its 1,000.
            air(h, valve);
            drum.fluidBuffer.fill(new FluidStack(Fluids.f_76193_, 250), IFluidHandler.FluidAction.EXECUTE);
            h.m_177306_(10L, () -> {
            check(h, a, Direction.WEST); check(h, b, Direction.EAST);
            h.m_246336_(drum.fluidBuffer.getFluidAmount()==250 && tank.fluidBuffer.getFluidAmount()==1_000, "Liquid crossed a removed pipe");
            place(h, valve, "pressure_valve");
            h.m_177306_(10L, () -> {
                check(h, a, Direction.WEST, Direction.EAST); check(h, b, Direction.WEST, Direction.EAST);
                // Once the valve is replaced, the tank must reach 1,250, the earlier 1,000 plus
                // the stranded 250.
                h.m_246336_(drum.fluidBuffer.isEmpty() && pump.fluidBuffer.isEmpty() && tank.fluidBuffer.getFluidAmount()==1_250, "Replacing a pipe did not restore conserved liquid delivery");
                h.m_177412_();
            });
            });
            });
        });
    }

    /**
     * Sums stack sizes across every slot that holds Items.f_42416_. An empty chest gives 0, and
     * other items are ignored.
     */
    private static int iron(ChestBlockEntity chest) {
        int count = 0;
        for (int slot = 0; slot < chest.m_6643_(); slot++)
            if (chest.m_8020_(slot).m_150930_(Items.f_42416_)) count += chest.m_8020_(slot).m_41613_();
        return count;
    }

    @GameTest(m_177046_ = "test_empty", m_177042_ = 80)
    public static void twoNeighbourItemCornersDeliverAndReconnectWithoutLoss(GameTestHelper h) {
        // Source chest, EAST-facing extractor and pipe a form a row, and corner and the sink chest
        // sit one step along z from there, so the route bends once at corner.
        BlockPos sourcePosition = pos(h,1,2,3), a = pos(h,3,2,3), corner = pos(h,3,2,4), sinkPosition = pos(h,4,2,4);
        h.m_177100_().m_46597_(sourcePosition, Blocks.f_50087_.m_49966_());
        ChestBlockEntity source = (ChestBlockEntity) h.m_177100_().m_7702_(sourcePosition);
        LogisticsEntity extractor = device(h, pos(h,2,2,3), "item_extractor", Direction.EAST);
        place(h, a, "item_pipe"); place(h, corner, "item_pipe");
        h.m_177100_().m_46597_(sinkPosition, Blocks.f_50087_.m_49966_());
        ChestBlockEntity sink = (ChestBlockEntity) h.m_177100_().m_7702_(sinkPosition);
        // Slot 0 gets 16 items, and the first stage expects all 16 in the sink with none left
        // behind.
        source.m_6836_(0, new ItemStack(Items.f_42416_, 16));
        h.m_177306_(20L, () -> {
            check(h, a, Direction.WEST, Direction.SOUTH); check(h, corner, Direction.NORTH, Direction.EAST);
            h.m_246336_(iron(source)==0 && iron(sink)==16, "Two-neighbour elbow failed real item delivery");
            // Removing corner leaves a with only its WEST arm. The 8 new items must then stay in
            // the source while the sink keeps 16.
            air(h, corner); source.m_6836_(0, new ItemStack(Items.f_42416_, 8));
            h.m_177306_(10L, () -> {
                check(h, a, Direction.WEST); h.m_246336_(iron(source)==8 && iron(sink)==16, "Items crossed disconnected route");
                place(h, corner, "item_pipe");
                h.m_177306_(10L, () -> {
                    check(h, a, Direction.WEST, Direction.SOUTH); check(h, corner, Direction.NORTH, Direction.EAST);
                    // Counts every stack in the extractor's buffer whatever the item, so items
                    // held back in transit also fail the check.
                    int buffered = 0; for (int slot=0; slot<extractor.itemBuffer.getSlots(); slot++) buffered += extractor.itemBuffer.getStackInSlot(slot).m_41613_();
                    // 24 is the earlier 16 plus the 8 delivered after reconnection, with nothing
                    // left in the source or the extractor.
                    h.m_246336_(iron(source)==0 && iron(sink)==24 && buffered==0, "Reconnected pipe lost or duplicated items");
                    h.m_177412_();
                });
            });
        });
    }

    @GameTest(m_177046_ = "test_empty", m_177042_ = 30)
    public static void energyAndSignalCablesKeepDistinctCapabilitiesShapesAndTransforms(GameTestHelper h) {
        BlockPos energy = pos(h,3,2,3), signal = pos(h,3,5,3);
        place(h, energy, "energy_cable"); place(h, signal, "signal_cable");
        place(h, energy.m_122012_(), "crusher"); place(h, energy.m_122024_(), "coal_generator"); place(h, energy.m_7494_(), "energy_cable"); place(h, energy.m_122029_(), "item_pipe"); place(h, energy.m_7495_(), "primitive_kiln"); h.m_177100_().m_46597_(energy.m_122019_(), Blocks.f_50069_.m_49966_());
        place(h, signal.m_122012_(), "control_console"); place(h, signal.m_122019_(), "reactor_controller"); place(h, signal.m_122029_(), "energy_cable"); place(h, signal.m_122024_(), "fluid_pipe");
        h.m_177306_(2L, () -> {
            // The energy cable expects only NORTH, WEST and UP and the signal cable only NORTH and
            // SOUTH, so the other neighbours around each cable must not attach.
            check(h, energy, Direction.NORTH, Direction.WEST, Direction.UP); check(h, signal, Direction.NORTH, Direction.SOUTH);
            // Each cable state is checked under every Rotation and every Mirror value, requiring
            // each CableBlock.CONNECTIONS property to move to the transformed direction.
            for (BlockPos p : List.of(energy, signal)) {
                BlockState state = h.m_177100_().m_8055_(p);
                for (Rotation rotation : Rotation.values()) for (Direction d : Direction.values())
                    h.m_246336_(state.m_60717_(rotation).m_61143_(CableBlock.CONNECTIONS.get(rotation.m_55954_(d)))
                            == state.m_61143_(CableBlock.CONNECTIONS.get(d)), "Cable transform lost attachment");
                for (Mirror mirror : Mirror.values()) for (Direction d : Direction.values())
                    h.m_246336_(state.m_60715_(mirror).m_61143_(CableBlock.CONNECTIONS.get(mirror.m_54848_(d)))
                            == state.m_61143_(CableBlock.CONNECTIONS.get(d)), "Cable mirror lost attachment");
            }
            // Removing these three neighbours leaves the energy cable with only UP and the signal
            // cable with only SOUTH, so each removed block was the source of one of the dropped
            // arms.
            air(h, energy.m_122012_()); air(h, energy.m_122024_()); air(h, signal.m_122012_());
            h.m_177306_(2L, () -> { check(h, energy, Direction.UP); check(h, signal, Direction.SOUTH); h.m_177412_(); });
        });
    }

    @GameTest(m_177046_ = "test_empty", m_177042_ = 45)
    public static void loadedLegacyPipeStatesRecoverWithoutNeighbourChanges(GameTestHelper h) {
        BlockPos center = pos(h,3,3,3); place(h, center, "item_pipe");
        // The two Blocks.f_50087_ neighbours give the pipe a WEST and an EAST arm in the first
        // check.
        h.m_177100_().m_46597_(center.m_122024_(), Blocks.f_50087_.m_49966_());
        h.m_177100_().m_46597_(center.m_122029_(), Blocks.f_50087_.m_49966_());
        h.m_177306_(4L, () -> {
            check(h, center, Direction.WEST, Direction.EAST);
            // Writes the pipe's default state straight over the connected one, with flag value 18.
            h.m_177100_().m_7731_(center, Axiom.BLOCK_MAP.get("item_pipe").get().m_49966_(), 18); // simulates an old save
            // The injected state must read back with an empty connection mask, so the later check
            // proves the pipe rebuilt its arms on its own.
            h.m_246336_(ConduitConnections.mask(h.m_177100_().m_8055_(center)) == 0, "Legacy fixture unexpectedly recomputed during injection");
            // No neighbour changes before this check, so WEST and EAST must return only through
            // the pipe's own recompute.
            h.m_177306_(22L, () -> { check(h, center, Direction.WEST, Direction.EAST); h.m_177412_(); });
        });
    }
}
