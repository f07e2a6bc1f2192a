/*
 * Loads food definitions (nutrition and saturation) keyed by id from a bundled JSON catalog, once,
 * at class initialization, and builds food items from them. A missing catalog yields an empty map.
 * A malformed one fails initialization. Its ids also feed the market's price list.
 */
package dev.axiom.industrial.commerce;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;

/** Parses food entries from the bundled culinary catalog. */
public final class CulinaryItems {
    public record Food(int nutrition, float saturation) {}
    public static final Map<String, Food> FOODS = load();

    private static Map<String, Food> load() {
        var result = new LinkedHashMap<String, Food>();
        try (var stream = CulinaryItems.class.getResourceAsStream("/axiom-culinary.json")) {
            // Unlike the commerce manifest, an absent catalog is not an error. It just means no
            // foods exist.
            if (stream == null) return Map.of();
            var root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            for (var value : root.getAsJsonArray("foods")) {
                var json = value.getAsJsonObject();
                // A repeated id overwrites the earlier entry while keeping its original position
                // in the insertion order.
                result.put(json.get("id").getAsString(), new Food(json.get("nutrition").getAsInt(),
                    json.get("saturation").getAsFloat()));
            }
        } catch (IOException | RuntimeException e) { throw new IllegalStateException("Invalid culinary catalog", e); }
        return Collections.unmodifiableMap(result);
    }

    /**
     * The id must exist in FOODS, since its nutrition and saturation are read straight from the
     * entry.
     */
    public static Item create(String id) {
        var food = FOODS.get(id);
        return new Item(new Item.Properties().m_41489_(new FoodProperties.Builder()
            .m_38760_(food.nutrition()).m_38758_(food.saturation()).m_38767_()));
    }
    private CulinaryItems() {}
}
