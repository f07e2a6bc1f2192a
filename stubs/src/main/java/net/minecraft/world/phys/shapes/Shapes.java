// Stand-in for Minecraft net.minecraft.world.phys.shapes.Shapes: members this mod calls, plain behaviour.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape m_83040_() {
        return EMPTY;
    }

    public static VoxelShape m_83144_() {
        return BLOCK;
    }

    public static VoxelShape m_83048_(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return m_83064_(new AABB(x1, y1, z1, x2, y2, z2));
    }

    public static VoxelShape m_83064_(AABB box) {
        return new VoxelShape(List.of(box));
    }

    public static VoxelShape m_83110_(VoxelShape a, VoxelShape b) {
        return m_83148_(a, b, BooleanOp.f_82695_);
    }

    public static VoxelShape m_83124_(VoxelShape first, VoxelShape... others) {
        VoxelShape out = first;
        for (VoxelShape s : others) out = m_83110_(out, s);
        return out;
    }

    public static VoxelShape m_83148_(VoxelShape a, VoxelShape b, BooleanOp op) {
        // OR concatenates the two box lists, so overlaps and repeats survive in m_83299_, unlike
        // Minecraft, whose join merges them into non-overlapping boxes.
        if (op == BooleanOp.f_82695_) {
            List<AABB> all = new ArrayList<>(a.boxes);
            all.addAll(b.boxes);
            return new VoxelShape(all);
        }
        // No check rejects an op true on two false inputs; Minecraft's join throws
        // IllegalArgumentException there, while this fills only cells within both shapes' box
        // edges.
        return grid(a, b, op);
    }

    public static boolean m_83157_(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op == BooleanOp.f_82689_) {
            for (AABB x : a.boxes) for (AABB y : b.boxes) if (x.m_82381_(y)) return true;
            return false;
        }
        return !m_83148_(a, b, op).m_83281_();
    }

    /** Exact combination on the grid of every box edge of both shapes. */
    private static VoxelShape grid(VoxelShape a, VoxelShape b, BooleanOp op) {
        double[][] cuts = new double[3][];
        Direction.Axis[] axes = Direction.Axis.values();
        for (int i = 0; i < 3; i++) {
            TreeSet<Double> set = new TreeSet<>();
            for (AABB box : a.boxes) { set.add(box.m_82340_(axes[i])); set.add(box.m_82374_(axes[i])); }
            for (AABB box : b.boxes) { set.add(box.m_82340_(axes[i])); set.add(box.m_82374_(axes[i])); }
            cuts[i] = set.stream().mapToDouble(Double::doubleValue).toArray();
        }
        List<AABB> out = new ArrayList<>();
        for (int x = 0; x + 1 < cuts[0].length; x++) {
            for (int y = 0; y + 1 < cuts[1].length; y++) {
                int runStart = -1;
                for (int z = 0; z + 1 <= cuts[2].length; z++) {
                    boolean filled = false;
                    if (z + 1 < cuts[2].length) {
                        double cx = (cuts[0][x] + cuts[0][x + 1]) / 2, cy = (cuts[1][y] + cuts[1][y + 1]) / 2, cz = (cuts[2][z] + cuts[2][z + 1]) / 2;
                        filled = op.m_82701_(a.contains(cx, cy, cz), b.contains(cx, cy, cz));
                    }
                    if (filled && runStart < 0) runStart = z;
                    if (!filled && runStart >= 0) {
                        out.add(new AABB(cuts[0][x], cuts[1][y], cuts[2][runStart], cuts[0][x + 1], cuts[1][y + 1], cuts[2][z]));
                        runStart = -1;
                    }
                }
            }
        }
        return new VoxelShape(out);
    }
}
