/*
 * Describes coolant supply routes for a reactor layout and checks at runtime whether manifolds
 * reach a pump. referenceRoutes places a SupplyRoute at each coolant_manifold cell of the
 * reactor_controller layout, while referenceHelp builds its hint text from ReactorWater.route
 * instead. inspect keeps only the given positions that hold real manifold blocks and runs
 * findPumps from each with a bounded conduit search. It then counts the manifolds that found at
 * least one pump.
 */
package dev.axiom.industrial;

import dev.axiom.industrial.logistics.LogisticsBlock;
import dev.axiom.industrial.logistics.LogisticsEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class CoolingNetwork {
    /**
     * A straight run outward from a port: pipe(1) to pipe(4) are the four blocks next to the port,
     * the pump is five blocks out and the source six. For example, a port at x 10 stepping along
     * +x puts the pipes at 11 to 14, the pump at 15 and the source at 16.
     */
    public record SupplyRoute(BlockPos port, Direction outward, boolean secondary) {
        public BlockPos pipe(int number) {
            if (number < 1 || number > 4) throw new IllegalArgumentException("Pipe 1..4");
            return port.m_5484_(outward, number);
        }

        public BlockPos pump() {
            return port.m_5484_(outward, 5);
        }

        public BlockPos source() {
            return port.m_5484_(outward, 6);
        }
    }

    public static List<SupplyRoute> referenceRoutes(BlockPos origin, Direction facing) {
        // right is derived from facing through m_122424_ then m_122427_; cells with x greater than
        // zero point along it, and the rest along right.m_122424_().
        Direction right = facing.m_122424_().m_122427_();
        ArrayList<SupplyRoute> routes = new ArrayList<>();
        for (var cell : PlantLayouts.get("reactor_controller").cells()) {
            if (cell.id().equals("coolant_manifold")) {
                // secondary is true exactly for cells on the positive-x side of the layout.
                routes.add(new SupplyRoute(PlantLayouts.world(origin, facing, cell), cell.x() > 0 ? right : right.m_122424_(), cell.x() > 0));
            }
        }
        // The copy is unmodifiable, so callers cannot change the returned routes.
        return List.copyOf(routes);
    }

    public static String coordinates(BlockPos pos) {
        // Formats as "[x, y, z]", for example "[10, 64, -3]".
        return "[" + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_() + "]";
    }

    public static String referenceHelp(BlockPos origin, Direction facing) {
        var route = ReactorWater.route(origin, facing);
        return Texts.t("reactor.axiom.water.route", route.pipeRange(), coordinates(route.pump()), coordinates(route.source()));
    }

    public record Report(boolean connected, int circuits, String diagnostic) {}

    private record Node(BlockPos pos, int length) {}

    public static Report inspect(Level world, List<BlockPos> manifolds) {
        List<Set<BlockPos>> manifoldPumps = new ArrayList<>();
        for (BlockPos manifold : manifolds) {
            // Positions whose block is not a coolant manifold are dropped silently and do not
            // count toward circuits.
            if (world.m_8055_(manifold).m_60713_(Axiom.BLOCK_MAP.get("coolant_manifold").get())) manifoldPumps.add(findPumps(world, manifold));
        }
        // Example: three positions where one is not a manifold, one finds no pump and one finds
        // two pumps give circuits 1 and connected true; an empty list gives 0 and the
        // missing-supply text.
        int circuits = (int) manifoldPumps.stream().filter(pumps -> !pumps.isEmpty()).count();
        return new Report(
                circuits > 0,
                circuits,
                Texts.t(circuits > 0 ? "reactor.axiom.water.supply_connected" : "reactor.axiom.water.supply_missing"));
    }

    // Walks the fluid conduits from a manifold and collects the pumps that face back into the network.
    private static Set<BlockPos> findPumps(Level world, BlockPos manifold) {
        HashSet<BlockPos> found = new HashSet<>(), visited = new HashSet<>();
        ArrayDeque<Node> queue = new ArrayDeque<>();
        visited.add(manifold);
        queue.add(new Node(manifold, 0));
        int inspected = 0;
        // The counter is compared before it is incremented, so up to 129 nodes are expanded before
        // the search stops, even if conduits remain.
        while (!queue.isEmpty() && inspected++ <= 128) {
            Node here = queue.removeFirst();
            for (Direction direction : Direction.values()) {
                BlockPos next = here.pos.m_121945_(direction);
                // Unloaded positions are skipped without being marked visited, so they are tried
                // again from other nodes.
                if (!world.m_46805_(next)) continue;
                BlockState state = world.m_8055_(next);
                if (state.m_60734_() instanceof LogisticsBlock block && block.logisticsId.equals("fluid_pump")) {
                    // A pump counts only if one step along its FACING lands on the node being
                    // expanded and m_276867_ is false for its position; since found is a set, a
                    // pump reached from several nodes is kept once.
                    if (next.m_121945_(state.m_61143_(LogisticsBlock.FACING)).equals(here.pos) && !world.m_276867_(next)) {
                        found.add(next);
                    }
                } else if (visited.add(next) && LogisticsEntity.isFluidConduit(world, next, state)) {
                    queue.addLast(new Node(next, here.length + 1));
                }
            }
        }
        return found;
    }

    private CoolingNetwork() {}
}
