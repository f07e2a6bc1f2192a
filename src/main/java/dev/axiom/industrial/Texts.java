package dev.axiom.industrial;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/** Localized text helpers and translation of legacy literal strings through their keys. */
public final class Texts {
    /**
     * Loaded once when the class is first used; a missing resource leaves the map empty, and bad
     * JSON fails the class load.
     */
    private static final Map<String, String> LEGACY = legacy();

    public static Component c(String key, Object... args) { return Component.m_237110_(key, args); }
    public static String t(String key, Object... args) { return c(key, args).getString(); }

    public static boolean russian() {
        // The language counts as Russian only when this key translates to "ru", so it follows the
        // resource pack rather than the locale code.
        return "ru".equals(Language.m_128107_().m_6834_("ui.axiom.language"));
    }

    /** Picks the Russian or English variant by the active language. */
    public static String choose(String ru, String en) { return russian() ? ru : en; }

    /** Translates a known legacy literal through its key; any other text is returned unchanged. */
    public static String local(String text) {
        String key = LEGACY.get(text);
        return key == null ? text : t(key);
    }

    private static Map<String, String> legacy() {
        try (InputStream stream = Texts.class.getResourceAsStream("/axiom-ui-legacy.json")) {
            if (stream == null) return Map.of();
            try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                var out = new HashMap<String, String>();
                JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                        .forEach(e -> out.put(e.getKey(), e.getValue().getAsString()));
                // The immutable copy lets the map be read from any thread without further locking.
                return Map.copyOf(out);
            }
        } catch (IOException error) { throw new UncheckedIOException(error); }
    }

    private Texts() {}
}
