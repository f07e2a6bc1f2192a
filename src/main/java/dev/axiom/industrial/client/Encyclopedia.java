/*
 * Builds a client-side catalog of encyclopedia articles when the class loads. It covers every item
 * and block listed in Content and merges in optional per-id metadata from a bundled JSON resource.
 * The static initializer fills the fixed group table, then reads branch definitions and entry
 * overrides from the resource, then calls add for each item and block. add prefers metadata fields
 * and otherwise derives branch, group, tier and text from the id and kind. All lookups pass ids
 * through normalize, and get builds a throwaway article for ids missing from the catalog.
 */
package dev.axiom.industrial.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.axiom.industrial.Content;
import dev.axiom.industrial.Texts;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class Encyclopedia {
    /**
     * color is an ARGB int; name() picks between the two language strings through Texts.choose.
     */
    record Branch(String id, String ru, String en, int color) { String name() { return Texts.choose(ru, en); } }
    record Article(String id, String ru, String en, String branch, String group, String kind, int tier, String summaryRu, String summaryEn, String obtainRu, String obtainEn, String purposeRu, String purposeEn) {
        String name() { return Texts.choose(ru, en); }
        String summary() { return Texts.choose(summaryRu, summaryEn); }
        String obtain() { return Texts.choose(obtainRu, obtainEn); }
        String purpose() { return Texts.choose(purposeRu, purposeEn); }
        /**
         * The search key covers id, both names, branch, group and both summaries but not the
         * obtain or purpose texts. It is lowercased with Locale.ROOT so matching does not depend
         * on the default locale.
         */
        String search() { return (id + " " + ru + " " + en + " " + branch + " " + group + " " + summaryRu + " " + summaryEn).toLowerCase(Locale.ROOT); }
    }

    /**
     * Insertion order is kept: articles follow Content.ITEMS, then Content.BLOCKS, and a repeated
     * id keeps its first position.
     */
    static final LinkedHashMap<String, Article> ARTICLES = new LinkedHashMap<>();
    /**
     * Holds branches from the JSON in file order first, then branches first met in add.
     */
    static final LinkedHashMap<String, Branch> BRANCHES = new LinkedHashMap<>();
    static final Map<String, String> GROUPS = new LinkedHashMap<>();
    static {
        GROUPS.put("all", "Все элементы");
        GROUPS.put("machines", "Машины и станции");
        GROUPS.put("ores", "Руды и месторождения");
        GROUPS.put("materials", "Материалы и компоненты");
        GROUPS.put("gases", "Газы в ёмкостях");
        GROUPS.put("fluids", "Жидкости и канистры");
        GROUPS.put("tools", "Инструменты");
        GROUPS.put("structures", "Детали конструкций");
        GROUPS.put("decor", "Декор и освещение");

        Map<String, JsonObject> metadata = new HashMap<>();
        // A missing resource gives a null stream and is skipped. Any parse failure is swallowed,
        // so metadata and BRANCHES may be partly filled while articles are still built from
        // Content.
        try (InputStream stream = Encyclopedia.class.getResourceAsStream("/axiom-encyclopedia.json")) {
            if (stream != null) try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                if (root.has("branches") && root.get("branches").isJsonArray()) for (JsonElement branchElement : root.getAsJsonArray("branches")) {
                    if (!branchElement.isJsonObject()) continue;
                    JsonObject object = branchElement.getAsJsonObject(); String id = string(object, "id", "general");
                    int color = color(id);
                    // Parses the hex color after removing "#" and forces full alpha, so "#3a7bd5"
                    // becomes 0xff3a7bd5. An empty or invalid value throws and keeps the hashed
                    // color.
                    try { color = 0xff000000 | Integer.parseUnsignedInt(string(object, "color", "").replace("#", ""), 16); }
                    catch (RuntimeException ignored) { }
                    // A later branch with the same id replaces the earlier one.
                    BRANCHES.put(id, new Branch(id, string(object, "ru", id), string(object, "en", id), color));
                }
                if (root.has("entries") && root.get("entries").isJsonArray()) for (JsonElement element : root.getAsJsonArray("entries")) {
                    if (!element.isJsonObject()) continue; JsonObject object = element.getAsJsonObject(); String id = normalize(string(object, "id", ""));
                    // Entries without an id normalize to "axiom:" and are dropped. putIfAbsent
                    // keeps the first of any duplicate ids.
                    if (!id.equals("axiom:")) metadata.putIfAbsent(id, object);
                }
            }
        } catch (Exception ignored) { }
        // Items always enter with kind "item" and tier 0; blocks bring their own kind and tier.
        for (Content.ItemDef item : Content.ITEMS) add(item.id(), item.ru(), item.en(), "item", 0, metadata);
        for (Content.BlockDef block : Content.BLOCKS) add(block.id(), block.ru(), block.en(), block.kind(), block.tier(), metadata);
    }

    private static void add(String plainId, String ru, String en, String kind, int tier, Map<String, JsonObject> metadata) {
        // Without metadata an empty object is used, so every string() call below returns its
        // fallback.
        String id = normalize(plainId); JsonObject data = metadata.getOrDefault(id, new JsonObject());
        // A branch first named here is registered with a Russian name from branchName, its id as
        // the English name, and a hashed color.
        String branch = string(data, "branch", fallbackBranch(plainId, kind)); BRANCHES.putIfAbsent(branch, new Branch(branch, branchName(branch), branch, color(branch)));
        // A group from the JSON that is not a GROUPS key is replaced by the fallback group; "all"
        // is a key and is accepted.
        String group = string(data, "group", fallbackGroup(plainId, kind)); if (!GROUPS.containsKey(group)) group = fallbackGroup(plainId, kind);
        // Generic Russian summary chosen by group; it is used only when the metadata has no
        // summaryRu.
        String generic = switch (group) {
            case "machines" -> ru + " — производственная станция AXIOM. Используйте вкладку «Применение», чтобы увидеть все её операции, а «Сборки» — конструкцию.";
            case "structures", "decor" -> ru + " — блок для строительства промышленной базы. Вкладка «Сборки» показывает комплексы, где он нужен.";
            case "ores" -> ru + " — природный источник промышленного сырья. Добывается киркой; точные высоты приведены во вкладке получения.";
            case "fluids", "gases" -> ru + " — промышленный ресурс в предметной форме. Его используют как ингредиент; функциональные переносные жидкости описаны отдельно.";
            case "tools" -> ru + " — инструмент или предмет взаимодействия. Его назначение также указано во всплывающей подсказке предмета.";
            default -> ru + " — материал или компонент технологических цепочек AXIOM. Просмотрите связанные рецепты, чтобы найти место в производстве.";
        };
        // Fluid cells replace the generic group text with their own description.
        String summary = generic;
        if (plainId.endsWith("_fluid_cell") && !plainId.equals("empty_fluid_cell"))
            summary = ru + " — герметичная ячейка с 1000 mB промышленной среды. ПКМ по резервуару переливает содержимое и возвращает пустую ячейку; среда действительно хранится в баках и передаётся по трубам.";
        if (plainId.equals("empty_fluid_cell"))
            summary = "Пустая герметичная ячейка. ПКМ по резервуару забирает ровно 1000 mB одной из восьми промышленных сред и превращает предмет в соответствующую заполненную ячейку.";
        // The metadata tier is clamped to 0..9, so 12 becomes 9 and -3 becomes 0. A non-numeric
        // value throws and keeps the Content tier.
        int articleTier = tier; try { if (data.has("tier")) articleTier = Math.max(0, Math.min(9, data.get("tier").getAsInt())); } catch (RuntimeException ignored) { }
        // put replaces an earlier article with the same normalized id but keeps that article's
        // position in the map.
        ARTICLES.put(id, new Article(id, ru, en, branch, group, kind, articleTier,
                string(data, "summaryRu", summary), string(data, "summaryEn", en + " is an AXIOM industrial component."),
                string(data, "obtainRu", "Откройте «Получение»: здесь собраны рецепты текущего мира и известные природные источники этого элемента."),
                string(data, "obtainEn", "See Acquisition for the recipes and natural sources loaded in this world."),
                string(data, "purposeRu", "Откройте «Применение»: связи показывают рецепты, машины и конструкции, использующие этот элемент."),
                string(data, "purposeEn", "See Uses for recipes, machines and assembled structures that require this element.")));
    }

    /**
     * Unknown group ids get the "all" label.
     */
    static String group(String id) { return Texts.local(GROUPS.getOrDefault(id, "Все элементы")); }
    static Article get(String id) {
        String normalized = normalize(id); Article article = ARTICLES.get(normalized); if (article != null) return article;
        // Ids outside the catalog get a new article on every call, and it is not stored. It uses
        // the item's display name from GuideScreen for both languages, branch "minecraft" and
        // group "materials".
        String vanillaName = GuideScreen.itemName(normalized).getString();
        return new Article(normalized, vanillaName, vanillaName, "minecraft", "materials", "item", 0,
                vanillaName + " — ресурс Minecraft или другого установленного мода. Связи построены по рецептам текущего мира.", vanillaName,
                "Смотрите рецепты получения. Природные ресурсы также добываются в мире обычными средствами Minecraft.",
                "See the loaded recipes and natural sources.",
                "Связанные производственные и обычные рецепты перечислены во вкладке «Применение».",
                "See Uses for loaded crafting and processing recipes.");
    }
    /**
     * Returns an empty string for ids not in the catalog.
     */
    static String english(String id) { Article article = ARTICLES.get(normalize(id)); return article == null ? "" : article.en(); }
    /**
     * An unknown id gets a fresh Branch with derived name and color, but that Branch is not added
     * to BRANCHES.
     */
    static Branch branch(String id) { return BRANCHES.getOrDefault(id, new Branch(id, branchName(id), id, color(id))); }
    /**
     * Only the presence of a colon is checked: "stone" becomes "axiom:stone", while
     * "minecraft:stone" stays unchanged.
     */
    static String normalize(String id) { return id.indexOf(':') < 0 ? "axiom:" + id : id; }
    private static String string(JsonObject object, String key, String fallback) {
        // Missing, non-primitive, blank or unreadable values yield the fallback. Other values are
        // stripped and cut to at most 8000 characters.
        try { String value = object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString().strip() : ""; return value.isEmpty() ? fallback : value.substring(0, Math.min(8000, value.length())); }
        catch (RuntimeException ignored) { return fallback; }
    }
    private static String fallbackGroup(String id, String kind) {
        // Checks run in order and the first match wins.
        if (kind.equals("ore")) return "ores"; if (kind.equals("machine")) return "machines"; if (kind.equals("logistics")) return "structures";
        // For items and crops the canister test runs before the gas test, so "oxygen_canister"
        // lands in "fluids". Kinds not handled above end in "structures".
        if (kind.equals("item") || kind.equals("crop")) { if (id.contains("wrench") || id.contains("probe") || id.contains("tablet") || id.equals("field_manual") || id.equals("end_access_key")) return "tools"; if (id.contains("canister") || id.contains("coolant_cell")) return "fluids"; if (id.contains("oxygen") || id.contains("hydrogen") || id.equals("steam_cell")) return "gases"; return "materials"; }
        return "structures";
    }
    private static String fallbackBranch(String id, String kind) {
        // The first match wins, so "rocket_fuel" becomes "nuclear" because the fuel test comes
        // before the space test. Ids starting with "raw_" are geology whatever their kind.
        if (kind.equals("ore") || id.startsWith("raw_")) return "geology"; if (id.contains("reactor") || id.contains("fuel") || id.contains("irradiat")) return "nuclear";
        if (id.contains("crop") || id.contains("seed") || id.contains("agro") || id.contains("hydropon")) return "agriculture"; if (id.contains("orbital") || id.contains("lunar") || id.contains("rocket")) return "space";
        if (id.contains("aircraft") || id.contains("aviation")) return "aviation"; if (id.contains("naval") || id.contains("vessel") || id.contains("ship")) return "naval"; return "industry";
    }
    /**
     * Maps branch ids and their aliases to Russian display names. Any other id is shown with
     * underscores turned to spaces, so "heavy_metal" becomes "heavy metal".
     */
    private static String branchName(String id) {
        return switch (id) {
            case "industry", "general" -> "Промышленность";
            case "geology", "mining" -> "Геология и добыча";
            case "nuclear", "nuclear_physics" -> "Ядерные технологии";
            case "agriculture", "agroindustry", "agro" -> "Агропромышленность";
            case "space", "astronautics", "aerospace" -> "Космонавтика";
            case "naval", "shipbuilding" -> "Судостроение";
            case "aviation" -> "Авиация";
            case "biology" -> "Биология"; case "chemistry" -> "Химия"; case "physics" -> "Физика";
            case "engineering", "mechanical" -> "Машиностроение"; case "energy" -> "Энергетика";
            case "logistics" -> "Транспортировка"; case "decor" -> "Промышленная архитектура"; default -> id.replace('_', ' ');
        };
    }
    /**
     * The same id always gets the same palette color because String.hashCode is fixed for a given
     * string. floorMod keeps the index in 0..5 even when the hash is negative.
     */
    private static int color(String id) { int[] colors = { 0xff5bdebd, 0xff77bcf4, 0xffba99ff, 0xffffbc77, 0xffea91ae, 0xffa9ce73 }; return colors[Math.floorMod(id.hashCode(), colors.length)]; }
}
