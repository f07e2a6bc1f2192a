/*
 * Loads the creative-tab catalogue from the bundled axiom-creative.json when the class is
 * initialised, and registers one creative tab per section. load validates the file against
 * Axiom.ITEM_MAP before anything is registered, so a bad catalogue fails class initialisation.
 * register then turns each section into a deferred tab whose icon and contents are looked up by
 * name when the tab is built, and places each tab after the previous one.
 */
package dev.axiom.industrial;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;

public final class CreativeCatalogue {
    public record Section(String id, String icon, List<String> items) {}
    /**
     * Built once during class initialisation; any error inside load surfaces as
     * ExceptionInInitializerError when the class is first used.
     */
    public static final List<Section> SECTIONS = load();

    private static List<Section> load() {
        // A missing resource fails requireNonNull and is wrapped like any other error below.
        try (var stream = Objects.requireNonNull(CreativeCatalogue.class.getResourceAsStream("/axiom-creative.json"));
                var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            ArrayList<Section> sections = new ArrayList<>();
            HashSet<String> found = new HashSet<>(), ids = new HashSet<>();
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("tabs")) {
                JsonObject tab = element.getAsJsonObject();
                ArrayList<String> names = new ArrayList<>();
                HashSet<String> inside = new HashSet<>();
                String id = tab.get("id").getAsString();
                // Tab ids must be unique across the whole file.
                if (!ids.add(id)) throw new IllegalArgumentException("Duplicate creative category: " + id);
                for (JsonElement value : tab.getAsJsonArray("items")) {
                    String name = value.getAsString();
                    // An item may appear in several tabs but only once within a tab, and it must
                    // be a key of Axiom.ITEM_MAP.
                    if (!Axiom.ITEM_MAP.containsKey(name) || !inside.add(name)) throw new IllegalArgumentException("Invalid or repeated creative item in " + id + ": " + name);
                    found.add(name);
                    names.add(name);
                }
                String icon = tab.get("icon").getAsString();
                // The icon must be a registered item but need not be one of the tab's own items.
                if (names.isEmpty() || !Axiom.ITEM_MAP.containsKey(icon)) throw new IllegalArgumentException("Empty creative category or missing icon");
                sections.add(new Section(id, icon, List.copyOf(names)));
            }
            // Since found only ever holds keys of ITEM_MAP, equality means every registered item
            // sits in at least one tab.
            if (!found.equals(Axiom.ITEM_MAP.keySet())) throw new IllegalArgumentException("Creative catalogue does not cover every registered item");
            return List.copyOf(sections);
        } catch (Exception error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    static void register(DeferredRegister<CreativeModeTab> tabs) {
        String previous = null;
        for (Section section : SECTIONS) {
            // previous changes on each pass of the loop, so a final copy is taken for the lambda.
            // For example, with sections machines then logistics, the logistics tab is placed
            // after axiom:machines.
            final String before = previous;
            tabs.register(section.id(), () -> {
                // The builder runs when the registry calls the supplier, so the ITEM_MAP lookups
                // for the icon and items happen then, not during this loop.
                var builder = CreativeModeTab.builder()
                        .m_257941_(Component.m_237115_("creativetab.axiom." + section.id()))
                        .m_257737_(() -> new ItemStack(Axiom.ITEM_MAP.get(section.icon()).get()))
                        .m_257501_((parameters, output) -> section.items().forEach(name -> output.m_246326_(Axiom.ITEM_MAP.get(name).get())));
                // Tabs are ordered as listed in the catalogue.
                if (before != null) builder.withTabsBefore(new ResourceLocation("axiom", before));
                return builder.m_257652_();
            });
            previous = section.id();
        }
    }

    private CreativeCatalogue() {}
}
