/*
 * Three game tests check how conduits and machine sockets meet in collision geometry. The thermal
 * duct test walks all 64 neighbour masks, checking ConduitConnections.mask, arm collision, and
 * rotate/mirror consistency. It then covers a heat-exchanger endpoint and a duct state written
 * with flags 18, which ThermalDuctBlock.refreshLoadedChunk must repair. The FE test surrounds a
 * generator with six cable-and-crusher arms and checks links, delivery and conservation of 60000
 * FE. The socket test turns four machines through the horizontal facings, and checks that three
 * fuel-only machines expose a dead FE capability and leave a cable unattached.
 */
package dev.axiom.industrial.testing;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.CableBlock;
import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.ThermalDuctBlock;
import dev.axiom.industrial.logistics.ConduitConnections;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Checks connector geometry: thermal duct masks and shapes, FE socket boundaries, rotations and disabled ports. */
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class ConnectionGeometryGameTests {
    @GameTest(m_177046_ = "test_empty")
    public static void thermalDuctNeighboursControlAll64RealShapesAndTransforms(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos pos = h.m_177449_(new BlockPos(7, 5, 7));
        var duct = Axiom.BLOCK_MAP.get("thermal_duct").get();
        level.m_46597_(pos, duct.m_49966_());
        // Bit d of mask, with d = Direction.ordinal(), puts a duct on that side and a filler block
        // otherwise; mask 5 sets bits 0 and 2, putting ducts on the ordinal-0 and ordinal-2 sides.
        for (int mask = 0; mask < 64; mask++) {
            for (Direction direction : Direction.values()) {
                level.m_46597_(pos.m_121945_(direction), (mask & 1 << direction.ordinal()) != 0
                        ? duct.m_49966_() : Blocks.f_50069_.m_49966_());
            }
            // The centre state is re-read after each round of neighbour placements, relying on the
            // duct having updated its connection properties from them.
            BlockState state = level.m_8055_(pos);
            h.m_246336_(ConduitConnections.mask(state) == mask, "Thermal branch points at stone or misses a duct, mask=" + mask);
            VoxelShape shape = state.m_60812_(level, pos);
            for (Direction direction : Direction.values()) {
                // The probe centre lies 0.49 from the block centre toward the face, 0.01 inside
                // it; for NORTH (step z = -1) that is (0.5, 0.5, 0.01).
                double x = 0.5 + direction.m_122429_() * .49, y = .5 + direction.m_122430_() * .49, z = .5 + direction.m_122431_() * .49;
                boolean hit = Shapes.m_83157_(shape,
                        Shapes.m_83064_(new AABB(
                                x - .005, y - .005, z - .005, x + .005, y + .005, z + .005)),
                        BooleanOp.f_82689_);
                // A hit is expected exactly when that side's mask bit is set, so stub arms and
                // missing arms both fail.
                h.m_246336_(hit == ((mask & 1 << direction.ordinal()) != 0), "Thermal collision retains/misses arm " + direction);
                BlockState rotated = state.m_60717_(Rotation.CLOCKWISE_90);
                BlockState mirrored = state.m_60715_(Mirror.LEFT_RIGHT);
                // The property for the rotated direction after CLOCKWISE_90 must equal the
                // original property for direction; the mirror check below applies the same rule
                // with LEFT_RIGHT.
                h.m_246336_(rotated.m_61143_(ConduitConnections.PROPERTIES.get(
                                Rotation.CLOCKWISE_90.m_55954_(direction))) ==
                        state.m_61143_(ConduitConnections.PROPERTIES.get(direction)), "Thermal rotation lost a branch");
                h.m_246336_(mirrored.m_61143_(ConduitConnections.PROPERTIES.get(
                                Mirror.LEFT_RIGHT.m_54848_(direction))) ==
                        state.m_61143_(ConduitConnections.PROPERTIES.get(direction)), "Thermal mirror lost a branch");
            }
        }
        // Clears all six neighbours so that only the next placement decides the mask.
        for (Direction direction : Direction.values()) level.m_7471_(pos.m_121945_(direction), false);
        level.m_46597_(pos.m_122012_(), Axiom.BLOCK_MAP.get("reactor_heat_exchanger").get().m_49966_());
        // Expected mask is 1 << NORTH.ordinal() = 1 << 2 = 4.
        h.m_246336_(ConduitConnections.mask(level.m_8055_(pos)) == 1 << Direction.NORTH.ordinal(),
                "Heat exchanger endpoint was not attached");
        level.m_7471_(pos.m_122012_(), false);
        h.m_246336_(ConduitConnections.mask(level.m_8055_(pos)) == 0, "Removed endpoint left a thermal nipple");
        level.m_46597_(pos.m_122012_(), duct.m_49966_());
        // Rewrites the default duct state with flags 18 while a duct sits on the north side. The
        // next check confirms the mask stayed 0, which is the state the refresh must repair.
        level.m_7731_(pos, duct.m_49966_(), 18);
        h.m_246336_(ConduitConnections.mask(level.m_8055_(pos)) == 0, "Migration fixture did not simulate legacy state");
        ThermalDuctBlock.refreshLoadedChunk(level, level.m_46745_(pos));
        // The repaired north bit is checked only inside this deferred callback, not straight after
        // the refresh call.
        h.m_177306_(3L, () -> {
            h.m_246336_(ConduitConnections.mask(level.m_8055_(pos)) == 1 << Direction.NORTH.ordinal(),
                    "Loading an old heat pipe did not repair neighbour attachments");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "test_empty", m_177042_ = 80)
    public static void feSocketsPhysicallyMeetCablesOnAllSixSidesWhileEnergyIsConserved(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos source = h.m_177449_(new BlockPos(7, 5, 7));
        level.m_46597_(source, Axiom.BLOCK_MAP.get("coal_generator").get().m_49966_());
        MachineEntity generator = (MachineEntity) level.m_7702_(source);
        // 60000 is the total the final sum must reproduce.
        generator.energy = 60000;
        for (Direction direction : Direction.values()) {
            // Each crusher sits two blocks out, so it touches only the cable on its own arm.
            level.m_46597_(source.m_5484_(direction, 2), Axiom.BLOCK_MAP.get("crusher").get().m_49966_());
            level.m_46597_(source.m_121945_(direction), Axiom.BLOCK_MAP.get("energy_cable").get().m_49966_());
        }
        h.m_177306_(30L, () -> {
            int total = generator.energy;
            for (Direction direction : Direction.values()) {
                BlockState cable = level.m_8055_(source.m_121945_(direction));
                // The cable must connect on both direction and its opposite, linking the generator
                // to that arm's crusher.
                h.m_246336_(cable.m_61143_(CableBlock.CONNECTIONS.get(direction))
                        && cable.m_61143_(CableBlock.CONNECTIONS.get(direction.m_122424_())),
                        "Real FE link did not form on " + direction);
                MachineEntity crusher = (MachineEntity) level.m_7702_(source.m_5484_(direction, 2));
                h.m_246336_(crusher.energy > 0, "No real FE delivered on " + direction);
                total += crusher.energy;
                // Probes the generator face toward the cable and the crusher face back toward the
                // generator.
                boundary(h, source, direction);
                boundary(h, source.m_5484_(direction, 2), direction.m_122424_());
            }
            // The total is the generator's remaining FE plus every crusher's FE.
            h.m_246336_(total == 60000, "Connector change created or lost FE");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "test_empty")
    public static void socketsRotateWithModelsAndDisabledFuelPortsRemainDisconnected(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos pos = h.m_177449_(new BlockPos(7, 5, 7));
        // Each machine is probed on all six faces under each horizontal FACING, so a socket shape
        // that does not turn with the model leaves a gap somewhere.
        for (String id : new String[]{"coal_generator", "plate_press", "reactor_controller", "mission_control"}) {
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                level.m_46597_(pos, Axiom.BLOCK_MAP.get(id).get().m_49966_()
                        .m_61124_(MachineBlock.FACING, facing));
                for (Direction direction : Direction.values()) boundary(h, pos, direction);
            }
        }
        for (String id : new String[]{"primitive_kiln", "coke_oven", "blast_furnace"}) {
            level.m_46597_(pos, Axiom.BLOCK_MAP.get(id).get().m_49966_());
            BlockEntity entity = level.m_7702_(pos);
            // The capability is queried on NORTH, and orElseThrow fails with AssertionError when
            // none is present.
            IEnergyStorage cap = entity.getCapability(ForgeCapabilities.ENERGY, Direction.NORTH).orElseThrow(
                    () -> new AssertionError("Missing FE query"));
            h.m_246336_(!cap.canReceive() && !cap.canExtract(), "Fuel-only fixture no longer describes a disabled FE port");
            level.m_46597_(pos.m_122012_(), Axiom.BLOCK_MAP.get("energy_cable").get().m_49966_());
            // The cable's SOUTH connection faces the machine and must stay off.
            h.m_246336_(!level.m_8055_(pos.m_122012_()).m_61143_(CableBlock.CONNECTIONS.get(Direction.SOUTH)),
                    "Cable visually attached to a disabled fuel-only port");
            // Removing the cable before the next machine keeps each iteration independent.
            level.m_7471_(pos.m_122012_(), false);
        }
        h.m_177412_();
    }

    /**
     * The probe lies 0.499 from centre toward the face, inside a 0.002 cube; for UP it spans y
     * 0.998 to 1.0. The shape must reach into that band under BooleanOp.f_82689_, so a face inset
     * by 0.002 or more fails.
     */
    private static void boundary(GameTestHelper h, BlockPos pos, Direction direction) {
        BlockState state = h.m_177100_().m_8055_(pos);
        double x = .5 + direction.m_122429_() * .499, y = .5 + direction.m_122430_() * .499, z = .5 + direction.m_122431_() * .499;
        h.m_246336_(Shapes.m_83157_(state.m_60812_(h.m_177100_(), pos),
                Shapes.m_83064_(new AABB(
                        x - .001, y - .001, z - .001, x + .001, y + .001, z + .001)),
                BooleanOp.f_82689_), "Cable has a visible/collision gap at " + state.m_60734_() + " " + direction);
    }

    private ConnectionGeometryGameTests() {}
}
