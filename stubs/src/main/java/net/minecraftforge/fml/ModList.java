// Stand-in for Forge ModList: members this mod calls, plain behaviour.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/** The mods found through META-INF/mods.toml on the classpath ([[mods]] modId and version). */
public class ModList {
    private static ModList instance;
    /**
     * Reads only single-line key = "value" pairs, not the full TOML that Forge parses, so literal
     * strings, multi-line strings and values with escaped quotes are skipped.
     */
    private static final Pattern ENTRY = Pattern.compile("^\\s*(\\w+)\\s*=\\s*\"([^\"]*)\"");

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final List<URL> modFiles = new ArrayList<>();

    private ModList() {
        try {
            Enumeration<URL> files = ModList.class.getClassLoader().getResources("META-INF/mods.toml");
            while (files.hasMoreElements()) {
                URL url = files.nextElement();
                modFiles.add(url);
                try (InputStream in = url.openStream()) {
                    read(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read META-INF/mods.toml", e);
        }
    }

    private void read(String toml) {
        String section = "";
        Map<String, String> entry = null;
        for (String line : toml.split("\\R")) {
            String t = line.trim();
            if (t.startsWith("[")) {
                if ("[[mods]]".equals(section) && entry != null) add(entry);
                section = t;
                entry = "[[mods]]".equals(t) ? new LinkedHashMap<>() : null;
                continue;
            }
            Matcher m = ENTRY.matcher(t);
            if (entry != null && m.find()) entry.put(m.group(1), m.group(2));
        }
        if ("[[mods]]".equals(section) && entry != null) add(entry);
    }

    private void add(Map<String, String> entry) {
        String modId = entry.get("modId");
        if (modId == null) return;
        // The version is taken exactly as written in the file, so a placeholder such as
        // ${file.jarVersion} is not replaced by the jar's version as it is in Forge.
        ArtifactVersion version = new DefaultArtifactVersion(entry.getOrDefault("version", "0.0NONE"));
        // The mod info is a lambda that gives only the version, so the id and the other metadata
        // that Forge's IModInfo carries cannot be read from the container.
        mods.put(modId, new ModContainer(() -> version));
    }

    public static synchronized ModList get() {
        if (instance == null) instance = new ModList();
        return instance;
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }


    /** The ids of the mods found, in order. */
    public List<String> modIds() {
        return List.copyOf(mods.keySet());
    }

    List<URL> modFiles() {
        return modFiles;
    }
}
