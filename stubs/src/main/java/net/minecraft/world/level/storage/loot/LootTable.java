// Stand-in for Minecraft net.minecraft.world.level.storage.loot.LootTable: members this mod calls, plain behaviour.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraftforge.common.ForgeHooks;

public class LootTable {
    public static final LootTable f_79105_ = new LootTable(LootContextParamSets.f_81411_, null, false);

    private final LootContextParamSet paramSet;
    private final ResourceLocation id;
    private final boolean dropsBlock;

    private LootTable(LootContextParamSet paramSet, ResourceLocation id, boolean dropsBlock) {
        this.paramSet = paramSet;
        this.id = id;
        this.dropsBlock = dropsBlock;
    }

    static LootTable selfDrop(ResourceLocation id) {
        return new LootTable(LootContextParamSets.f_81421_, id, true);
    }

    public LootContextParamSet m_79122_() { return paramSet; }

    public ObjectArrayList<ItemStack> m_287195_(LootParams params) {
        LootContext context = new LootContext(params, id);
        ObjectArrayList<ItemStack> items = new ObjectArrayList<>();
        BlockState state = context.m_78953_(LootContextParams.f_81461_);
        if (dropsBlock && state != null) {
            ItemStack stack = new ItemStack(state.m_60734_());
            if (!stack.m_41619_()) items.add(stack);
        }
        return id == null ? items : ForgeHooks.modifyLoot(id, items, context);
    }
}
