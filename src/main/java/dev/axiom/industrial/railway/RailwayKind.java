/*
 * Lists three vehicle kinds, each with an item id, display name, cargo slot count, health and
 * colour. byId accepts ids with or without the axiom: prefix and gives null when none match. at
 * clamps the index, so -3 gives LOCOMOTIVE and 7 gives PASSENGER.
 */
package dev.axiom.industrial.railway;

public enum RailwayKind {
    LOCOMOTIVE("railway_locomotive", "Промышленный локомотив", 1, 180F, 0xFFCC944C),
    FREIGHT("freight_wagon", "Грузовой вагон", 27, 120F, 0xFF4B9FAE),
    PASSENGER("passenger_wagon", "Пассажирский вагон", 0, 100F, 0xFF708CC1);
    public final String item, name; public final int slots, color; public final float health;
    RailwayKind(String item, String name, int slots, float health, int color) {
        this.item=item; this.name=name; this.slots=slots; this.health=health; this.color=color;
    }
    public static RailwayKind byId(String id) {
        for (RailwayKind one : values()) if (one.item.equals(id.replace("axiom:", ""))) return one;
        return null;
    }
    public static RailwayKind at(int index) { return values()[Math.max(0, Math.min(values().length - 1, index))]; }
}
