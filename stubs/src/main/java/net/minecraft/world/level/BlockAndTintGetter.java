// Stand-in for Minecraft net.minecraft.world.level.BlockAndTintGetter: members this mod calls, plain behaviour.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    /** No light engine: full sky light, block light from the block's own emission. */
    default int m_45517_(LightLayer layer, BlockPos pos) {
        // Sky light is always 15 here; Minecraft reads the light engine.
        return layer == LightLayer.SKY ? 15 : m_8055_(pos).m_60791_();
    }

    /** The brighter of sky light less the darkening and block light. */
    default int m_45524_(BlockPos pos, int darkening) {
        return Math.max(m_45517_(LightLayer.SKY, pos) - darkening, m_45517_(LightLayer.BLOCK, pos));
    }
}
