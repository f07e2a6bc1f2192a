/*
 * Defines the fixed catalogue of vehicle kinds and the per-kind stats, seat offsets and camera
 * distances that the rest of the vehicle code reads. Each constant carries its item id, Russian
 * display name, medium, cargo slot count, fuel capacity, health, speed, width, height, color and
 * whether it is armed. The four heavy variants (hauler, barge, transport plane, tank) hold no seat
 * or camera data of their own. They point at a base kind through base() and scale the base's
 * values by modelScale().
 */
package dev.axiom.industrial.vehicle;

public enum VehicleKind {
    /**
     * Arguments follow the constructor order, not the field order: the third number is health and
     * the float after it is speed, before width and height; color comes after those.
     */
    WORKBOAT("workboat_vehicle", "Рабочий катер", Medium.WATER, 27, 6000, 140, 0.32F, 2.50F, 1.50F, -1202094, false),
    FREIGHTER("freighter_vehicle", "Грузовое судно", Medium.WATER, 54, 12000, 260, 0.23F, 3.80F, 2.30F, -11884097, false),
    PATROL_BOAT("patrol_boat_vehicle", "Патрульный катер", Medium.WATER, 18, 6000, 180, 0.44F, 2.80F, 1.60F, -10058629, true),

    CARGO_PLANE("cargo_plane_vehicle", "Грузовой самолёт", Medium.AIR, 36, 12000, 160, 0.78F, 4.20F, 2.10F, -2842542, false),
    FIGHTER_PLANE("fighter_plane_vehicle", "Боевой самолёт", Medium.AIR, 9, 8000, 120, 1.05F, 3.20F, 1.50F, -9398608, true),

    FREIGHT_TRUCK("freight_truck_vehicle", "Грузовой автомобиль", Medium.LAND, 54, 8000, 180, 0.44F, 2.40F, 2.00F, -1925049, false),
    TANKER_TRUCK("tanker_truck_vehicle", "Автоцистерна", Medium.LAND, 18, 8000, 200, 0.38F, 2.40F, 2.00F, -10965318, false),
    ARMORED("armored_vehicle", "Бронемашина", Medium.LAND, 18, 8000, 360, 0.31F, 2.60F, 1.80F, -8812186, true),
    TRACTOR("tractor_vehicle", "Промышленный трактор", Medium.LAND, 27, 6000, 160, 0.27F, 2.20F, 1.70F, -8146092, false),

    EXPEDITION_PLANE("cargo_aircraft", "Экспедиционный грузовой самолёт", Medium.AIR, 27, 8000, 140, 0.70F, 4.20F, 2.10F, -4478351, false),
    HEAVY_HAULER("heavy_haul_truck", "Тяжёлый грузовик", Medium.LAND, 81, 16000, 320, 0.33F, 2.75F, 2.85F, -3893437, false),
    RIVER_BARGE("river_barge", "Речная грузовая баржа", Medium.WATER, 108, 24000, 460, 0.19F, 5.00F, 3.40F, -10912381, false),
    HEAVY_TRANSPORT_PLANE("heavy_transport_plane", "Тяжёлый транспортный самолёт", Medium.AIR, 81, 24000, 300, 0.66F, 2.40F, 3.00F, -5260116, false),
    HEAVY_TANK("heavy_tank", "Тяжёлый танк", Medium.LAND, 27, 14000, 560, 0.24F, 3.00F, 2.70F, -9273506, true);

    public enum Medium { LAND, WATER, AIR }

    public final String item;
    public final String ru;
    public final Medium medium;
    public final int slots;
    public final int fuelCapacity;
    public final int color;
    public final float health;
    public final float speed;
    public final float width;
    public final float height;
    public final boolean armed;

    /**
     * Health is taken as float, so the whole-number health values in the constant list are widened
     * to float.
     */
    VehicleKind(String item, String ru, Medium medium, int slots, int fuelCapacity, float health, float speed,
                float width, float height, int color, boolean armed) {
        this.item = item; this.ru = ru; this.medium = medium; this.slots = slots; this.fuelCapacity = fuelCapacity;
        this.health = health; this.speed = speed; this.width = width; this.height = height; this.color = color; this.armed = armed;
    }

    /**
     * Removes every "axiom:" occurrence and then searches linearly, so "axiom:river_barge" and
     * "river_barge" both give RIVER_BARGE. Unknown ids return null, and a null id throws on
     * replace.
     */
    public static VehicleKind byItem(String id) {
        String plain = id.replace("axiom:", "");
        for (VehicleKind kind : values()) if (kind.item.equals(plain)) return kind;
        return null;
    }

    /**
     * Clamps instead of throwing, so -3 gives WORKBOAT and 99 gives HEAVY_TANK. Each call to
     * values() makes a fresh array.
     */
    public static VehicleKind at(int ordinal) { return values()[Math.max(0, Math.min(values().length - 1, ordinal))]; }
    public boolean aircraft() { return medium == Medium.AIR; }
    public boolean boat() { return medium == Medium.WATER; }
    /**
     * FIGHTER_PLANE is an aircraft but not a large plane.
     */
    public boolean largePlane() { return this == CARGO_PLANE || this == EXPEDITION_PLANE || this == HEAVY_TRANSPORT_PLANE; }
    public boolean tracked() { return this == ARMORED || this == HEAVY_TANK; }
    public double modelScale() { return switch (this) {
        case HEAVY_HAULER -> 1.30D;
        case RIVER_BARGE -> 1.50D;
        case HEAVY_TRANSPORT_PLANE -> 1.40D;
        case HEAVY_TANK -> 1.35D;
        default -> 1.0D;
    }; }
    /**
     * Only the four kinds that also have a modelScale above 1.0 map to another kind. Every other
     * kind is its own base, which ends the recursion in seat() and cameraDistance().
     */
    public VehicleKind base() { return switch (this) {
        case HEAVY_HAULER -> FREIGHT_TRUCK;
        case RIVER_BARGE -> FREIGHTER;
        case HEAVY_TRANSPORT_PLANE -> CARGO_PLANE;
        case HEAVY_TANK -> ARMORED;
        default -> this;
    }; }

    public record Seat(double lateral, double height, double forward) {}
    /**
     * A derived kind scales every axis of its base seat. For HEAVY_HAULER, FREIGHT_TRUCK's (-0.25,
     * 0.57, 1.77) times 1.30 gives (-0.325, 0.741, 2.301).
     */
    public Seat seat() {
        if (base() != this) {
            Seat s = base().seat(); double k = modelScale();
            return new Seat(s.lateral() * k, s.height() * k, s.forward() * k);
        }
        return switch (this) {
        case WORKBOAT, PATROL_BOAT -> new Seat(-0.15D, 0.32D, -1.25D);
        case FREIGHTER -> new Seat(-0.20D, 0.32D, -2.55D);
        case CARGO_PLANE, EXPEDITION_PLANE -> new Seat(0.0D, 0.90D, 1.215D);
        case FIGHTER_PLANE -> new Seat(0.0D, 0.35D, 0.93D);
        case FREIGHT_TRUCK, TANKER_TRUCK -> new Seat(-0.25D, 0.57D, 1.77D);
        case TRACTOR -> new Seat(0.0D, 0.57D, 0.84D);
        case ARMORED -> new Seat(0.0D, 0.50D, -0.30D);
        // No current constant reaches this branch, because every kind that is its own base is
        // listed above. A new non-derived kind without a seat entry fails here at runtime.
        default -> throw new IllegalStateException("Missing seat: " + this);
        };
    }

    /**
     * Derived kinds scale their base's distance. HEAVY_TANK takes ARMORED's default 8 times 1.35,
     * giving 10.8, and RIVER_BARGE takes 11 times 1.5, giving 16.5. WORKBOAT and PATROL_BOAT fall
     * to the default 8.
     */
    public double cameraDistance() { return base() != this ? base().cameraDistance() * modelScale() : switch (this) {
        case FREIGHTER -> 11;
        case CARGO_PLANE, EXPEDITION_PLANE -> 12;
        case FIGHTER_PLANE -> 10;
        case FREIGHT_TRUCK, TANKER_TRUCK -> 9;
        case TRACTOR -> 7;
        default -> 8;
    }; }
}
