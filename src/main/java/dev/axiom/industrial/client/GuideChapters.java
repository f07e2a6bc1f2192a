package dev.axiom.industrial.client;

import dev.axiom.industrial.Texts;

import java.util.List;

/**
 * Chapters of the field manual. Their text comes from the keys "guide.axiom.chapter.<id>.title",
 * ".subtitle" and ".steps"; query searches the recipes and plant opens the atlas. Each flow
 * diagram (2 to 6) belongs to one chapter, and the reactor chapter must stay at index 8: the guide
 * draws the reactor figures there and PlantScreen finds it by its title.
 */
public final class GuideChapters {
    public record Chapter(String title, String subtitle, String[] steps, int diagram, String query, String plant) {}

    /**
     * The reactor entry is built by hand: its title key falls outside the chapter pattern, and it
     * alone names a plant.
     */
    public static final List<Chapter> ALL = List.of(
            chapter("start", 0, "", ""),
            chapter("power", 2, "coal_generator", ""),
            chapter("processing", 3, "crusher", ""),
            chapter("logistics", 4, "pipe", ""),
            chapter("engineering", 5, "steam", ""),
            chapter("tuning", 0, "calibration_chip", ""),
            chapter("power_stations", 6, "station", ""),
            chapter("expeditions", 0, "mission", ""),
            new Chapter(Texts.t("ui.axiom.legacy.ee0dd89a1ace"), Texts.t("guide.axiom.chapter.reactor.subtitle"),
                    new String[]{Texts.t("guide.axiom.chapter.reactor.steps")}, 0, "fuel_rod", "reactor_controller"),
            chapter("commerce", 0, "trade", ""),
            chapter("transport", 0, "vehicle", ""));

    /**
     * Each chapter's steps are one translated string, held as a one-element array.
     */
    private static Chapter chapter(String id, int diagram, String query, String plant) {
        String key = "guide.axiom.chapter." + id;
        return new Chapter(Texts.t(key + ".title"), Texts.t(key + ".subtitle"), new String[]{Texts.t(key + ".steps")}, diagram, query, plant);
    }

    private GuideChapters() {}
}
