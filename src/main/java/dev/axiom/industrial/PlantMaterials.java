/*
 * Groups copper blocks so that every oxidation stage and its waxed counterpart count as the same
 * blueprint material. A fixed identity map sends each variant to the first block of its group, and
 * two blocks match when they are identical or share a group. String-id and item-stack overloads
 * resolve ids through PlantLayouts.key before comparing blocks.
 */
package dev.axiom.industrial;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Treats every oxidation and waxed variant of a copper block form as the same blueprint material. */
public final class PlantMaterials {
    /**
     * Built once, with four groups of eight variants each, and read-only afterwards.
     */
    private static final Map<Block, Block> COPPER_FORMS = copperForms();

    private static Map<Block, Block> copperForms() {
        var forms = new IdentityHashMap<Block, Block>();
        add(forms, Blocks.f_152504_, Blocks.f_152503_, Blocks.f_152502_, Blocks.f_152501_, Blocks.f_152571_, Blocks.f_152573_, Blocks.f_152572_, Blocks.f_152574_);
        add(forms, Blocks.f_152510_, Blocks.f_152509_, Blocks.f_152508_, Blocks.f_152507_, Blocks.f_152578_, Blocks.f_152577_, Blocks.f_152576_, Blocks.f_152575_);
        add(forms, Blocks.f_152566_, Blocks.f_152565_, Blocks.f_152564_, Blocks.f_152563_, Blocks.f_152582_, Blocks.f_152581_, Blocks.f_152580_, Blocks.f_152579_);
        add(forms, Blocks.f_152570_, Blocks.f_152569_, Blocks.f_152568_, Blocks.f_152567_, Blocks.f_152586_, Blocks.f_152585_, Blocks.f_152584_, Blocks.f_152583_);
        return Collections.unmodifiableMap(forms);
    }

    private static void add(Map<Block, Block> forms, Block... variants) {
        // variants[0] is the canonical block of each group.
        for (Block variant : variants) forms.put(variant, variants[0]);
    }

    public static boolean matches(Block expected, Block actual) {
        // Blocks outside the copper groups match only themselves.
        if (expected == actual) return true;
        var form = COPPER_FORMS.get(expected);
        // A missing expected form fails, even though a missing actual form would also be null.
        return form != null && form == COPPER_FORMS.get(actual);
    }

    public static boolean matches(String expectedId, BlockState actual) {
        var expected = PlantLayouts.key(expectedId);
        // An unregistered id returns false here, unlike PlantLayouts.state, which throws.
        return BuiltInRegistries.f_256975_.m_7804_(expected) &&
                matches(BuiltInRegistries.f_256975_.m_7745_(expected), actual.m_60734_());
    }

    public static boolean matchesItem(String expectedId, ItemStack stack) {
        // Empty stacks and non-block items never match, and the block's default state is compared.
        return !stack.m_41619_() && stack.m_41720_() instanceof BlockItem item && matches(expectedId, item.m_40614_().m_49966_());
    }

    public static boolean acceptsCopperVariants(String expectedId) {
        var expected = PlantLayouts.key(expectedId);
        // True when the id names a block in any copper group.
        return BuiltInRegistries.f_256975_.m_7804_(expected) && COPPER_FORMS.containsKey(BuiltInRegistries.f_256975_.m_7745_(expected));
    }

    private PlantMaterials() {}
}
