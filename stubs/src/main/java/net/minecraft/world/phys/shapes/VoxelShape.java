// Stand-in for Minecraft net.minecraft.world.phys.shapes.VoxelShape: members this mod calls, plain behaviour.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A shape kept as a list of boxes in block-local coordinates. */
public class VoxelShape {
    private static final double EPSILON = 1.0E-7;
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        List<AABB> kept = new ArrayList<>();
        for (AABB b : boxes) {
            if (b.m_82362_() > EPSILON && b.m_82376_() > EPSILON && b.m_82385_() > EPSILON) kept.add(b);
        }
        this.boxes = Collections.unmodifiableList(kept);
    }

    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    /**
     * Hands out the shape's own unmodifiable list, so adding to it throws, unlike Minecraft, which
     * builds a new mutable list on each call.
     */
    public List<AABB> m_83299_() {
        return boxes;
    }

    public double m_83288_(Direction.Axis axis) {
        double min = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) min = Math.min(min, b.m_82340_(axis));
        return min;
    }

    public double m_83297_(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) max = Math.max(max, b.m_82374_(axis));
        return max;
    }

    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB out = boxes.get(0);
        for (AABB b : boxes) out = out.m_82367_(b);
        return out;
    }

    public VoxelShape m_83216_(double x, double y, double z) {
        List<AABB> moved = new ArrayList<>();
        for (AABB b : boxes) moved.add(b.m_82386_(x, y, z));
        return new VoxelShape(moved);
    }

    public VoxelShape m_83296_() {
        // Returns this unchanged, unlike Minecraft, which rebuilds the shape with its boxes
        // merged.
        return this;
    }

    /** Ray from {@code from} to {@code to} against this shape placed at {@code pos}; null when it misses. */
    public BlockHitResult m_83220_(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) return null;
        Vec3 delta = to.m_82546_(from);
        if (delta.m_82556_() < EPSILON) return null;
        Vec3 probe = from.m_82549_(delta.m_82490_(0.001));
        for (AABB b : boxes) {
            if (b.m_82338_(pos).m_82390_(probe)) {
                return new BlockHitResult(probe, Direction.m_122372_(delta.f_82479_, delta.f_82480_, delta.f_82481_).m_122424_(), pos, true);
            }
        }
        return AABB.m_82342_(boxes, from, to, pos);
    }

    boolean contains(double x, double y, double z) {
        for (AABB b : boxes) if (b.m_82393_(x, y, z)) return true;
        return false;
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
