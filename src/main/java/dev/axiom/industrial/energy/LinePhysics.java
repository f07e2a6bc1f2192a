package dev.axiom.industrial.energy;

/** Copper-equivalent factors and the electrical model for cables. */
public final class LinePhysics {
    public static final double VOLTAGE = 1_000.0;
    public static final double INTERVAL_SECONDS = 0.5;
    public static final double COPPER_RESISTIVITY = 0.0175; // ohm * mm^2 / m

    /**
     * Example: 2.5 mm² gives 0.0175 / 2.5 = 0.007 ohm per block.
     */
    public static double resistance(double squareMillimetres) { return COPPER_RESISTIVITY / squareMillimetres; }

    /** One source Forge Joule removed in 0.5 seconds is 2 W, or 0.002 amperes at line voltage. */
    public static double amps(int sourceJoules) { return sourceJoules / (VOLTAGE * INTERVAL_SECONDS); }

    /** Extra source-energy Joules dissipated when {@code added} amperes join {@code before} amperes in a block. */
    public static double heat(double beforeAmps, double addedAmps, double resistance) {
        // I²R difference ((b+a)² − b²)·R, so the added flow pays for its share of the heating.
        return (2 * beforeAmps * addedAmps + addedAmps * addedAmps) * resistance * INTERVAL_SECONDS;
    }

    private LinePhysics() {}
}
