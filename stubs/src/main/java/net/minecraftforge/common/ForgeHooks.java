// Stand-in for Forge ForgeHooks: members this mod calls, plain behaviour.
package net.minecraftforge.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForgeHooks {
    private static final Logger LOGGER = LoggerFactory.getLogger(ForgeHooks.class);
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> FORGE_ATTRIBUTES = new HashMap<>();
    private static final Map<String, Integer> VANILLA_FUEL = Map.of(
            "minecraft:coal", 1600, "minecraft:charcoal", 1600, "minecraft:blaze_rod", 2400, "minecraft:stick", 100,
            "minecraft:lava_bucket", 20000, "minecraft:coal_block", 16000, "minecraft:dried_kelp_block", 4001);
    private static List<IGlobalLootModifier> lootModifiers;

    /** Burn time in ticks: the item's own value, else the vanilla fuel table (logs and planks 300); 0 for non-fuel. */
    public static int getBurnTime(ItemStack stack, RecipeType<?> recipeType) {
        if (stack.m_41619_()) return 0;
        int own = stack.getBurnTime(recipeType);
        if (own >= 0) return own;
        // Forge falls back to vanilla's full fuel map and then posts FurnaceFuelBurnTimeEvent;
        // here only the table above and minecraft ids ending in _log or _planks count.
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id == null) return 0;
        Integer fuel = VANILLA_FUEL.get(id.toString());
        if (fuel != null) return fuel;
        String path = id.m_135815_();
        return id.m_135827_().equals("minecraft") && (path.endsWith("_log") || path.endsWith("_planks")) ? 300 : 0;
    }

    /** Attribute suppliers the mod registered through EntityAttributeCreationEvent. */
    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> getAttributesView() {
        // This map is writable here; Forge hands out an unmodifiable view.
        return FORGE_ATTRIBUTES;
    }

    /** Runs the loot through the global loot modifiers listed in data/forge/loot_modifiers/global_loot_modifiers.json. */
    public static ObjectArrayList<ItemStack> modifyLoot(ResourceLocation lootTableId, ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // lootTableId is ignored here; Forge first stores it on the context as the queried loot
        // table id.
        for (IGlobalLootModifier modifier : lootModifiers()) generatedLoot = modifier.apply(generatedLoot, context);
        return generatedLoot;
    }

    private static synchronized List<IGlobalLootModifier> lootModifiers() {
        // Read once from the classpath and kept; Forge loads modifiers from data packs and reloads
        // them with other server data.
        if (lootModifiers != null) return lootModifiers;
        List<IGlobalLootModifier> modifiers = new ArrayList<>();
        Registry<Codec<? extends IGlobalLootModifier>> codecs = RegistryManager.registry(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS);
        Set<String> entries = new LinkedHashSet<>();
        for (JsonObject list : readAll("data/forge/loot_modifiers/global_loot_modifiers.json")) {
            if (list.has("replace") && list.get("replace").getAsBoolean()) entries.clear();
            for (JsonElement e : list.getAsJsonArray("entries")) entries.add(e.getAsString());
        }
        for (String entry : entries) {
            ResourceLocation id = new ResourceLocation(entry);
            for (JsonObject json : readAll("data/" + id.m_135827_() + "/loot_modifiers/" + id.m_135815_() + ".json")) {
                Codec<? extends IGlobalLootModifier> codec = codecs.m_7745_(new ResourceLocation(json.get("type").getAsString()));
                if (codec == null) {
                    LOGGER.warn("Unknown global loot modifier type in {}: {}", id, json.get("type"));
                    continue;
                }
                codec.parse(JsonOps.INSTANCE, json).resultOrPartial(error -> LOGGER.warn("Could not decode loot modifier {}: {}", id, error))
                        .ifPresent(modifiers::add);
            }
        }
        lootModifiers = modifiers;
        return modifiers;
    }

    private static List<JsonObject> readAll(String path) {
        List<JsonObject> out = new ArrayList<>();
        try {
            Enumeration<URL> files = ForgeHooks.class.getClassLoader().getResources(path);
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    out.add(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
        return out;
    }
}
