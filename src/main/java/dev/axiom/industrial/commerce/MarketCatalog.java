/*
 * Builds the buy list and works out sell prices. offers() lazily merges three price sources into
 * one map sorted by id, on first call. These are vanilla basics, catalog foods and decor blocks.
 * It caches both the offers whose items are registered and the full id-to-price map. sellPrice
 * uses that map and adds rules of its own: blocked and customized stacks get nothing, list prices
 * are quartered, other axiom items get fixed fallback prices, and worn tools are scaled down.
 */
package dev.axiom.industrial.commerce;

import dev.axiom.industrial.Content;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraftforge.registries.ForgeRegistries;

/** Market of fixed survival basics, culinary foods and decor blocks that exist in the item registry. */
public final class MarketCatalog {
    public record Offer(String id, int price) {
        public ItemStack stack(int count) {
            return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(id)), count);
        }
    }

    private static final Map<String, Integer> BASICS = Map.ofEntries(
        Map.entry("cobblestone", 2), Map.entry("stone", 3), Map.entry("sand", 3), Map.entry("gravel", 3),
        Map.entry("dirt", 2), Map.entry("oak_log", 12), Map.entry("birch_log", 12), Map.entry("spruce_log", 12),
        Map.entry("glass", 8), Map.entry("coal", 12), Map.entry("charcoal", 12), Map.entry("iron_ingot", 48),
        Map.entry("copper_ingot", 24), Map.entry("gold_ingot", 96), Map.entry("redstone", 20),
        Map.entry("lapis_lazuli", 24), Map.entry("quartz", 32), Map.entry("clay_ball", 8), Map.entry("brick", 12),
        Map.entry("flint", 10), Map.entry("string", 12), Map.entry("leather", 24), Map.entry("white_wool", 24),
        Map.entry("paper", 10), Map.entry("slime_ball", 36), Map.entry("bone_meal", 8), Map.entry("wheat", 8),
        Map.entry("carrot", 8), Map.entry("potato", 8), Map.entry("beetroot", 8), Map.entry("apple", 12),
        Map.entry("sugar", 10), Map.entry("cocoa_beans", 16), Map.entry("kelp", 6), Map.entry("dried_kelp", 8),
        Map.entry("beef", 18), Map.entry("porkchop", 18), Map.entry("chicken", 14), Map.entry("mutton", 18),
        Map.entry("cod", 14), Map.entry("salmon", 16), Map.entry("egg", 8), Map.entry("sweet_berries", 8),
        Map.entry("brown_mushroom", 10), Map.entry("red_mushroom", 10), Map.entry("melon_slice", 6),
        Map.entry("pumpkin", 16), Map.entry("wheat_seeds", 4), Map.entry("beetroot_seeds", 4),
        Map.entry("pumpkin_seeds", 4), Map.entry("melon_seeds", 4), Map.entry("bowl", 6), Map.entry("bucket", 144),
        Map.entry("milk_bucket", 168), Map.entry("snowball", 2), Map.entry("ice", 8));
    private static final Set<String> FORBIDDEN = Set.of(
        "air", "bedrock", "barrier", "command_block", "repeating_command_block", "chain_command_block",
        "command_block_minecart", "structure_block", "structure_void", "jigsaw", "debug_stick", "light",
        "knowledge_book", "spawner", "end_portal_frame", "reinforced_deepslate");

    /**
     * Both stay null until the first offers() call, then never change.
     */
    private static List<Offer> offers; private static Map<String, Integer> prices;

    /**
     * Synchronized so concurrent first calls build the cache only once.
     */
    public static synchronized List<Offer> offers() {
        if (offers != null) return offers;
        var values = new TreeMap<String, Integer>();
        BASICS.forEach((id, price) -> values.put("minecraft:" + id, price));
        // Food price is nutrition times 18 with a floor of 24. Nutrition 1 gives 24 and nutrition
        // 4 gives 72.
        CulinaryItems.FOODS.forEach((id, food) -> values.put("axiom:" + id, Math.max(24, food.nutrition() * 18)));
        for (var def : Content.BLOCKS) {
            // Decor that is also a precision part is skipped. A decor block of tier 2 costs 80 +
            // 2*32 = 144, and it replaces any food price under the same id.
            if (CommerceContent.DECOR.contains(def.id()) && !CommerceContent.PRECISION_PARTS.contains(def.id()))
                values.put("axiom:" + def.id(), 80 + def.tier() * 32);
        }
        var result = new ArrayList<Offer>();
        // Only registered items become offers, but prices keeps every id, including ones without
        // an item.
        values.forEach((id, price) -> {
            if (ForgeRegistries.ITEMS.containsKey(new ResourceLocation(id))) result.add(new Offer(id, price));
        });
        // Both are copied into immutable collections before being cached, so callers can't change
        // them.
        offers = List.copyOf(result); prices = Map.copyOf(values); return offers;
    }

    public static int sellPrice(ItemStack stack) {
        if (stack.m_41619_()) return 0;
        var id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Because && binds tighter than ||, a stack sells for 0 if it has no id, if it is a
        // forbidden vanilla item, or if it is a spawn egg.
        if (id == null || id.m_135827_().equals("minecraft") && FORBIDDEN.contains(id.m_135815_())
            || stack.m_41720_() instanceof SpawnEggItem) return 0;
        // Any tag key besides "Damage" makes the stack unsellable, so only plain or merely worn
        // items are bought.
        if (stack.m_41782_() && stack.m_41783_().m_128431_().stream().anyMatch(key -> !key.equals("Damage"))) return 0;
        // offers() must run first because it is what fills prices. Listed items sell for a quarter
        // of their price, at least 1, so iron_ingot 48 sells for 12 and cobblestone 2 sells for 1.
        // Unlisted items default to 1.
        offers(); int price = prices.containsKey(id.toString()) ? Math.max(1, prices.get(id.toString()) / 4) : 1;
        if (id.m_135827_().equals("axiom") && !prices.containsKey(id.toString())) {
            price = 12;
            // An unlisted axiom block sells for 24 + tier*48, so tier 3 gives 168. Other unlisted
            // axiom items start at 12.
            for (var def : Content.BLOCKS) if (def.id().equals(id.m_135815_())) { price = 24 + def.tier() * 48; break; }
            // These suffix checks run after the block lookup and override it, and "_vehicle" is
            // checked last.
            if (id.m_135815_().endsWith("_module")) price = 48; if (id.m_135815_().endsWith("_vehicle")) price = 1200;
        }
        // Worn items are scaled by the durability they have left, with a floor of 1. A price of
        // 100 with max 250 and 50 damage gives 100*200/250 = 80.
        if (stack.m_41763_()) price = Math.max(1, price * (stack.m_41776_() - stack.m_41773_()) / Math.max(1, stack.m_41776_()));
        return price;
    }
    private MarketCatalog() {}
}
