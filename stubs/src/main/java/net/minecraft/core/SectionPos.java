// Stand-in for Minecraft net.minecraft.core.SectionPos: members this mod calls, plain behaviour.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static int m_123171_(int blockCoord) {
        return blockCoord >> 4;
    }

    public static int m_123223_(int sectionCoord) {
        return sectionCoord << 4;
    }

    public static long m_123209_(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    public static long m_175568_(BlockPos pos) {
        return m_123209_(m_123171_(pos.m_123341_()), m_123171_(pos.m_123342_()), m_123171_(pos.m_123343_()));
    }

    public static SectionPos m_123184_(long packed) {
        return new SectionPos((int) (packed >> 42), (int) (packed << 44 >> 44), (int) (packed << 22 >> 42));
    }

    public int m_123170_() { return x; }
    public int m_123206_() { return y; }
    public int m_123222_() { return z; }
    public int m_123229_() { return m_123223_(x); }
    public int m_123234_() { return m_123223_(y); }
    public int m_123239_() { return m_123223_(z); }
}
