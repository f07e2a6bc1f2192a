// Stand-in for Minecraft net.minecraft.core.MappedRegistry: members this mod calls, plain behaviour.
package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<ResourceLocation>> tags = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    /** Registers {@code value} under {@code id}; a second registration of the same id replaces the value. */
    public synchronized Holder.Reference<T> register(ResourceLocation id, T value) {
        // Registration here is never frozen and an existing id is rebound in place; Minecraft
        // freezes its registries after loading and then rejects new entries.
        Holder.Reference<T> ref = byId.get(id);
        if (ref == null) {
            ref = new Holder.Reference<>(this, ResourceKey.m_135785_(key, id), value);
            byId.put(id, ref);
        } else {
            byValue.remove(ref.m_203334_());
            ref.bind(value);
        }
        byValue.put(value, ref);
        return ref;
    }

    /** Adds a value to a tag in code, next to the tag files found on the classpath. */
    public synchronized void addToTag(TagKey<T> tag, T value) {
        Holder.Reference<T> ref = byValue.get(value);
        if (ref == null) throw new IllegalStateException("Value not registered in " + key.m_135782_() + ": " + value);
        tagMembers(tag).add(ref.m_205785_().m_135782_());
    }

    @Override
    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }

    @Override
    public synchronized T m_7745_(ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        if (ref != null) return ref.m_203334_();
        Holder.Reference<T> fallback = defaultKey == null ? null : byId.get(defaultKey);
        return fallback == null ? null : fallback.m_203334_();
    }

    @Override
    public T m_6246_(ResourceKey<T> key) {
        return key == null ? null : m_7745_(key.m_135782_());
    }

    @Override
    public synchronized boolean m_7804_(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public synchronized ResourceLocation m_7981_(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.m_205785_().m_135782_() : defaultKey;
    }

    @Override
    public synchronized Optional<ResourceKey<T>> m_7854_(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? Optional.empty() : Optional.of(ref.m_205785_());
    }

    @Override
    public synchronized Set<ResourceLocation> m_6566_() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public synchronized Holder<T> m_204297_(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.m_205709_(value);
    }

    @Override
    public synchronized Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        Holder.Reference<T> ref = byId.get(key.m_135782_());
        if (ref == null) throw new IllegalStateException("Missing key in " + this.key + ": " + key);
        return ref;
    }

    @Override
    public synchronized Iterable<Holder<T>> m_203431_(TagKey<T> tag) {
        List<Holder<T>> out = new ArrayList<>();
        for (ResourceLocation id : tagMembers(tag)) {
            Holder.Reference<T> ref = byId.get(id);
            // Ids that nothing has registered are skipped here without error; Minecraft fails to
            // load a tag whose required entry is missing.
            if (ref != null) out.add(ref);
        }
        return out;
    }

    @Override
    public HolderLookup<T> m_255303_() {
        return k -> Optional.ofNullable(byId.get(k.m_135782_()));
    }

    @Override
    public synchronized Iterator<T> iterator() {
        List<T> values = new ArrayList<>();
        for (Holder.Reference<T> ref : byId.values()) values.add(ref.m_203334_());
        return values.iterator();
    }

    /**
     * The tag is read on its first query from every matching JSON file on the classpath and then
     * cached, and the cached set is never reread; a tag with no file becomes an empty set. In
     * Minecraft, tags are bound from data packs when they load.
     */
    synchronized Set<ResourceLocation> tagMembers(TagKey<T> tag) {
        Set<ResourceLocation> members = tags.get(tag);
        if (members == null) {
            members = new LinkedHashSet<>();
            tags.put(tag, members);
            loadTagFiles(tag.f_203868_(), members, new LinkedHashSet<>());
        }
        return members;
    }

    private void loadTagFiles(ResourceLocation tagId, Set<ResourceLocation> into, Set<ResourceLocation> visiting) {
        if (!visiting.add(tagId)) return;
        String path = "data/" + tagId.m_135827_() + "/tags/" + tagFolder() + "/" + tagId.m_135815_() + ".json";
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> files = (loader != null ? loader : MappedRegistry.class.getClassLoader()).getResources(path);
            while (files.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    // A file with replace set to true drops the entries from files read before it,
                    // so the result depends on the order in which the class loader lists the
                    // files.
                    if (json.has("replace") && json.get("replace").getAsBoolean()) into.clear();
                    if (!json.has("values")) continue;
                    for (JsonElement entry : json.getAsJsonArray("values")) {
                        String id = entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString();
                        if (id.startsWith("#")) loadTagFiles(new ResourceLocation(id.substring(1)), into, visiting);
                        else into.add(new ResourceLocation(id));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read tag file " + path, e);
        }
    }

    private String tagFolder() {
        String name = key.m_135782_().m_135815_();
        return switch (name) {
            case "block", "item", "fluid", "entity_type", "game_event" -> name + "s";
            default -> name;
        };
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
