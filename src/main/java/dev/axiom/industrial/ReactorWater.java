package dev.axiom.industrial;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Reactor coolant route geometry and water demand. */
public final class ReactorWater {
    public static final int START_RESERVE = 1000;
    public static final int CAPACITY = 100_000;
    public static final int REFERENCE_PIPES = 3;
    private ReactorWater() {}

    /** A physical route seen from the controller: intake, pipes, pump and far water. */
    public record Route(BlockPos intake, Direction outward) {
        /**
         * The first pipe is the block right next to the intake, the same block as pipe(1).
         */
        public BlockPos pipe() { return intake.m_121945_(outward); }
        /** Reference pipes are numbered 1 to 3 outward from the intake. */
        public BlockPos pipe(int number) {
            if (number < 1 || number > REFERENCE_PIPES) throw new IllegalArgumentException("Reference pipe index");
            return intake.m_5484_(outward, number);
        }
        public String pipeRange() {
            return CoolingNetwork.coordinates(pipe()) + " → " + CoolingNetwork.coordinates(pipe(REFERENCE_PIPES));
        }
        /**
         * The pump is one block past the last reference pipe, and the source is one block past the
         * pump: offsets 4 and 5 with three pipes.
         */
        public BlockPos pump() { return intake.m_5484_(outward, REFERENCE_PIPES + 1); }
        public BlockPos source() { return intake.m_5484_(outward, REFERENCE_PIPES + 2); }
    }

    public static Route route(BlockPos controller, Direction facing) {
        // Uses the first coolant manifold on the negative side axis; throws if the layout has
        // none.
        PlantLayouts.Cell intake = PlantLayouts.get("reactor_controller").cells().stream()
                .filter(cell -> cell.id().equals("coolant_manifold") && cell.x() < 0)
                .findFirst().orElseThrow();
        // Facing turned to the side axis and then reversed points toward negative x, away from the
        // intake.
        Direction outward = facing.m_122424_().m_122427_().m_122424_();
        return new Route(PlantLayouts.world(controller, facing, intake), outward);
    }

    /** Water demand from the reactor flow clamped to 0..100: a quarter rounded up, at least 1. */
    public static int operatingDemand(MachineEntity machine) {
        return Math.max(1, (Math.max(0, Math.min(100, machine.reactor.flow)) + 3) / 4);
    }
}
