/*
 * Global loot modifier that, for loot from a block in the f_13035_ tag whose table uses the
 * f_81421_ parameter set, turns some apples in the drop list into pears by rolling once per apple.
 * replaceApples does the conversion and works on any list and random source, and its count of
 * produced pears is ignored by doApply.
 */
package dev.axiom.industrial.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.axiom.industrial.Axiom;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

public final class PearLootModifier extends LootModifier {
    public static final Codec<PearLootModifier> CODEC = RecordCodecBuilder.create(
            instance -> codecStart(instance).apply(instance, PearLootModifier::new));

    public PearLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        BlockState state = context.m_78953_(LootContextParams.f_81461_);
        // A context without a block state skips the change; the parameter set is read from the
        // table found for getQueriedLootTableId.
        if (state != null && state.m_204336_(BlockTags.f_13035_)
                && context.m_278643_().m_278676_(context.getQueriedLootTableId()).m_79122_() == LootContextParamSets.f_81421_) {
            replaceApples(loot, context.m_230907_());
        }
        return loot;
    }

    /** Turns each apple into a pear with a chance of one in four and returns
     *  the number of pears produced. */
    public static int replaceApples(ObjectArrayList<ItemStack> loot, RandomSource random) {
        int produced = 0;
        // The bound is fixed before the loop, so pear stacks appended below are never scanned.
        int originalSize = loot.size();
        for (int i = 0; i < originalSize; i++) {
            ItemStack apple = loot.get(i);
            if (apple.m_150930_(Items.f_42410_) && !apple.m_41619_()) {
                int pears = 0;
                // One roll per item in the stack, each hitting when m_188503_(4) returns 0: a
                // stack of 3 apples with one hit gives pears = 1.
                for (int n = 0; n < apple.m_41613_(); n++) {
                    if (random.m_188503_(4) == 0) {
                        pears++;
                    }
                }
                if (pears != 0) {
                    ItemStack fruit = new ItemStack(Axiom.ITEM_MAP.get("pear").get(), pears);
                    // When m_41782_ holds, a copy of the apple's tag made by m_6426_ goes onto the
                    // pears.
                    if (apple.m_41782_()) {
                        fruit.m_41751_(apple.m_41783_().m_6426_());
                    }
                    produced += pears;
                    // If every apple hit, the pear stack takes the apple's slot; otherwise the
                    // slot gets a copy passed through m_41774_(pears) and the pears are appended,
                    // so the original stack object is never modified.
                    if (pears == apple.m_41613_()) {
                        loot.set(i, fruit);
                    } else {
                        ItemStack remaining = apple.m_41777_();
                        remaining.m_41774_(pears);
                        loot.set(i, remaining);
                        loot.add(fruit);
                    }
                }
            }
        }
        // Total pears over all apple stacks in the list.
        return produced;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
