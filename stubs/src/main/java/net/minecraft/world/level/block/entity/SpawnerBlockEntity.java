// Stand-in for Minecraft SpawnerBlockEntity: members this mod calls, plain behaviour.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity {
    private final BaseSpawner spawner = new BaseSpawner() {
        // Events are dropped here; the game's spawner passes them to the level as block events.
        @Override public void m_142523_(Level level, BlockPos pos, int event) {}
    };

    public SpawnerBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.f_58932_, pos, state); }

    public BaseSpawner m_59801_() { return spawner; }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        spawner.m_151328_(f_58857_, f_58858_, tag);
    }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        spawner.m_186381_(tag);
    }
}
