/*
 * Holds hand-tuned hull shapes for the four water vehicles and answers geometry queries against
 * them. A shared map builds one profile per kind when the class loads, and of() looks it up and
 * throws for any other kind. Each profile stores deck, cabin and glass heights plus a list of
 * stations along the length. halfWidthAt and sheerAt linearly interpolate between neighbouring
 * stations. exhaust() places a pipe relative to the cabin.
 */
package dev.axiom.industrial.vehicle;

import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/** Hull cross-sections of a marine vehicle in local coordinates, sampled along its length. */
public record VehicleMarineProfile(float width, float length, float deck, float cabinZ, float cabinHalfWidth,
                                   float cabinHalfLength, float sill, float roof, List<Station> stations) {
    /**
     * A station is one cross-section at a length position z. The query methods require the list to
     * be sorted by increasing z, as all four tables are.
     */
    public record Station(float z, float halfWidth, float bottomWidth, float sheer) {}

    /**
     * List.copyOf stores an unmodifiable copy, so later changes to the caller's list cannot
     * reshape the hull. It throws on a null list or null station.
     */
    public VehicleMarineProfile { stations = List.copyOf(stations); }

    /**
     * Map.of is immutable and only holds these four kinds, so every other VehicleKind, including
     * land and air kinds, is rejected by of().
     */
    private static final Map<VehicleKind, VehicleMarineProfile> PROFILES = Map.of(
            VehicleKind.WORKBOAT, create(VehicleKind.WORKBOAT),
            VehicleKind.PATROL_BOAT, create(VehicleKind.PATROL_BOAT),
            VehicleKind.FREIGHTER, create(VehicleKind.FREIGHTER),
            VehicleKind.RIVER_BARGE, create(VehicleKind.RIVER_BARGE));

    public static VehicleMarineProfile of(VehicleKind kind) {
        VehicleMarineProfile result = PROFILES.get(kind);
        if (result == null) throw new IllegalArgumentException("Not a marine vehicle: " + kind);
        return result;
    }
    private static VehicleMarineProfile create(VehicleKind kind) { return switch (kind) {
        case WORKBOAT -> new VehicleMarineProfile(2.25F, 4.9F, 0.73F, -1.25F, 0.70F, 0.69F, 1.17F, 1.99F, List.of(
                        new Station(-2.45F, 0.79F, 0.58F, 0.000F), new Station(-1.80F, 1.06F, 0.75F, 0.000F),
                        new Station(.60F, 1.125F, .73F, 0.000F), new Station(1.50F,.92F,.55F,.055F),
                        new Station(2.18F,.44F,.23F,.150F), new Station(2.45F,.07F,.055F,.190F)));
        case PATROL_BOAT -> new VehicleMarineProfile(2.25F, 5.2F, 0.70F, -1.25F, 0.71F, 0.66F, 1.16F, 1.97F, List.of(
                        new Station(-2.6F,.71F,.43F,.000F), new Station(-1.7F,1.08F,.62F,.000F),
                        new Station(.58F,1.125F,.56F,.000F), new Station(1.62F,.85F,.35F,.080F),
                        new Station(2.3F,.32F,.08F,.180F), new Station(2.6F,.035F,.02F,.230F)));
        case FREIGHTER -> new VehicleMarineProfile(3.35F, 8.0F, 0.76F, -2.55F, 1.00F, 0.76F, 1.17F, 2.04F, List.of(
                        new Station(-4.0F,1.10F,.88F,.000F), new Station(-3.2F,1.54F,1.13F,.000F),
                        new Station(1.42F,1.675F,1.18F,.000F), new Station(2.65F,1.35F,.81F,.080F),
                        new Station(3.52F,.62F,.35F,.200F), new Station(4.0F,.07F,.04F,.250F)));
        case RIVER_BARGE -> new VehicleMarineProfile(3.35F, 8.0F, 0.66F, -2.55F, 0.85F, 0.69F, 0.84F, 1.51F, List.of(
                        new Station(-4.0F,1.43F,1.19F,.000F), new Station(-3.38F,1.675F,1.36F,.000F),
                        new Station(2.65F,1.675F,1.36F,.000F), new Station(3.5F,1.47F,1.20F,.040F),
                        new Station(4.0F,1.11F,.92F,.110F)));
        default -> throw new IllegalArgumentException("Not a marine vehicle: " + kind);
    }; }

    /**
     * For WORKBOAT, cabinZ -1.25 and a half length of 0.69 put the cabin front at -0.56 and the
     * rear at -1.94.
     */
    public float cabinFront() { return cabinZ + cabinHalfLength; }
    public float cabinRear() { return cabinZ - cabinHalfLength; }
    /**
     * Glass is inset from sill and roof: WORKBOAT's glass runs from 1.21 to 1.87.
     */
    public float glassBottom() { return sill + 0.04F; }
    public float glassTop() { return roof - 0.12F; }

    /**
     * The method returns from the first segment whose end z is at or beyond the query. Clamping t
     * keeps queries before the first station at the first width, and the fallback covers queries
     * past the last station. For WORKBOAT at z = 1.05, the segment runs from 0.60 to 1.50, t =
     * 0.5, and the half width is 1.125 + (0.92 - 1.125) * 0.5 = 1.0225.
     */
    public float halfWidthAt(float z) {
        for (int i = 0; i + 1 < stations.size(); i++) {
            Station a = stations.get(i), b = stations.get(i + 1);
            if (z <= b.z) {
                float t = Math.max(0, Math.min(1, (z - a.z) / (b.z - a.z)));
                return a.halfWidth + (b.halfWidth - a.halfWidth) * t;
            }
        }
        return stations.get(stations.size() - 1).halfWidth;
    }

    /**
     * The search works exactly as in halfWidthAt. For PATROL_BOAT at z = 2.45, the segment runs
     * from 2.3 to 2.6, t = 0.5, and the sheer is 0.18 + 0.05 * 0.5 = 0.205.
     */
    public float sheerAt(float z) {
        for (int i = 0; i + 1 < stations.size(); i++) {
            Station a = stations.get(i), b = stations.get(i + 1);
            if (z <= b.z) {
                float t = Math.max(0, Math.min(1, (z - a.z) / (b.z - a.z)));
                return a.sheer + (b.sheer - a.sheer) * t;
            }
        }
        return stations.get(stations.size() - 1).sheer;
    }

    /**
     * Both points share x = 62% of the cabin half width and z = 0.43 behind the cabin centre, and
     * rise 0.44 from the roof. For WORKBOAT that is x 0.434, z -1.68, y 1.99 to 2.43.
     */
    public VehicleGeometry.Exhaust exhaust() {
        return new VehicleGeometry.Exhaust(new Vec3(cabinHalfWidth * .62, roof, cabinZ - .43),
                new Vec3(cabinHalfWidth * .62, roof + .44, cabinZ - .43), .085F);
    }
}
