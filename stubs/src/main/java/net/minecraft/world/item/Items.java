// Stand-in for Minecraft Items: members this mod calls, plain behaviour.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluids;

/** Vanilla items the mod names, registered into BuiltInRegistries ITEM, plus a block item for every vanilla block. */
public final class Items {
    static {
        try {
            // Vanilla blocks must exist before their items.
            Class.forName("net.minecraft.world.level.block.Blocks", true, Items.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static final java.util.Set<String> NO_ITEM = java.util.Set.of("air", "cave_air", "void_air", "water", "lava", "fire");

    /**
     * Air is a plain Item here; in Minecraft it is an AirItem bound to the air block.
     */
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_41829_ = block("bedrock");
    public static final Item f_42329_ = block("dirt");
    public static final Item f_42594_ = block("cobblestone");
    public static final Item f_41904_ = block("glass");
    public static final Item f_41905_ = block("lapis_ore");
    public static final Item f_42127_ = block("barrier");
    /**
     * Apple, and foods such as potato, beef or cod registered by item() below, carry no food
     * properties here, unlike Minecraft, where they are edible.
     */
    public static final Item f_42410_ = item("apple");
    public static final Item f_42404_ = namedBlock("wheat_seeds", "wheat");
    public static final Item f_42398_ = item("stick");
    public static final Item f_42413_ = item("coal");
    public static final Item f_42414_ = item("charcoal");
    public static final Item f_42415_ = item("diamond");
    public static final Item f_42416_ = item("iron_ingot");
    public static final Item f_42417_ = item("gold_ingot");
    public static final Item f_151052_ = item("copper_ingot");
    public static final Item f_42585_ = item("blaze_rod");
    public static final Item f_42545_ = item("ender_eye");
    public static final Item f_42406_ = register("bread", new Item(new Item.Properties().m_41489_(food(5, 0.6F))));
    /**
     * Carrot and sweet berries are only food items here; in Minecraft they also plant their crop
     * or bush block.
     */
    public static final Item f_42619_ = register("carrot", new Item(new Item.Properties().m_41489_(food(3, 0.6F))));
    public static final Item f_42799_ = register("sweet_berries", new Item(new Item.Properties().m_41489_(food(2, 0.1F))));
    /**
     * Shears is a plain Item with durability here, not Minecraft's ShearsItem, so it has none of
     * that class's shearing or mining behaviour.
     */
    public static final Item f_42574_ = register("shears", new Item(new Item.Properties().m_41503_(238)));
    public static final Item f_42427_ = register("stone_pickaxe", new PickaxeItem(Tiers.STONE, 1, -2.8F, new Item.Properties()));
    public static final Item f_42385_ = register("iron_pickaxe", new PickaxeItem(Tiers.IRON, 1, -2.8F, new Item.Properties()));
    public static final Item f_42390_ = register("diamond_pickaxe", new PickaxeItem(Tiers.DIAMOND, 1, -2.8F, new Item.Properties()));
    public static final Item f_42392_ = register("diamond_hoe", new HoeItem(Tiers.DIAMOND, -3, 0.0F, new Item.Properties()));
    public static final Item f_42395_ = register("netherite_pickaxe", new PickaxeItem(Tiers.NETHERITE, 1, -2.8F, new Item.Properties().m_41486_()));
    public static final Item f_42446_ = register("bucket", new BucketItem(Fluids.f_76191_, new Item.Properties().m_41487_(16)));
    public static final Item f_42447_ = register("water_bucket", new BucketItem(Fluids.f_76193_, new Item.Properties().m_41495_(f_42446_).m_41487_(1)));

    static {
        register("lava_bucket", new BucketItem(Fluids.f_76195_, new Item.Properties().m_41495_(f_42446_).m_41487_(1)));
        namedBlock("redstone", "redstone_wire");
        item("clay_ball");
        item("brick");
        item("raw_copper");
        // More vanilla goods: a block's item where that block is registered, else a plain item.
        for (String id : new String[]{"oak_log", "birch_log", "spruce_log", "white_wool", "brown_mushroom", "red_mushroom", "pumpkin", "ice", "kelp"})
            block(id);
        for (String id : new String[]{"lapis_lazuli", "quartz", "flint", "string", "leather", "paper", "slime_ball", "bone_meal", "wheat",
                "potato", "beetroot", "sugar", "cocoa_beans", "dried_kelp", "beef", "porkchop", "chicken", "mutton", "cod", "salmon",
                "melon_slice", "beetroot_seeds", "pumpkin_seeds", "melon_seeds", "bowl"})
            item(id);
        // Egg, snowball and milk bucket are plain items here; in Minecraft they can be thrown or
        // drunk.
        register("egg", new Item(new Item.Properties().m_41487_(16)));
        register("snowball", new Item(new Item.Properties().m_41487_(16)));
        register("milk_bucket", new Item(new Item.Properties().m_41495_(f_42446_).m_41487_(1)));
        for (Block block : BuiltInRegistries.f_256975_) {
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(block);
            // Fluids, air and wall-mounted variants have no item of their own.
            if (NO_ITEM.contains(id.m_135815_()) || id.m_135815_().contains("wall_")) continue;
            if (!Item.f_41373_.containsKey(block) && !BuiltInRegistries.f_257033_.m_7804_(id))
                register(id.m_135815_(), new BlockItem(block, new Item.Properties()));
        }
    }

    private Items() {}

    private static Item item(String id) { return register(id, new Item(new Item.Properties())); }

    /** The block item of a vanilla block; a plain item when no such block is registered. */
    private static Item block(String id) {
        ResourceLocation key = new ResourceLocation(id);
        Block block = BuiltInRegistries.f_256975_.m_7804_(key) ? BuiltInRegistries.f_256975_.m_7745_(key) : null;
        return register(id, block == null ? new Item(new Item.Properties()) : new BlockItem(block, new Item.Properties()));
    }

    /** An item that places a block of another name (seeds, redstone); a plain item when no such block is registered. */
    private static Item namedBlock(String id, String blockId) {
        ResourceLocation key = new ResourceLocation(blockId);
        return register(id, BuiltInRegistries.f_256975_.m_7804_(key)
                ? new ItemNameBlockItem(BuiltInRegistries.f_256975_.m_7745_(key), new Item.Properties()) : new Item(new Item.Properties()));
    }

    private static net.minecraft.world.food.FoodProperties food(int nutrition, float saturation) {
        return new net.minecraft.world.food.FoodProperties.Builder().m_38760_(nutrition).m_38758_(saturation).m_38767_();
    }

    private static Item register(String id, Item item) {
        return Registry.m_122965_(BuiltInRegistries.f_257033_, id, item);
    }
}
