// Stand-in for Minecraft net.minecraft.world.level.storage.loot.LootTable: members this mod calls, plain behaviour.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraftforge.common.ForgeHooks;

/**
 * A loot table. Tables read from data JSON are rolled by a plain evaluator: pools with whole or {min, max} rolls,
 * conditions and entries drawn by weight, "item" and "alternatives" entries, "set_count" and the conditions
 * "block_state_property", "random_chance", "survives_explosion" and "match_tool" (by enchantments). Then Forge's
 * global loot modifiers run.
 */
public class LootTable {
    public static final LootTable f_79105_ = new LootTable(LootContextParamSets.f_81411_, null, false, null);

    private final LootContextParamSet paramSet;
    private final ResourceLocation id;
    private final boolean dropsBlock;
    private final JsonObject json;

    private LootTable(LootContextParamSet paramSet, ResourceLocation id, boolean dropsBlock, JsonObject json) {
        this.paramSet = paramSet;
        this.id = id;
        this.dropsBlock = dropsBlock;
        this.json = json;
    }

    static LootTable selfDrop(ResourceLocation id) {
        return new LootTable(LootContextParamSets.f_81421_, id, true, null);
    }

    static LootTable fromJson(ResourceLocation id, JsonObject json) {
        boolean block = !json.has("type") || json.get("type").getAsString().equals("minecraft:block");
        return new LootTable(block ? LootContextParamSets.f_81421_ : LootContextParamSets.f_81411_, id, false, json);
    }

    public LootContextParamSet m_79122_() { return paramSet; }

    public ObjectArrayList<ItemStack> m_287195_(LootParams params) {
        return modified(new LootContext(params, id));
    }

    /**
     * A seed of 0 makes a seeded random here, while Minecraft treats 0 as no seed and uses the
     * level's random.
     */
    public ObjectArrayList<ItemStack> m_287214_(LootParams params, long seed) {
        return modified(new LootContext(params, id, RandomSource.m_216335_(seed)));
    }

    private ObjectArrayList<ItemStack> modified(LootContext context) {
        ObjectArrayList<ItemStack> items = new ObjectArrayList<>();
        m_79131_(context, items::add);
        return id == null ? items : ForgeHooks.modifyLoot(id, items, context);
    }

    /** The table's own rolls, without the loot modifiers. */
    public void m_79131_(LootContext context, Consumer<ItemStack> out) {
        ObjectArrayList<ItemStack> items = new ObjectArrayList<>();
        BlockState state = context.m_78953_(LootContextParams.f_81461_);
        if (dropsBlock && state != null) {
            ItemStack stack = new ItemStack(state.m_60734_());
            if (!stack.m_41619_()) items.add(stack);
        }
        // Table-level and pool-level "functions" and a pool's "bonus_rolls" are not read here,
        // though Minecraft applies them.
        if (json != null && json.has("pools")) {
            for (JsonElement p : json.getAsJsonArray("pools")) {
                JsonObject pool = p.getAsJsonObject();
                if (!conditions(pool, context)) continue;
                int rolls = pool.has("rolls") ? number(pool.get("rolls"), context.m_230907_()) : 1;
                for (int i = 0; i < rolls; i++) {
                    JsonObject entry = pick(pool.getAsJsonArray("entries"), context.m_230907_());
                    if (entry != null) roll(entry, context, items);
                }
            }
        }
        items.forEach(out);
    }

    /** One entry of a pool, drawn by its "weight" (1 when absent); null for none. */
    private static JsonObject pick(JsonArray entries, RandomSource random) {
        // Minecraft draws only among entries whose conditions pass, weighting each by weight plus
        // quality times luck. This stub draws over every entry by weight alone and checks
        // conditions afterwards, so a drawn entry that fails gives nothing.
        int total = 0;
        for (JsonElement entry : entries) total += weight(entry);
        if (total <= 0) return null;
        int drawn = entries.size() == 1 ? 0 : random.m_188503_(total);
        for (JsonElement entry : entries) if ((drawn -= weight(entry)) < 0) return entry.getAsJsonObject();
        return null;
    }

    private static int weight(JsonElement entry) {
        return entry.getAsJsonObject().has("weight") ? entry.getAsJsonObject().get("weight").getAsInt() : 1;
    }

    /** Rolls one entry; true when it applied (an "alternatives" entry stops at its first child that applies). */
    private static boolean roll(JsonObject entry, LootContext context, ObjectArrayList<ItemStack> items) {
        if (!conditions(entry, context)) return false;
        String type = entry.get("type").getAsString();
        if (type.equals("minecraft:alternatives")) {
            for (JsonElement child : entry.getAsJsonArray("children")) if (roll(child.getAsJsonObject(), context, items)) return true;
            return false;
        }
        // Any other entry type gives nothing and counts as not applied; in Minecraft an "empty"
        // entry applies, so it ends an "alternatives" entry, and "tag" and "loot_table" entries
        // give items.
        if (!type.equals("minecraft:item")) return false;
        Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(entry.get("name").getAsString()));
        int count = 1;
        // Only "set_count" is read, and its "add" flag is ignored; Minecraft runs every listed
        // function, such as "explosion_decay" or "apply_bonus".
        if (entry.has("functions")) for (JsonElement f : entry.getAsJsonArray("functions")) {
            JsonObject function = f.getAsJsonObject();
            if (function.get("function").getAsString().equals("minecraft:set_count") && conditions(function, context))
                count = number(function.get("count"), context.m_230907_());
        }
        if (count > 0) items.add(new ItemStack(item, count));
        return true;
    }

    private static int number(JsonElement value, RandomSource random) {
        if (value.isJsonPrimitive()) return value.getAsInt();
        JsonObject range = value.getAsJsonObject();
        int min = range.get("min").getAsInt(), max = range.get("max").getAsInt();
        return min + random.m_188503_(max - min + 1);
    }

    private static boolean conditions(JsonObject holder, LootContext context) {
        if (!holder.has("conditions")) return true;
        for (JsonElement c : holder.getAsJsonArray("conditions")) if (!condition(c.getAsJsonObject(), context)) return false;
        return true;
    }

    private static boolean condition(JsonObject condition, LootContext context) {
        switch (condition.get("condition").getAsString()) {
            // Always passes here; Minecraft passes with chance 1 divided by the explosion radius
            // when that parameter is set.
            case "minecraft:survives_explosion": return true;
            case "minecraft:random_chance": return context.m_230907_().m_188501_() < condition.get("chance").getAsFloat();
            case "minecraft:block_state_property": {
                BlockState state = context.m_78953_(LootContextParams.f_81461_);
                if (state == null || !BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().equals(condition.get("block").getAsString())) return false;
                if (!condition.has("properties")) return true;
                for (Map.Entry<String, JsonElement> wanted : condition.getAsJsonObject("properties").entrySet()) {
                    Property<?> property = null;
                    for (Property<?> p : state.m_61147_()) if (p.m_61708_().equals(wanted.getKey())) property = p;
                    // Only an exact value is read. A {min, max} range, which Minecraft accepts,
                    // makes getAsString throw here.
                    if (property == null || !name(state, property).equals(wanted.getValue().getAsString())) return false;
                }
                return true;
            }
            case "minecraft:match_tool": return matchesTool(context.m_78953_(LootContextParams.f_81463_), condition.getAsJsonObject("predicate"));
            // Conditions such as "inverted", "any_of" or "table_bonus", which Minecraft evaluates,
            // throw here instead.
            default: throw new IllegalStateException("Loot condition not read by the stand-in: " + condition.get("condition"));
        }
    }

    /** An item predicate with "enchantments": each named enchantment's level on the stack is within its "levels". */
    private static boolean matchesTool(ItemStack tool, JsonObject predicate) {
        // Minecraft's item predicate also reads keys such as "items", "tag", "count" and
        // "stored_enchantments", which throw here.
        for (String key : predicate.keySet())
            if (!key.equals("enchantments")) throw new IllegalStateException("Item predicate not read by the stand-in: " + key);
        if (tool == null) return false;
        if (!predicate.has("enchantments")) return true;
        ListTag list = tool.m_41783_() == null ? new ListTag() : tool.m_41783_().m_128437_("Enchantments", 10);
        for (JsonElement e : predicate.getAsJsonArray("enchantments")) {
            JsonObject wanted = e.getAsJsonObject();
            int level = 0;
            for (int i = 0; i < list.size(); i++)
                if (list.m_128728_(i).m_128461_("id").equals(wanted.get("enchantment").getAsString())) level = list.m_128728_(i).m_128451_("lvl");
            // The enchantment must be on the stack; "levels" is an exact level or a {min, max} range.
            JsonElement levels = wanted.get("levels");
            JsonObject range = levels == null ? new JsonObject() : levels.isJsonObject() ? levels.getAsJsonObject() : null;
            int min = range == null ? levels.getAsInt() : range.has("min") ? range.get("min").getAsInt() : 1;
            int max = range == null ? levels.getAsInt() : range.has("max") ? range.get("max").getAsInt() : Integer.MAX_VALUE;
            if (level == 0 || level < min || level > max) return false;
        }
        return true;
    }

    private static <T extends Comparable<T>> String name(BlockState state, Property<T> property) {
        return property.m_6940_(state.m_61143_(property));
    }
}
