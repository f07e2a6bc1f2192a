// Stand-in for Minecraft RandomizableContainerBlockEntity: members this mod calls, plain behaviour.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public abstract class RandomizableContainerBlockEntity extends BlockEntity implements Container {
    protected ResourceLocation f_59605_;
    protected long f_59606_;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public static void m_222766_(BlockGetter level, RandomSource random, BlockPos pos, ResourceLocation table) {
        if (level.m_7702_(pos) instanceof RandomizableContainerBlockEntity container) container.m_59626_(table, random.m_188505_());
    }

    public void m_59626_(ResourceLocation table, long seed) {
        f_59605_ = table;
        f_59606_ = seed;
    }

    /** Fills the container from its loot table once (the table is then dropped), each stack into a random empty slot. */
    public void m_59640_(Player player) {
        if (f_59605_ == null || !(f_58857_ instanceof ServerLevel level)) return;
        LootTable table = level.m_7654_().m_278653_().m_278676_(f_59605_);
        f_59605_ = null;
        LootParams params = new LootParams.Builder(level).m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(f_58858_))
                .m_287289_(LootContextParams.f_81455_, player).m_287235_(table.m_79122_());
        long seed = f_59606_ == 0L ? level.m_213780_().m_188505_() : f_59606_;
        RandomSource random = RandomSource.m_216335_(seed);
        List<Integer> empty = new ArrayList<>();
        for (int i = 0; i < m_6643_(); i++) if (m_8020_(i).m_41619_()) empty.add(i);
        // Each stack goes whole into one random empty slot, and stacks left over once no empty
        // slot remains are lost; the game's fill also splits stacks and spreads them over the
        // empty slots.
        for (ItemStack stack : table.m_287214_(params, seed)) {
            if (empty.isEmpty()) break;
            m_6836_(empty.remove(random.m_188503_(empty.size())), stack);
        }
        m_6596_();
    }

    protected boolean m_59631_(CompoundTag tag) {
        if (!tag.m_128425_("LootTable", 8)) return false;
        f_59605_ = new ResourceLocation(tag.m_128461_("LootTable"));
        f_59606_ = tag.m_128454_("LootTableSeed");
        return true;
    }

    protected boolean m_59634_(CompoundTag tag) {
        if (f_59605_ == null) return false;
        tag.m_128359_("LootTable", f_59605_.toString());
        if (f_59606_ != 0L) tag.m_128356_("LootTableSeed", f_59606_);
        return true;
    }
}
