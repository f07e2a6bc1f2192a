// Stand-in for Minecraft net.minecraft.server.packs.resources.ResourceManager: members this mod calls, plain behaviour.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/** The server's data packs: every {@code data/<namespace>/...} file on the classpath. */
public class ResourceManager {
    /** Files under {@code data/<namespace>/<directory>/}, keyed {@code namespace:directory/path}, that the filter accepts. */
    public Map<ResourceLocation, Resource> m_214159_(String directory, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        try {
            for (URL root : Collections.list(ResourceManager.class.getClassLoader().getResources("data"))) {
                if (root.getProtocol().equals("file")) {
                    Path data = Path.of(root.toURI());
                    try (Stream<Path> files = Files.walk(data)) {
                        for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                            add(found, data.relativize(f).toString().replace('\\', '/'), f.toUri().toURL(), directory, filter);
                        }
                    }
                } else if (root.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (JarEntry e : Collections.list(jar.entries())) {
                            if (e.isDirectory() || !e.getName().startsWith("data/")) continue;
                            add(found, e.getName().substring(5), new URL("jar:" + connection.getJarFileURL() + "!/" + e.getName()), directory, filter);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static void add(Map<ResourceLocation, Resource> found, String relative, URL url, String directory, Predicate<ResourceLocation> filter) {
        int slash = relative.indexOf('/');
        if (slash < 0) return;
        String path = relative.substring(slash + 1);
        if (!path.startsWith(directory + "/")) return;
        ResourceLocation id = new ResourceLocation(relative.substring(0, slash), path);
        // When a file appears under more than one classpath root, the last root found keeps its
        // copy. The class loader's order decides which copy wins, not pack priority as in
        // Minecraft.
        if (filter.test(id)) found.put(id, new Resource(url));
    }
}
