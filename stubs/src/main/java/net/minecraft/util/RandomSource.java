// Stand-in for Minecraft net.minecraft.util.RandomSource: members this mod calls, plain behaviour.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource m_216327_() {
        return m_216335_(new Random().nextLong());
    }

    static RandomSource m_216335_(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override public int m_188502_() { return random.nextInt(); }
            @Override public int m_188503_(int bound) { return random.nextInt(bound); }
            @Override public long m_188505_() { return random.nextLong(); }
            @Override public boolean m_188499_() { return random.nextBoolean(); }
            @Override public float m_188501_() { return random.nextFloat(); }
            @Override public double m_188500_() { return random.nextDouble(); }
            @Override public double m_188583_() { return random.nextGaussian(); }
            @Override public void m_188584_(long s) { random.setSeed(s); }
        };
    }

    int m_188502_();

    int m_188503_(int bound);

    long m_188505_();

    boolean m_188499_();

    float m_188501_();

    double m_188500_();

    double m_188583_();

    void m_188584_(long seed);

    default int m_216332_(int min, int maxInclusive) {
        return min + m_188503_(maxInclusive - min + 1);
    }
}
