/*
 * Crop block serving three crop ids; each id is mapped back to its seed item id through
 * CROPS_BY_SEED. The seed id is kept per block and resolved through Axiom.ITEM_MAP whenever the
 * crop asks for its seed item.
 */
package dev.axiom.industrial;

import java.util.Map;

import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class HybridCropBlock extends CropBlock {
    public static final Map<String, String> CROPS_BY_SEED = Map.of(
            "hybrid_wheat_seeds", "hybrid_wheat_crop",
            "oilseed_seeds", "oilseed_crop",
            "flax_seeds", "flax_crop");

    private final String seed;

    public HybridCropBlock(String cropId) {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50092_));
        // Reverse lookup by value: a crop id that is not in the map throws from orElseThrow at
        // construction, and because the values are distinct at most one entry matches.
        seed = CROPS_BY_SEED.entrySet().stream()
                .filter(entry -> entry.getValue().equals(cropId))
                .findFirst()
                .orElseThrow()
                .getKey();
    }

    @Override
    protected ItemLike m_6404_() {
        // Resolved at call time through ITEM_MAP rather than stored as an item in the constructor.
        return Axiom.ITEM_MAP.get(seed).get();
    }
}
