/*
 * Geometry checks for every block catalogued as "machine" or "console", plus five specific
 * machines placed in the world. The first test rotates each default state four ways and requires a
 * grounded, in-cube, partial collision shape with unchanged volume and the expected facing. The
 * second test places each of the five machines in every rotation and checks its collision shape. A
 * downward ray must hit the foot, listed rays given in model units must stay clear after world
 * maps them into the rotated block, and mirroring must keep the facing consistent.
 */
package dev.axiom.industrial.testing;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.Content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Collision and rotation checks for the machine and console controller blocks. */
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class BlockModelGeometryGameTests {
    @GameTest(m_177046_ = "test_empty", m_177042_ = 200)
    public static void everyControllerHasGroundedBoundedCollisionInFourNativeFacings(GameTestHelper h) {
        int controllers = 0;
        BlockPos p = h.m_177449_(new BlockPos(5, 3, 5));
        for (Content.BlockDef definition : Content.BLOCKS) {
            if (!definition.kind().equals("machine") && !definition.kind().equals("console")) continue;
            BlockState original = Axiom.BLOCK_MAP.get(definition.id()).get().m_49966_();
            // -1 marks "no volume yet", because every accepted volume is checked to be above 0.
            double firstVolume = -1;
            for (Rotation rotation : Rotation.values()) {
                BlockState state = original.m_60717_(rotation);
                VoxelShape shape = state.m_60812_(h.m_177100_(), p);
                h.m_246336_(!shape.m_83281_(), "Controller has no collision: " + definition.id());
                AABB bounds = shape.m_83215_();
                // The tolerances absorb floating error. The bottom must sit at y = 0 and every
                // side must stay inside the unit cube.
                h.m_246336_(Math.abs(bounds.f_82289_) < 1.0e-7
                        && bounds.f_82288_ >= -1.0e-7 && bounds.f_82290_ >= -1.0e-7
                        && bounds.f_82291_ <= 1.0000001 && bounds.f_82292_ <= 1.0000001 && bounds.f_82293_ <= 1.0000001,
                        "Controller floats or extends into another block: " + definition.id()
                                + " " + rotation + " " + bounds);
                // Rotating the default state must turn its facing exactly as it would turn NORTH,
                // so each default state is expected to face north.
                h.m_246336_(state.m_61143_(BlockStateProperties.f_61374_)
                                == rotation.m_55954_(Direction.NORTH),
                        "Native block rotation was ignored: " + definition.id());
                double volume = shape.m_83299_().stream().mapToDouble(b -> b.m_82362_() * b.m_82376_() * b.m_82385_()).sum();
                h.m_246336_(volume > 0 && volume < 0.999, "Controller became a full collision cube: " + definition.id());
                // The first rotation's volume becomes the reference for the remaining three.
                if (firstVolume < 0) firstVolume = volume;
                else h.m_246336_(Math.abs(volume - firstVolume) < 1.0e-7,
                        "Rotation changed physical volume: " + definition.id());
            }
            controllers++;
        }
        // Compares the number of blocks checked with a fresh count of qualifying entries. The
        // floor of 450 catches an empty or truncated catalogue that would otherwise pass
        // trivially.
        h.m_246336_(controllers == Content.BLOCKS.stream().filter(b ->
                b.kind().equals("machine") || b.kind().equals("console")).count() && controllers > 450,
                "The actual complete controller catalogue was not exercised");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void realRotatedMachinesLeaveAccessibleToolAndSpecimenWorkspaces(GameTestHelper h) {
        String[] ids = {"hydraulic_press", "polymer_printer", "optical_microscope", "cnc_lathe", "control_console"};
        // Start and end points (x, y, z) of a ray in model units that must not hit collision.
        double[][] free = {
                {6.5, 6.5, 9.0, 9.5, 6.5, 9.0},
                {7.0, 6.9, 9.5, 9.0, 6.9, 9.5},
                {5.0, 6.8, 9.5, 8.0, 6.8, 9.5},
                {6.5, 9.1, 9.5, 10.5, 9.1, 9.5},
        };
        // There are five ids but only four rays, so control_console gets the foot and mirror
        // checks only.
        for (int index = 0; index < ids.length; index++) {
            BlockPos pos = h.m_177449_(new BlockPos(4 + index * 5, 3, 5));
            for (Rotation rotation : Rotation.values()) {
                BlockState state = Axiom.BLOCK_MAP.get(ids[index]).get().m_49966_().m_60717_(rotation);
                h.m_177100_().m_46597_(pos, state);
                BlockState actual = h.m_177100_().m_8055_(pos);
                VoxelShape collision = actual.m_60812_(h.m_177100_(), pos);
                // The support is the first collision box resting on y = 0 that is wider than 0.01
                // in both x and z. If none exists, orElseThrow fails the test.
                AABB support = collision.m_83299_().stream()
                        .filter(b -> Math.abs(b.f_82289_) < 1.0e-7 && b.m_82362_() > .01 && b.m_82385_() > .01)
                        .findFirst().orElseThrow();
                Vec3 centre = support.m_82399_().m_82520_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                // A vertical ray from 0.2 below the block base to 0.05 above it, through the
                // support's centre, must hit the collision.
                h.m_246336_(collision.m_83220_(new Vec3(centre.f_82479_, pos.m_123342_() - .2, centre.f_82481_),
                                new Vec3(centre.f_82479_, pos.m_123342_() + .05, centre.f_82481_), pos) != null,
                        "Actual model foot cannot support contact: " + ids[index] + " " + rotation);
                if (index < free.length) {
                    double[] q = free[index];
                    Vec3 a = world(pos, rotation, q[0], q[1], q[2]);
                    Vec3 b = world(pos, rotation, q[3], q[4], q[5]);
                    h.m_246336_(collision.m_83220_(a, b, pos) == null,
                            "Working space is blocked by invisible collision: " + ids[index] + " " + rotation);
                }
                BlockState mirrored = actual.m_60715_(Mirror.FRONT_BACK);
                h.m_246336_(mirrored.m_61143_(BlockStateProperties.f_61374_)
                                == Mirror.FRONT_BACK.m_54848_(actual.m_61143_(BlockStateProperties.f_61374_)),
                        "Mirror lost the actual controller facing: " + ids[index]);
            }
        }
        h.m_177412_();
    }

    /**
     * Converts model units (0–16) to world coordinates by scaling x and z by 1/16 and rotating
     * them about the block centre. For example, with CLOCKWISE_90, x = 6.5 and z = 9.0 scale to
     * 0.40625 and 0.5625 and become (0.4375, y/16, 0.40625) before the block offset is added.
     */
    private static Vec3 world(BlockPos p, Rotation rotation, double x, double y, double z) {
        x /= 16;
        z /= 16;
        Vec3 local = switch (rotation) {
            case NONE -> new Vec3(x, y / 16, z);
            case CLOCKWISE_90 -> new Vec3(1 - z, y / 16, x);
            case CLOCKWISE_180 -> new Vec3(1 - x, y / 16, 1 - z);
            case COUNTERCLOCKWISE_90 -> new Vec3(z, y / 16, 1 - x);
        };
        return local.m_82520_(p.m_123341_(), p.m_123342_(), p.m_123343_());
    }

    private BlockModelGeometryGameTests() {}
}
