// Stand-in for Minecraft net.minecraft.world.level.LevelHeightAccessor: members this mod calls, plain behaviour.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    /**
     * Fixed at -64 here, and 384 on the next line; in Minecraft each level supplies its own
     * values.
     */
    default int m_141937_() { return -64; }

    default int m_141928_() { return 384; }

    default int m_151558_() { return m_141937_() + m_141928_(); }
}
