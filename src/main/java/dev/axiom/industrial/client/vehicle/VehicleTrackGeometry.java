/*
 * Places LINKS evenly spaced links around a stadium-shaped loop centred at height 0.43, returning
 * each link's y, z and pitch in degrees for a given travel offset.
 */
package dev.axiom.industrial.client.vehicle;

import java.util.ArrayList;
import java.util.List;

/** Samples link positions around a belt of two straights joined by semicircular ends. */
public final class VehicleTrackGeometry {
    public static final int LINKS = 44;
    public static final double RADIUS = .273D;
    public static final double STRAIGHT = 3.32D;
    /**
     * Loop perimeter: 2·3.32 + 2π·0.273 ≈ 8.3553.
     */
    public static final double LENGTH = 8.355309588860028D;
    public record Link(float y, float z, float pitch) {}

    public static List<Link> links(double travel) {
        ArrayList<Link> result = new ArrayList<>(LINKS);
        for (int i = 0; i < LINKS; i++) {
            // Links are spaced LENGTH/44 ≈ 0.19 apart. The double modulo keeps s in [0, LENGTH)
            // even for negative travel, and growing travel moves every link back along s.
            double s = ((i * LENGTH / LINKS - travel) % LENGTH + LENGTH) % LENGTH;
            double y, z, a;
            // Flat bottom run at y 0.157 from z -1.66 to 1.66; with travel 0, link 0 sits here at
            // z -1.66.
            if (s < STRAIGHT) { y = .43D - RADIUS; z = -1.66D + s; a = 0; }
            // Each arc is sampled by its arc length.
            else if ((s -= STRAIGHT) < Math.PI * RADIUS) { a = -Math.PI / 2 + s / RADIUS; y = .43D + RADIUS * Math.sin(a); z = 1.66D + RADIUS * Math.cos(a); a = -a - Math.PI / 2; }
            else if ((s -= Math.PI * RADIUS) < STRAIGHT) { y = .43D + RADIUS; z = 1.66D - s; a = -Math.PI; }
            else { a = Math.PI / 2 + (s - STRAIGHT) / RADIUS; y = .43D + RADIUS * Math.sin(a); z = -1.66D + RADIUS * Math.cos(a); a = -a - Math.PI / 2; }
            // Pitch runs from 0 on the bottom run to -180° on the top run, then down to -360° over
            // the rear arc.
            result.add(new Link((float) y, (float) z, (float) Math.toDegrees(a)));
        }
        return List.copyOf(result);
    }

    private VehicleTrackGeometry() {}
}
