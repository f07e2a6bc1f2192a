/*
 * GameTests that check the collision and selection shapes of several decor and logistics blocks
 * against fixed points of their north-facing models. Each test probes a block state for each of
 * its facings. The helper `turn` rotates every model point to the facing under test. The helper
 * `filled` reports whether the collision shape covers a tiny probe around that point. Each failure
 * is raised with a message that names the part of the model that went missing.
 */
package dev.axiom.industrial.testing;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.CommerceDecorBlock;
import dev.axiom.industrial.logistics.LogisticsBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class StructuralModelGameTests {
    /**
     * Builds a probe cube 0.01 pixels wide, centred on (x, y, z) in pixel units, and joins it with
     * the shape. A point that lies exactly on a face counts when the shape touches that face,
     * because half of the probe lies inside.
     */
    private static boolean filled(final VoxelShape shape, final double x, final double y, final double z) {
        return Shapes.m_83157_(shape, Block.m_49796_(
                x - .005, y - .005, z - .005, x + .005, y + .005, z + .005), BooleanOp.f_82689_);
    }

    /**
     * Looks up the registry entry by id and takes its default state. It fails with an exception,
     * not an assertion, if the id is absent from `BLOCK_MAP`.
     */
    private static BlockState state(final String id) {
        return Axiom.BLOCK_MAP.get(id).get().m_49966_();
    }

    // Rotates a north-facing model point (in pixels) to the given facing.
    private static double[] turn(final double x, final double y, final double z, final Direction facing) {
        // For example, leg point (2, 1, 14) facing EAST gives (16-14, 1, 2) = (2, 1, 2). For UP,
        // the north port (8, 8, 0) lands at (8, 16, 8), and for DOWN it lands at (8, 0, 8), so the
        // axial z points become the top and bottom faces.
        return switch (facing) {
            case NORTH -> new double[]{x, y, z};
            case EAST -> new double[]{16 - z, y, x};
            case SOUTH -> new double[]{16 - x, y, 16 - z};
            case WEST -> new double[]{z, y, 16 - x};
            case UP -> new double[]{x, 16 - z, y};
            case DOWN -> new double[]{x, z, 16 - y};
        };
    }

    @GameTest(m_177046_ = "test_empty")
    public static void sinkAndBenchHaveFourSupportsOpenInteriorsAndWindowsHideOnlyTheirSharedFaces(
            GameTestHelper helper) {
        // The test uses a single absolute position and never places any block there. It only reads
        // shapes from states, so nothing in the world affects the results.
        final BlockPos pos = helper.m_177449_(new BlockPos(4, 3, 4));
        for (final Direction facing : Direction.Plane.HORIZONTAL) {
            final BlockState sink = state("stainless_sink").m_61124_(CommerceDecorBlock.FACING, facing);
            final VoxelShape sinkShape = sink.m_60812_(helper.m_177100_(), pos);
            // The legs sit near the corners at 2 and 14 pixels, one pixel above the floor. All
            // four combinations must be solid for every horizontal facing.
            for (final int x : new int[]{2, 14}) for (final int z : new int[]{2, 14}) {
                final double[] leg = turn(x, 1.0, z, facing);
                helper.m_246336_(filled(sinkShape, leg[0], leg[1], leg[2]),
                        "Sink is missing one of its four physical legs: " + facing);
            }
            // A point at pixel height 6.5 must be solid for the bowl floor, while 9.0 above the
            // same centre must be empty. A full cube would pass the first check and fail the
            // second.
            final double[] bowl = turn(8.0, 6.5, 8.0, facing);
            helper.m_246336_(filled(sinkShape, bowl[0], bowl[1], bowl[2]), "Sink bowl has no physical bottom");
            final double[] empty = turn(8.0, 9.0, 8.0, facing);
            helper.m_246336_(!filled(sinkShape, empty[0], empty[1], empty[2]),
                    "Sink bowl was replaced with an invisible solid cube");

            final VoxelShape bench = state("station_bench").m_61124_(CommerceDecorBlock.FACING, facing)
                    .m_60812_(helper.m_177100_(), pos);
            // The bench legs are inset unevenly, at x = 3 or 13 and z = 4 or 12. Because the model
            // is not square, a wrong rotation can move a leg off these points.
            for (final int x : new int[]{3, 13}) for (final int z : new int[]{4, 12}) {
                final double[] leg = turn(x, 1.0, z, facing);
                helper.m_246336_(filled(bench, leg[0], leg[1], leg[2]), "Bench leg no longer reaches the ground");
            }
            final double[] seat = turn(8.0, 8.0, 6.0, facing);
            helper.m_246336_(filled(bench, seat[0], seat[1], seat[2]), "Bench has a gap in the visible seat");

            final BlockState window = state("factory_window").m_61124_(CommerceDecorBlock.FACING, facing);
            // For every side, a window must hide its face against another factory window and keep
            // it against air. The neighbouring window is passed in its default state, so this
            // facing is compared with the default one.
            for (final Direction side : Direction.values()) {
                helper.m_246336_(window.m_60734_().m_6104_(window, state("factory_window"), side),
                        "Adjacent factory windows retain their competing shared face");
                helper.m_246336_(!window.m_60734_().m_6104_(window, Blocks.f_50016_.m_49966_(), side),
                        "Exterior factory window face was incorrectly hidden");
            }
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void sixFacingPumpsAndDrumsKeepRealSocketsWithoutInvisibleCubeCorners(
            GameTestHelper helper) {
        final BlockPos pos = helper.m_177449_(new BlockPos(8, 3, 8));
        // Pumps, drums and tanks are checked in all six facings, because their facing can also
        // point up or down.
        for (final String id : new String[]{"fluid_pump", "industrial_drum", "fluid_tank"}) {
            for (final Direction facing : Direction.values()) {
                final BlockState block = state(id).m_61124_(LogisticsBlock.FACING, facing);
                final VoxelShape collision = block.m_60812_(helper.m_177100_(), pos);
                final VoxelShape outline = block.m_60808_(helper.m_177100_(), pos);
                // Requires the collision and selection shapes to be identical, as the message
                // states.
                helper.m_246336_(!Shapes.m_83157_(collision, outline, BooleanOp.f_82687_),
                        "Selection and collision disagree: " + id + " " + facing);
                // The quarter-pixel point next to the model's origin corner must stay empty, which
                // rules out a full-cube collision.
                final double[] corner = turn(0.25, 0.25, 0.25, facing);
                helper.m_246336_(!filled(collision, corner[0], corner[1], corner[2]),
                        "A full-cube collision blocks the visible empty corner: " + id + " " + facing);
                // Both ends of the model's z axis at the centre, at z = 0 and z = 16, must be
                // solid so the fitting meets adjoining pipes.
                for (final double z : new double[]{0.0, 16.0}) {
                    final double[] port = turn(8.0, 8.0, z, facing);
                    helper.m_246336_(filled(collision, port[0], port[1], port[2]),
                            "Axial fitting misses its adjoining pipe boundary: " + id + " " + facing);
                }
                // Pumps are exempt. Storage blocks need a socket at the centre of every face: each
                // side's unit offset times 8 is added to the centre 8, so EAST gives (16, 8, 8)
                // before rotation.
                if (!id.equals("fluid_pump")) for (final Direction side : Direction.values()) {
                    final double[] port = turn(8 + 8 * side.m_122429_(), 8 + 8 * side.m_122430_(),
                            8 + 8 * side.m_122431_(), facing);
                    helper.m_246336_(filled(collision, port[0], port[1], port[2]),
                            "Fluid-storage capability has no matching physical socket: " + id + " " + side);
                }
            }
        }
        helper.m_177412_();
    }

    private StructuralModelGameTests() {}
}
