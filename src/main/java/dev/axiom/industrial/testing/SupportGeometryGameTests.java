/*
 * GameTests that check how support and process geometry fit together. The first test checks that
 * deck blocks run the full cell height, have solid bearing points, hold an entity on their top,
 * and meet the frame in the cell above. The second test walks every plant layout and compares the
 * process windows reported by `StructureProcessGeometry` with the layout's glass cells. It
 * requires faces to be exposed only on the outside and neighbouring volumes to meet without gaps.
 * It also pins the window counts of two fixture plants.
 */
package dev.axiom.industrial.testing;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.effects.StructureProcessGeometry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class SupportGeometryGameTests {
    @GameTest(m_177046_ = "test_empty")
    public static void deckContactsEquipmentAndLowerColumnsAndSupportsStandingEntities(
            GameTestHelper helper) {
        for (final String id : new String[]{"service_grating", "steel_catwalk"}) {
            // The two deck ids are placed at x = 5 and x = 10, so neither the placed blocks nor
            // the frame probes in the cell above overlap.
            final int x = id.equals("service_grating") ? 5 : 10;
            final BlockPos pos = helper.m_177449_(new BlockPos(x, 5, 5));
            final BlockState state = Axiom.BLOCK_MAP.get(id).get().m_49966_();
            helper.m_177100_().m_46597_(pos, state);
            final VoxelShape shape = state.m_60812_(helper.m_177100_(), pos);
            // The collision shape must run from exactly 0.0 to 1.0 in Y, in block units.
            helper.m_246336_(shape.m_83288_(Direction.Axis.Y) == 0.0
                            && shape.m_83297_(Direction.Axis.Y) == 1.0,
                    "Deck cannot bridge lower supports and equipment above: " + id);
            // Probes the bottom centre, the top centre, and two opposite corners at mid-height,
            // 0.03 in from the edges. The probe cubes are 0.002 blocks wide.
            for (final double[] point : new double[][]{{.5, .001, .5}, {.5, .999, .5},
                    {.03, .5, .03}, {.97, .5, .97}}) {
                final VoxelShape sample = Shapes.m_83064_(new AABB(
                        point[0] - .001, point[1] - .001, point[2] - .001,
                        point[0] + .001, point[1] + .001, point[2] + .001));
                helper.m_246336_(Shapes.m_83157_(shape, sample, BooleanOp.f_82689_),
                        "Missing physical bearing in " + id + " at " + Arrays.toString(point));
            }
            // The stand starts two blocks above the deck's base and is moved 2 blocks down. If the
            // deck's top is at 1.0, it stops exactly at pos.y + 1, not at pos.y.
            final ArmorStand body = new ArmorStand(helper.m_177100_(),
                    pos.m_123341_() + .5, pos.m_123342_() + 2, pos.m_123343_() + .5);
            body.m_6478_(MoverType.SELF, new Vec3(0, -2, 0));
            helper.m_246336_(Math.abs(body.m_20186_() - (pos.m_123342_() + 1)) < 1.0e-6,
                    "Entity stands below the visible upper deck: " + id);
            final VoxelShape frame = Axiom.BLOCK_MAP.get("structural_frame").get().m_49966_()
                    .m_60812_(helper.m_177100_(), pos.m_7494_());
            helper.m_246336_(shape.m_83297_(Direction.Axis.Y) == 1.0 + frame.m_83288_(Direction.Axis.Y),
                    "Deck leaves a gap under the frame in the next cell");
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void processWindowsCoverEveryRealCellAndRemoveOnlySharedFluidFaces(
            GameTestHelper helper) {
        // Counts windows across all plants, for the coverage check after the loop.
        int total = 0;
        final Set<String> ids = Set.of("sterile_glass", "aquarium_glass",
                "reinforced_window");
        for (final PlantLayouts.Plant plant : PlantLayouts.ALL.values()) {
            // Only cells whose id is one of the three glass ids are expected to have a process
            // window.
            final List<PlantLayouts.Cell> expected = plant.cells().stream()
                    .filter(c -> ids.contains(c.id())).toList();
            final List<StructureProcessGeometry.Window> windows =
                    StructureProcessGeometry.windows(plant.id());
            helper.m_246336_(windows.size() == expected.size(),
                    "Process windows were sampled in " + plant.id());
            // Windows are keyed by cell position. Two windows on the same cell collapse into one
            // entry, which the size check below detects.
            final HashMap<BlockPos, StructureProcessGeometry.Window> byPos = new HashMap<>();
            for (final StructureProcessGeometry.Window w : windows) {
                byPos.put(new BlockPos(w.cell().x(), w.cell().y(), w.cell().z()), w);
            }
            helper.m_246336_(byPos.size() == expected.size(), "Window cells were duplicated");
            for (final Map.Entry<BlockPos, StructureProcessGeometry.Window> e : byPos.entrySet()) {
                for (final Direction side : Direction.values()) {
                    final StructureProcessGeometry.Window neighbor = byPos.get(e.getKey().m_121945_(side));
                    final StructureProcessGeometry.Window window = e.getValue();
                    // A face must be exposed exactly when no window sits in the neighbouring cell
                    // on that side.
                    helper.m_246336_(window.exposed(side) == (neighbor == null),
                            "Missing exterior face or duplicate internal fluid face");
                    if (neighbor != null) {
                        // Takes this window's maximum bound and the neighbour's minimum bound on
                        // the shared axis. For a neighbour on the positive side, these must
                        // coincide, for example both at 1.0.
                        final double hi = switch (side.m_122434_()) {
                            case X -> window.bounds().f_82291_;
                            case Y -> window.bounds().f_82292_;
                            case Z -> window.bounds().f_82293_;
                        };
                        final double lo = switch (side.m_122434_()) {
                            case X -> neighbor.bounds().f_82288_;
                            case Y -> neighbor.bounds().f_82289_;
                            case Z -> neighbor.bounds().f_82290_;
                        };
                        // Only positive sides are compared. The same pair is checked from the
                        // other window when its entry is visited, and on negative sides the
                        // max/min pairing would measure the wrong faces.
                        if (side.m_122421_() == Direction.AxisDirection.POSITIVE) helper.m_246336_(
                                Math.abs(hi - lo) < 1.0e-6,
                                "Gap between adjacent process volumes in " + plant.id());
                    }
                }
            }
            total += windows.size();
        }
        // Fixed counts for two plants catch changes to those layouts or to how windows are
        // produced.
        helper.m_246336_(StructureProcessGeometry.windows("biology_lab").size() == 6,
                "The six-window biology fixture changed");
        helper.m_246336_(StructureProcessGeometry.windows("bioreactor").size() == 28,
                "The four-column bioreactor fixture changed");
        // Requiring more than 1000 windows shows that the full `PlantLayouts.ALL` catalogue was
        // walked.
        helper.m_246336_(total > 1000, "Global window coverage test did not exercise the real catalogue");
        helper.m_177412_();
    }

    private SupportGeometryGameTests() {}
}
