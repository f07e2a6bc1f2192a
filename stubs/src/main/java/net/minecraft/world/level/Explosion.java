// Stand-in for Minecraft net.minecraft.world.level.Explosion: members this mod calls, plain behaviour.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/** Plain explosion: every breakable, non-air block within the radius of the centre is removed. */
public class Explosion {
    private final Level level;
    private final double x, y, z;
    private final float radius;
    private final boolean breaksBlocks;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean breaksBlocks) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.breaksBlocks = breaksBlocks;
    }

    /**
     * Unlike Minecraft, no rays, blast resistance or entity damage are applied.
     */
    public void m_46061_() {
        if (!breaksBlocks) return;
        int r = (int) Math.ceil(radius);
        BlockPos centre = BlockPos.m_274561_(x, y, z);
        for (BlockPos pos : BlockPos.m_121976_(centre.m_123341_() - r, centre.m_123342_() - r, centre.m_123343_() - r,
                centre.m_123341_() + r, centre.m_123342_() + r, centre.m_123343_() + r)) {
            double dx = pos.m_123341_() + 0.5 - x, dy = pos.m_123342_() + 0.5 - y, dz = pos.m_123343_() + 0.5 - z;
            if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
            BlockState state = level.m_8055_(pos);
            if (!state.m_60795_() && state.m_60800_(level, pos) >= 0) toBlow.add(pos.m_7949_());
        }
    }

    /**
     * Here there are no drops, sound, particles or fire, and the argument is ignored.
     */
    public void m_46075_(boolean particles) {
        for (BlockPos pos : toBlow) level.m_46961_(pos, false);
    }
}
