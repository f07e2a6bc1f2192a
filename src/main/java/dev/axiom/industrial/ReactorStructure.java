/*
 * Static helpers over the layout registered as reactor_controller in PlantLayouts: its cell count,
 * placing layout coordinates around a controller, looking up the id at a layout cell, and a full
 * inspection repackaged as an Inspection record.
 */
package dev.axiom.industrial;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/** Facade over the data-defined reactor multiblock. */
public final class ReactorStructure {
    /**
     * Read once at class initialization, so the layout must be available by then.
     */
    public static final int BLOCKS = PlantLayouts.get("reactor_controller").count();

    private ReactorStructure() {}

    public record Inspection(boolean loaded, int errors, int matched, List<BlockPos> ports, String diagnostic) {
        /**
         * matched and ports do not affect validity.
         */
        public boolean valid() { return loaded && errors == 0; }
    }

    public static BlockPos at(BlockPos origin, Direction facing, int x, int y, int z) {
        Direction inward = facing.m_122424_();
        return origin.m_5484_(inward.m_122427_(), x).m_6630_(y).m_5484_(inward, z);
    }

    public static String interior(int x, int y, int z) {
        String id = PlantLayouts.get("reactor_controller").at(x, y, z);
        // A cell outside the layout reads as air, so shell reports false for it.
        return id == null ? "air" : id;
    }
    public static boolean shell(int x, int y, int z) { return !interior(x, y, z).equals("air"); }

    public static Inspection inspect(Level level, BlockPos origin, Direction facing) {
        PlantLayouts.Report report = PlantLayouts.inspect(level, origin, facing, "reactor_controller");
        return new Inspection(report.loaded(), report.errors(), report.matched(), report.ports(), report.diagnostic());
    }
}
