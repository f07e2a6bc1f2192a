// Stand-in for Minecraft net.minecraft.world.level.storage.loot.LootDataManager: members this mod calls, plain behaviour.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/**
 * Loot tables by id: the data pack's {@code data/<namespace>/loot_tables/<path>.json} on the classpath; vanilla leaves
 * (oak and dark oak drop an apple 1 time in 200); any other block table ("blocks/...") drops the block itself.
 */
public class LootDataManager implements LootDataResolver {
    private static final String APPLE_LEAVES = "{\"type\":\"minecraft:block\",\"pools\":[{\"rolls\":1,\"entries\":[{\"type\":\"minecraft:item\","
            + "\"name\":\"minecraft:apple\",\"conditions\":[{\"condition\":\"minecraft:random_chance\",\"chance\":0.005}]}]}]}";
    private final Map<ResourceLocation, LootTable> tables = new HashMap<>();

    @Override
    public LootTable m_278676_(ResourceLocation id) {
        if (id == null) return LootTable.f_79105_;
        return tables.computeIfAbsent(id, LootDataManager::load);
    }

    private static LootTable load(ResourceLocation key) {
        String path = "data/" + key.m_135827_() + "/loot_tables/" + key.m_135815_() + ".json";
        try (InputStream in = LootDataManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) return LootTable.fromJson(key, JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
        if (key.m_135827_().equals("minecraft") && key.m_135815_().startsWith("blocks/") && key.m_135815_().endsWith("_leaves")) {
            boolean apples = key.m_135815_().equals("blocks/oak_leaves") || key.m_135815_().equals("blocks/dark_oak_leaves");
            return LootTable.fromJson(key, JsonParser.parseString(apples ? APPLE_LEAVES : "{\"type\":\"minecraft:block\",\"pools\":[]}").getAsJsonObject());
        }
        // Block ids self-drop only here; Minecraft gives the empty table for any id it has not
        // loaded.
        return key.m_135815_().startsWith("blocks/") ? LootTable.selfDrop(key) : LootTable.f_79105_;
    }
}
