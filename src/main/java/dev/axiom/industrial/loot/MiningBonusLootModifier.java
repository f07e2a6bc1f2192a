/*
 * Global loot modifier that asks MiningLootHooks for a bonus stack and appends it to the generated
 * loot; its codec carries only the inherited conditions, so a data entry configures nothing beyond
 * them.
 */
package dev.axiom.industrial.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

public final class MiningBonusLootModifier extends LootModifier {
    public static final Codec<MiningBonusLootModifier> CODEC = RecordCodecBuilder.create(
            instance -> codecStart(instance).apply(instance, MiningBonusLootModifier::new));

    public MiningBonusLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        // bonus yields f_41583_ unless the innermost open break scope matches this loot context
        // and its single roll wins.
        ItemStack bonus = MiningLootHooks.bonus(context);
        // Stacks for which m_41619_ holds are not added, so a lost or ineligible roll leaves the
        // list unchanged.
        if (!bonus.m_41619_()) {
            loot.add(bonus);
        }
        return loot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
