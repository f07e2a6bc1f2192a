// Stand-in for Minecraft net.minecraft.locale.Language: members this mod calls, plain behaviour.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public abstract class Language {
    private static volatile Language instance;

    public static Language m_128107_() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                // Here the language loads lazily on the first call, while the game loads its
                // default language when the class initialises.
                if (instance == null) instance = load("en_us");
                l = instance;
            }
        }
        return l;
    }

    /** Reads every {@code assets/<namespace>/lang/<code>.json} on the classpath into one language. */
    public static Language load(String code) {
        Map<String, String> table = new HashMap<>();
        try {
            ClassLoader loader = Language.class.getClassLoader();
            Enumeration<URL> roots = loader.getResources("assets");
            for (URL root : Collections.list(roots)) {
                for (String namespace : namespaces(root)) {
                    for (String lang : code.equals("en_us") ? List.of(code) : List.of("en_us", code)) {
                        readInto(table, loader, "assets/" + namespace + "/lang/" + lang + ".json");
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read language files", e);
        }
        return new Language() {
            @Override
            public String m_118919_(String key, String fallback) {
                return table.getOrDefault(key, fallback);
            }
        };
    }

    private static void readInto(Map<String, String> table, ClassLoader loader, String path) throws Exception {
        for (URL file : Collections.list(loader.getResources(path))) {
            try (InputStream in = file.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // Values are stored exactly as written here, while the game's loader rewrites %d
                // and %f style format codes to %s as it reads them.
                for (Map.Entry<String, JsonElement> e : json.entrySet()) table.put(e.getKey(), e.getValue().getAsString());
            }
        }
    }

    private static List<String> namespaces(URL root) throws Exception {
        List<String> out = new ArrayList<>();
        if (root.getProtocol().equals("file")) {
            File[] dirs = new File(root.toURI()).listFiles(File::isDirectory);
            if (dirs != null) for (File d : dirs) out.add(d.getName());
        } else if (root.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) root.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    String[] parts = entry.getName().split("/");
                    if (parts.length >= 2 && parts[0].equals("assets") && !out.contains(parts[1])) out.add(parts[1]);
                }
            }
        }
        return out;
    }

    public abstract String m_118919_(String key, String fallback);

    public String m_6834_(String key) {
        return m_118919_(key, key);
    }
}
