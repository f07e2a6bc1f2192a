// Stand-in for Minecraft net.minecraft.world.level.border.WorldBorder: members this mod calls, plain behaviour.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A square border around (centreX, centreZ); the default size is vanilla's 59 999 968 blocks. */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public double m_61955_() { return Math.max(-2.9999984E7, centerX - size / 2); }

    public double m_61956_() { return Math.max(-2.9999984E7, centerZ - size / 2); }

    public double m_61957_() { return Math.min(2.9999984E7, centerX + size / 2); }

    public double m_61958_() { return Math.min(2.9999984E7, centerZ + size / 2); }

    public double m_6347_() { return centerX; }

    public double m_6345_() { return centerZ; }

    public void m_61949_(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public void m_61917_(double size) { this.size = size; }

    public double m_61959_() { return size; }

    public boolean m_61937_(BlockPos pos) {
        return pos.m_123341_() + 1 > m_61955_() && pos.m_123341_() < m_61957_()
                && pos.m_123343_() + 1 > m_61956_() && pos.m_123343_() < m_61958_();
    }

    public boolean m_61935_(AABB box) {
        return box.f_82291_ > m_61955_() && box.f_82288_ < m_61957_() && box.f_82293_ > m_61956_() && box.f_82290_ < m_61958_();
    }

    /** Whether the box comes within one block of the border from inside. */
    public boolean m_187566_(Entity entity, AABB box) {
        // The entity is ignored here; Minecraft measures the entity's own distance to the border
        // and requires it to be inside.
        double margin = Math.max(box.f_82291_ - box.f_82288_, box.f_82293_ - box.f_82290_) + 1.0;
        return box.f_82288_ < m_61955_() + margin || box.f_82291_ > m_61957_() - margin
                || box.f_82290_ < m_61956_() + margin || box.f_82293_ > m_61958_() - margin;
    }

    /** The space outside the border, as the union of four slabs. */
    public VoxelShape m_61946_() {
        // Edges are used unrounded here; Minecraft rounds them outward to whole blocks.
        double minX = m_61955_(), maxX = m_61957_(), minZ = m_61956_(), maxZ = m_61958_();
        double far = 3.0E7 + 1;
        VoxelShape outside = Shapes.m_83110_(Shapes.m_83048_(-far, -far, -far, minX, far, far), Shapes.m_83048_(maxX, -far, -far, far, far, far));
        outside = Shapes.m_83110_(outside, Shapes.m_83048_(minX, -far, -far, maxX, far, minZ));
        return Shapes.m_83110_(outside, Shapes.m_83048_(minX, -far, maxZ, maxX, far, far));
    }
}
