/*
 * Builds, once per aircraft kind, a list of quad and triangle panels that skin a fuselage whose
 * cross-section radius follows the kind's station profile. Each ring between sorted z cuts is
 * split into twelve facets, trimmed below the cockpit, sliced into height strips and tagged by the
 * strip's vertex average. Large planes gain window frames, a door and separate double-sided glass
 * panes, while other aircraft come out all body. End caps close both ends, and every polygon goes
 * through append, which drops degenerate ones and fans larger ones into triangles.
 */
package dev.axiom.industrial.client.vehicle;

import dev.axiom.industrial.vehicle.VehicleKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

/** Body, cockpit and door panels with separate glass and frame trim. */
public final class VehicleFuselageGeometry {
    /**
     * Window half-length along z; panes span z ±0.145 around each of the five centres at -2.0 +
     * i·0.75.
     */
    private static final float WINDOW_HALF_Z = 0.145F;
    /**
     * Width of the frame strip around each window, in both z and height.
     */
    private static final float WINDOW_RIM = 0.018F;
    /**
     * Door centre along z; with its half-length the door covers z -2.145 to -1.655.
     */
    private static final float DOOR_Z = -1.9F;
    private static final float DOOR_HALF_Z = 0.245F;
    private static final float DOOR_RIM = 0.014F;
    /**
     * Tolerance for point equality and for the band tests in inside.
     */
    private static final double EPS = 1.0e-8;

    public record Point(float x, float y, float z) {}
    public enum Surface { BODY, GLASS, FRAME, DOOR }
    /**
     * The vertex list is copied into an immutable list, so a panel cannot change after it is
     * built.
     */
    public record Panel(List<Point> vertices, Surface surface) {
        public Panel { vertices = List.copyOf(vertices); Objects.requireNonNull(surface); }
    }

    /**
     * Filled at class load for each kind whose aircraft() is true, and read-only afterwards.
     */
    private static final Map<VehicleKind, List<Panel>> CACHE = makeCache();

    public static List<Panel> panels(VehicleKind kind) {
        // Kinds that are not aircraft have no entry and get an empty list; a null kind throws.
        return CACHE.getOrDefault(Objects.requireNonNull(kind), List.of());
    }

    private static Map<VehicleKind, List<Panel>> makeCache() {
        EnumMap<VehicleKind, List<Panel>> result = new EnumMap<>(VehicleKind.class);
        for (VehicleKind kind : VehicleKind.values()) if (kind.aircraft()) result.put(kind, build(kind));
        return Collections.unmodifiableMap(result);
    }

    /**
     * passengers is set from largePlane and switches on the windows, frames and door in classify.
     */
    private record Skin(float length, float radius, float y, float canopyMinZ, float canopyMaxZ,
            float roofCut, boolean passengers, VehicleKind kind) {
        float[] stations() { return VehicleAircraftGeometry.profile(kind).stations(); }

        float[] radii() { return VehicleAircraftGeometry.profile(kind).radii(); }

        /**
         * Linearly interpolates the radius between the two stations that bracket z, which assumes
         * ascending stations. A z before the first station is clamped to the first radius, and a z
         * past the last gets the last. Example: stations 0 and 2 with radii 1 and 0.5 give 0.75 at
         * z = 1.
         */
        float radiusAt(float z) {
            float[] zs = stations(); float[] rs = radii();
            for (int i = 0; i + 1 < zs.length; i++) if (z <= zs[i + 1]) {
                float t = Math.max(0.0F, Math.min(1.0F, (z - zs[i]) / (zs[i + 1] - zs[i])));
                return rs[i] + t * (rs[i + 1] - rs[i]);
            }
            return rs[rs.length - 1];
        }

        /**
         * Spokes are 30° apart, so spokes 0 to 12 close the ring. The vertical offset is scaled by
         * 0.8, which makes the section elliptical: spoke 0 lies at +x on the centre line and spoke
         * 3 on top at y + 0.8r.
         */
        Point vertex(int spoke, float z) {
            double angle = spoke * Math.PI / 6.0; float r = radiusAt(z);
            return new Point((float) Math.cos(angle) * r, y + (float) Math.sin(angle) * r * .8F, z);
        }
    }

    private static List<Panel> build(VehicleKind kind) {
        boolean cargo = kind.largePlane();
        var profile = VehicleAircraftGeometry.profile(kind);
        var cockpit = profile.cockpit(); float y = profile.centerY();
        Skin skin = new Skin(profile.length(), profile.radius(), y, cockpit.rear(), cockpit.front(),
                cockpit.bottom() - .01F, cargo, kind);

        // Extra z cuts isolate the window and door apertures so they can be classified separately.
        TreeSet<Float> cuts = new TreeSet<>();
        // Station cuts keep any one ring from spanning a change of taper; the canopy bounds let
        // whole rings be flagged as under the cabin.
        for (float z : skin.stations()) cuts.add(z);
        cuts.add(skin.canopyMinZ); cuts.add(skin.canopyMaxZ);
        // Each window adds four cuts: the outer frame edge, the glass edge and their mirrors. The
        // TreeSet sorts them and drops duplicates.
        if (cargo) for (int i = 0; i < 5; i++) {
            float z = -2.0F + i * .75F;
            cuts.add(z - WINDOW_HALF_Z - WINDOW_RIM); cuts.add(z - WINDOW_HALF_Z);
            cuts.add(z + WINDOW_HALF_Z); cuts.add(z + WINDOW_HALF_Z + WINDOW_RIM);
        }
        if (cargo) {
            cuts.add(DOOR_Z - DOOR_HALF_Z - DOOR_RIM);
            cuts.add(DOOR_Z - DOOR_HALF_Z); cuts.add(DOOR_Z + DOOR_HALF_Z);
            cuts.add(DOOR_Z + DOOR_HALF_Z + DOOR_RIM);
        }
        List<Float> zs = List.copyOf(cuts);
        ArrayList<Panel> panels = new ArrayList<>();
        for (int s = 0; s + 1 < zs.size(); s++) {
            // A ring counts as under the cabin when its midpoint lies strictly inside the canopy z
            // range. The canopy bounds are themselves cuts, so no ring straddles them.
            float z0 = zs.get(s), z1 = zs.get(s + 1); boolean underCabin = (z0 + z1) / 2 > skin.canopyMinZ && (z0 + z1) / 2 < skin.canopyMaxZ;
            for (int facet = 0; facet < 12; facet++) {
                List<Point> face = List.of(
                        skin.vertex(facet, z0), skin.vertex(facet + 1, z0),
                        skin.vertex(facet + 1, z1), skin.vertex(facet, z1));
                // Keeps only the part at or below just under the cockpit floor. A facet lying
                // wholly above vanishes and is skipped on the next line.
                if (underCabin) face = clipY(face, skin.roofCut, false);
                if (face.size() < 3) continue;
                // The two sentinel heights yield a single strip covering the whole face when no
                // other heights are added.
                TreeSet<Float> heights = new TreeSet<>(); heights.add(-Float.MAX_VALUE); heights.add(Float.MAX_VALUE);
                // Facets 0 and 5 are the upper flank panels on either side that carry the windows.
                if (cargo && (facet == 0 || facet == 5)) {
                    // Window band from y+0.04 to y+0.24 plus rims, matching classify and
                    // windowPoint.
                    heights.add(y + .04F - WINDOW_RIM); heights.add(y + .04F);
                    heights.add(y + .24F); heights.add(y + .24F + WINDOW_RIM);
                }
                // The door is cut into the right-hand facets.
                if (cargo && rightFacet(facet)) {
                    // Door band of y+0.03 ± 0.285, which is y-0.255 to y+0.315, plus rims.
                    heights.add(y + .03F - .285F - DOOR_RIM);
                    heights.add(y + .03F - .285F); heights.add(y + .03F + .285F);
                    heights.add(y + .03F + .285F + DOOR_RIM);
                }
                List<Float> ys = List.copyOf(heights);
                for (int h = 0; h + 1 < ys.size(); h++) {
                    // Clipping at or above the lower height and at or below the upper one leaves
                    // the part of the face inside this band.
                    List<Point> strip = clipY(clipY(face, ys.get(h), true), ys.get(h + 1), false);
                    if (strip.size() < 3) continue;
                    // A plain vertex average is enough to decide the surface, because a strip
                    // never crosses a z or height cut.
                    double cy = 0, cz = 0; for (Point p : strip) { cy += p.y; cz += p.z; }
                    cy /= strip.size(); cz /= strip.size();
                    Surface surface = classify(skin, facet, cy, cz);
                    // Glass strips are left as holes; the panes are added below as separate
                    // polygons.
                    if (surface != Surface.GLASS) append(panels, strip, surface);
                }
            }
        }
        float[] stations = skin.stations();
        for (int end = 0; end < 2; end++) {
            // Caps fan from the centre line at the first and last stations, and the two ends use
            // opposite vertex order.
            float z = stations[end == 0 ? 0 : stations.length - 1]; Point center = new Point(0, y, z);
            for (int i = 0; i < 12; i++) append(panels, end == 0
                    ? List.of(center, skin.vertex(i + 1, z), skin.vertex(i, z))
                    : List.of(center, skin.vertex(i, z), skin.vertex(i + 1, z)), Surface.BODY);
        }
        // Side +1 places panes on facet 0, and side -1 mirrors x onto facet 5.
        if (cargo) for (int side : new int[] {-1, 1}) for (int i = 0; i < 5; i++) {
            float z = -2.0F + i * .75F;
            List<Point> pane = List.of(windowPoint(skin, side, z - WINDOW_HALF_Z, .04F), windowPoint(skin, side, z - WINDOW_HALF_Z, .24F),
                    windowPoint(skin, side, z + WINDOW_HALF_Z, .24F), windowPoint(skin, side, z + WINDOW_HALF_Z, .04F));
            // Mirroring x flips the winding, so the left-side pane is reversed to keep the same
            // sense as its right-side twin.
            if (side < 0) pane = reversed(pane);
            // Each pane is added in both windings, giving it a face in each direction.
            append(panels, pane, Surface.GLASS); append(panels, reversed(pane), Surface.GLASS);
        }
        return List.copyOf(panels);
    }

    /**
     * True for facets 0-2 and 9-11, between spokes 0-3 and 9-12, which is the +x half of the ring.
     */
    private static boolean rightFacet(int facet) { return facet < 3 || facet > 8; }

    /**
     * Glass is tested before frame because each frame box contains its glass box. Window tests run
     * before the door test, so on facet 0, which is also a right facet, the window at z = -2.0
     * that overlaps the door span is reported as glass or frame.
     */
    private static Surface classify(Skin skin, int facet, double y, double z) {
        if (!skin.passengers) return Surface.BODY;
        if (facet == 0 || facet == 5) for (int i = 0; i < 5; i++) {
            float center = -2.0F + i * .75F;
            if (inside(z, center - WINDOW_HALF_Z, center + WINDOW_HALF_Z) && inside(y, skin.y + .04F, skin.y + .24F))
                return Surface.GLASS;
            if (inside(z, center - WINDOW_HALF_Z - WINDOW_RIM, center + WINDOW_HALF_Z + WINDOW_RIM)
                    && inside(y, skin.y + .04F - WINDOW_RIM, skin.y + .24F + WINDOW_RIM)) return Surface.FRAME;
        }
        if (rightFacet(facet)) {
            float lo = skin.y + .03F - .285F, hi = skin.y + .03F + .285F;
            if (inside(z, DOOR_Z - DOOR_HALF_Z, DOOR_Z + DOOR_HALF_Z) && inside(y, lo, hi)) return Surface.DOOR;
            if (inside(z, DOOR_Z - DOOR_HALF_Z - DOOR_RIM, DOOR_Z + DOOR_HALF_Z + DOOR_RIM)
                    && inside(y, lo - DOOR_RIM, hi + DOOR_RIM)) return Surface.FRAME;
        }
        return Surface.BODY;
    }

    /**
     * Open interval widened by EPS at both ends.
     */
    private static boolean inside(double value, float lo, float hi) {
        return value > lo - EPS && value < hi + EPS;
    }

    private static Point windowPoint(Skin skin, int side, float z, float rise) {
        // Inward x drop per unit of rise along facet 0, from spoke 0 at (r, 0) to spoke 1 at
        // (r·cos30°, 0.8r·sin30°). r cancels, giving about 0.335, so at rise 0.24 the pane edge
        // sits 0.08 inside radiusAt(z), on the facet line.
        float slope = (1 - (float) Math.cos(Math.PI / 6)) / (.8F * (float) Math.sin(Math.PI / 6));
        return new Point(side * (skin.radiusAt(z) - rise * slope), skin.y + rise, z);
    }

    /**
     * Clips a polygon against the horizontal plane at y, keeping points with y >= cut when above
     * is true and y <= cut otherwise. Each crossing edge gets an interpolated point whose y is set
     * exactly to the cut. Consecutive near-duplicates and a repeated closing point are dropped.
     */
    private static List<Point> clipY(List<Point> input, float y, boolean above) {
        if (input.isEmpty()) return input;
        ArrayList<Point> out = new ArrayList<>(); Point a = input.get(input.size() - 1);
        boolean aInside = above ? a.y >= y : a.y <= y;
        for (Point b : input) {
            boolean bInside = above ? b.y >= y : b.y <= y;
            if (aInside != bInside) {
                // The edge crosses only when its ends lie on opposite sides, so a.y differs from
                // b.y and there is no division by zero.
                double fraction = ((double) y - a.y) / ((double) b.y - a.y);
                addDistinct(out, new Point((float) (a.x + fraction * (b.x - a.x)), y,
                        (float) (a.z + fraction * (b.z - a.z))));
            }
            if (bInside) addDistinct(out, b);
            a = b; aInside = bInside;
        }
        if (out.size() > 1 && same(out.get(0), out.get(out.size() - 1))) out.remove(out.size() - 1);
        return out;
    }

    private static void addDistinct(List<Point> points, Point p) {
        if (points.isEmpty() || !same(points.get(points.size() - 1), p)) points.add(p);
    }

    private static boolean same(Point a, Point b) {
        return Math.abs(a.x - b.x) < EPS && Math.abs(a.y - b.y) < EPS && Math.abs(a.z - b.z) < EPS;
    }

    private static List<Point> reversed(List<Point> points) {
        ArrayList<Point> copy = new ArrayList<>(points); Collections.reverse(copy); return copy;
    }

    private static void append(List<Panel> out, List<Point> polygon, Surface surface) {
        // Drops polygons with fewer than three points or near-zero area, meaning a Newell normal
        // shorter than 1e-9.
        if (polygon.size() < 3 || areaSquared(polygon) < 1.0e-18) return;
        if (polygon.size() <= 4) { out.add(new Panel(polygon, surface)); return; }
        // Longer outlines are fanned from the first vertex, and each triangle recurses through the
        // area check.
        for (int i = 1; i + 1 < polygon.size(); i++)
            append(out, List.of(polygon.get(0), polygon.get(i), polygon.get(i + 1)), surface);
    }

    /**
     * Newell's method: the summed components form a normal whose length is twice the polygon's
     * area, so the result is four times the squared area. A unit square gives 4.
     */
    private static double areaSquared(List<Point> polygon) {
        double x = 0, y = 0, z = 0;
        for (int i = 0; i < polygon.size(); i++) {
            Point a = polygon.get(i), b = polygon.get((i + 1) % polygon.size());
            x += (a.y - b.y) * (a.z + b.z);
            y += (a.z - b.z) * (a.x + b.x);
            z += (a.x - b.x) * (a.y + b.y);
        }
        return x * x + y * y + z * z;
    }
    private VehicleFuselageGeometry() {}
}
