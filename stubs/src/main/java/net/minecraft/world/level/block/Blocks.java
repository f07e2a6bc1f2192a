// Stand-in for Minecraft Blocks: members this mod calls, plain behaviour.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

public class Blocks {
    private static final List<Block> COPPER = new ArrayList<>();
    public static final Block f_50016_ = register("air", new AirBlock(Properties.m_284310_().m_60910_().air()));
    public static final Block f_50069_ = register("stone", new Block(rock(1.5F, 6.0F)));
    public static final Block f_152550_ = register("deepslate", new Block(rock(3.0F, 6.0F)));
    /**
     * A plain Block here, so it has no snowy property and does not spread as Minecraft's grass
     * does.
     */
    public static final Block f_50440_ = register("grass_block", new Block(Properties.m_284310_().m_60978_(0.6F)));
    public static final Block f_50493_ = register("dirt", new Block(Properties.m_284310_().m_60978_(0.5F)));
    public static final Block f_50652_ = register("cobblestone", new Block(rock(2.0F, 6.0F)));
    public static final Block f_50752_ = register("bedrock", new Block(Properties.m_284310_().m_60913_(-1.0F, 3600000.0F)));
    public static final Block f_49990_ = register("water", new LiquidBlock(Fluids.f_76193_, fluid()));
    public static final Block f_49991_ = register("lava", new LiquidBlock(Fluids.f_76195_, fluid()));
    public static final Block f_49996_ = register("iron_ore", new Block(rock(3.0F, 3.0F)));
    public static final Block f_152468_ = register("deepslate_iron_ore", new Block(rock(4.5F, 3.0F)));
    /**
     * Leaves are plain blocks here, lacking Minecraft's distance and persistent properties and
     * decay.
     */
    public static final Block f_50050_ = register("oak_leaves", new Block(leaves()));
    public static final Block f_50052_ = register("birch_leaves", new Block(leaves()));
    public static final Block f_50055_ = register("dark_oak_leaves", new Block(leaves()));
    public static final Block f_50058_ = register("glass", new GlassBlock(Properties.m_284310_().m_60978_(0.3F).m_60955_()));
    public static final Block f_50074_ = register("gold_block", new Block(rock(3.0F, 6.0F)));
    public static final Block f_50075_ = register("iron_block", new Block(rock(5.0F, 6.0F).m_60918_(SoundType.f_56743_)));
    public static final Block f_50080_ = register("obsidian", new Block(rock(50.0F, 1200.0F)));
    public static final Block f_50085_ = register("spawner", new SpawnerBlock(rock(5.0F, 5.0F).m_60955_()));
    public static final Block f_50087_ = register("chest", new ChestBlock(Properties.m_284310_().m_60978_(2.5F)));
    public static final Block f_50091_ = register("crafting_table", new Block(Properties.m_284310_().m_60978_(2.5F)));
    public static final Block f_50092_ = register("wheat", new CropBlock(Properties.m_284310_().m_60910_().m_60977_().m_60913_(0.0F, 0.0F)));
    public static final Block f_50093_ = register("farmland", new FarmBlock(Properties.m_284310_().m_60978_(0.6F)));
    public static final Block f_50141_ = register("glowstone", new Block(Properties.m_284310_().m_60978_(0.3F).m_60953_(state -> 15)));
    public static final Block f_50156_ = register("rail", new RailBlock(Properties.m_284310_().m_60910_().m_60978_(0.7F)));
    public static final Block f_50183_ = register("iron_bars", new Block(rock(5.0F, 6.0F).m_60955_()));
    public static final Block f_50222_ = register("stone_bricks", new Block(rock(1.5F, 6.0F)));
    public static final Block f_50223_ = register("mossy_stone_bricks", new Block(rock(1.5F, 6.0F)));
    public static final Block f_50224_ = register("cracked_stone_bricks", new Block(rock(1.5F, 6.0F)));
    /**
     * A plain Block, so it does not slow entities inside it as Minecraft's cobweb does.
     */
    public static final Block f_50033_ = register("cobweb", new Block(Properties.m_284310_().m_60910_().m_60999_().m_60978_(4.0F)));
    /**
     * Minecraft's brewing stand also gives off light level 1 and holds a block entity; this one
     * does neither.
     */
    public static final Block f_50255_ = register("brewing_stand", new Block(Properties.m_284310_().m_60978_(0.5F).m_60955_()));
    public static final Block f_50258_ = register("end_portal_frame", new Block(Properties.m_284310_().m_60913_(-1.0F, 3600000.0F)));
    public static final Block f_50330_ = register("redstone_block", new PoweredBlock(rock(5.0F, 6.0F)));
    public static final Block f_50332_ = register("hopper", new HopperBlock(rock(3.0F, 4.8F).m_60955_()));
    /**
     * A plain full block here, with none of Minecraft's slab type or waterlogged properties.
     */
    public static final Block f_50405_ = register("smooth_stone_slab", new Block(rock(2.0F, 6.0F)));
    public static final Block f_50470_ = register("smooth_stone", new Block(rock(2.0F, 6.0F)));
    public static final Block f_50682_ = register("soul_lantern", new Block(rock(3.5F, 3.5F).m_60955_().m_60953_(state -> 10)));
    public static final Block f_152505_ = register("copper_ore", new Block(rock(3.0F, 3.0F)));
    public static final Block f_152599_ = register("raw_copper_block", new Block(rock(5.0F, 6.0F)));
    /**
     * Copper blocks, stairs and slabs are all plain blocks here: none oxidize on random ticks, and
     * the stairs and slabs lack Minecraft's shape properties.
     */
    public static final Block f_152504_ = copper("copper_block");
    public static final Block f_152503_ = copper("exposed_copper");
    public static final Block f_152502_ = copper("weathered_copper");
    public static final Block f_152501_ = copper("oxidized_copper");
    public static final Block f_152510_ = copper("cut_copper");
    public static final Block f_152509_ = copper("exposed_cut_copper");
    public static final Block f_152508_ = copper("weathered_cut_copper");
    public static final Block f_152507_ = copper("oxidized_cut_copper");
    public static final Block f_152566_ = copper("cut_copper_stairs");
    public static final Block f_152565_ = copper("exposed_cut_copper_stairs");
    public static final Block f_152564_ = copper("weathered_cut_copper_stairs");
    public static final Block f_152563_ = copper("oxidized_cut_copper_stairs");
    public static final Block f_152570_ = copper("cut_copper_slab");
    public static final Block f_152569_ = copper("exposed_cut_copper_slab");
    public static final Block f_152568_ = copper("weathered_cut_copper_slab");
    public static final Block f_152567_ = copper("oxidized_cut_copper_slab");
    public static final Block f_152571_ = copper("waxed_copper_block");
    public static final Block f_152573_ = copper("waxed_exposed_copper");
    public static final Block f_152572_ = copper("waxed_weathered_copper");
    public static final Block f_152574_ = copper("waxed_oxidized_copper");
    public static final Block f_152578_ = copper("waxed_cut_copper");
    public static final Block f_152577_ = copper("waxed_exposed_cut_copper");
    public static final Block f_152576_ = copper("waxed_weathered_cut_copper");
    public static final Block f_152575_ = copper("waxed_oxidized_cut_copper");
    public static final Block f_152582_ = copper("waxed_cut_copper_stairs");
    public static final Block f_152581_ = copper("waxed_exposed_cut_copper_stairs");
    public static final Block f_152580_ = copper("waxed_weathered_cut_copper_stairs");
    public static final Block f_152579_ = copper("waxed_oxidized_cut_copper_stairs");
    public static final Block f_152586_ = copper("waxed_cut_copper_slab");
    public static final Block f_152585_ = copper("waxed_exposed_cut_copper_slab");
    public static final Block f_152584_ = copper("waxed_weathered_cut_copper_slab");
    public static final Block f_152583_ = copper("waxed_oxidized_cut_copper_slab");

    static {
        // Named only by the mod's process data (the crusher's recipes), so they have no field here.
        register("gravel", new Block(Properties.m_284310_().m_60978_(0.6F)));
        // Like gravel above, sand is a plain block here, so neither falls when unsupported as in
        // Minecraft.
        register("sand", new Block(Properties.m_284310_().m_60978_(0.5F)));
        // Tags are filled in code here, whereas Minecraft loads them from data packs; each tag
        // holds just the blocks listed.
        tag(BlockTags.f_13035_, f_50050_, f_50052_, f_50055_);
        tag(BlockTags.f_13034_, f_50156_);
        tag(BlockTags.f_144282_, f_50069_, f_152550_, f_50652_, f_49996_, f_152468_, f_50074_, f_50075_, f_50080_, f_50085_,
                f_50183_, f_50222_, f_50223_, f_50224_, f_50255_, f_50330_, f_50332_, f_50405_, f_50470_, f_50682_, f_152505_, f_152599_);
        tag(BlockTags.f_144282_, COPPER.toArray(Block[]::new));
        tag(BlockTags.f_144283_, f_50440_, f_50493_, f_50093_);
        tag(BlockTags.f_144280_, f_50087_, f_50091_);
        tag(BlockTags.f_144281_, f_50050_, f_50052_, f_50055_);
        tag(BlockTags.f_144286_, f_49996_, f_152468_, f_50075_, f_152505_, f_152599_);
        tag(BlockTags.f_144286_, COPPER.toArray(Block[]::new));
        tag(BlockTags.f_144285_, f_50074_);
        tag(BlockTags.f_144284_, f_50080_);
    }

    private static Properties rock(float destroyTime, float resistance) {
        return Properties.m_284310_().m_60999_().m_60913_(destroyTime, resistance);
    }

    private static Properties fluid() {
        return Properties.m_284310_().m_60910_().m_280170_().m_222994_().m_60978_(100.0F);
    }

    private static Properties leaves() {
        return Properties.m_284310_().m_60978_(0.2F).m_60955_();
    }

    private static Block copper(String id) {
        Block block = register(id, new Block(rock(3.0F, 6.0F).m_60918_(SoundType.f_56743_)));
        COPPER.add(block);
        return block;
    }

    private static Block register(String id, Block block) { return Registry.m_122965_(BuiltInRegistries.f_256975_, id, block); }

    private static void tag(TagKey<Block> tag, Block... blocks) {
        for (Block block : blocks) ((MappedRegistry<Block>) BuiltInRegistries.f_256975_).addToTag(tag, block);
    }
}
