/*
 * Builds two fixed sets of block ids used to decide which content the market may sell. The set of
 * ids is read once, at class initialization, from the bundled JSON manifest. It takes the "id" of
 * every entry in its "parts" and "flags" arrays, keeping first-seen order and collapsing
 * duplicates. The other set is hard-coded. A missing or unreadable manifest throws during
 * initialization, which leaves the class unusable.
 */
package dev.axiom.industrial.commerce;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Immutable set of decor ids loaded from the bundled commerce manifest. */
public final class CommerceContent {
    public static final Set<String> DECOR = load();
    /**
     * Ids here are left out of the market even when they also appear in DECOR.
     */
    public static final Set<String> PRECISION_PARTS = Set.of(
        "collider_tunnel", "superconducting_magnet", "beam_pipe", "detector_calorimeter");

    private static Set<String> load() {
        var result = new LinkedHashSet<String>();
        try (var stream = CommerceContent.class.getResourceAsStream("/axiom-commerce.json")) {
            if (stream == null) throw new IllegalStateException("Missing commerce manifest");
            var root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            // Both arrays must be present. Each element needs a string "id", otherwise parsing
            // fails with a runtime exception.
            for (String group : new String[]{"parts", "flags"}) {
                for (var value : root.getAsJsonArray(group)) result.add(value.getAsJsonObject().get("id").getAsString());
            }
        } catch (IOException e) { throw new IllegalStateException(e); }
        return Collections.unmodifiableSet(result);
    }

    private CommerceContent() {}
}
