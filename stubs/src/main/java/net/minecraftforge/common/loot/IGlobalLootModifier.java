// Stand-in for Forge IGlobalLootModifier: members this mod calls, plain behaviour.
package net.minecraftforge.common.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.datafixers.util.Pair;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public interface IGlobalLootModifier {
    /** Condition entries are not read by the stand-in: only an empty "conditions" list decodes. */
    Codec<LootItemCondition> LOOT_CONDITION_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<LootItemCondition, T>> decode(DynamicOps<T> ops, T input) {
            // Forge decodes each entry as a vanilla loot item condition, so modifiers with
            // conditions load there.
            return DataResult.error(() -> "Loot item conditions are not supported by the stand-in: " + input);
        }

        @Override
        public <T> DataResult<T> encode(LootItemCondition input, DynamicOps<T> ops, T prefix) {
            return DataResult.error(() -> "Loot item conditions are not supported by the stand-in: " + input);
        }
    };
    Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC =
            LOOT_CONDITION_CODEC.listOf().xmap(list -> list.toArray(new LootItemCondition[0]), List::of);

    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    Codec<? extends IGlobalLootModifier> codec();
}
