// Stand-in for Minecraft net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: members this mod calls, plain behaviour.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A saved box of blocks (structure NBT: size, palette, blocks with optional block-entity nbt). */
public class StructureTemplate {
    private record Block(BlockPos pos, BlockState state, CompoundTag nbt) {
    }

    private final Vec3i size;
    private final List<Block> blocks = new ArrayList<>();

    /**
     * Reads one "palette" list and the "blocks"; Minecraft also reads a "palettes" list holding
     * several palettes, and the "entities", both of which this stub drops.
     */
    StructureTemplate(CompoundTag tag) {
        ListTag size = tag.m_128437_("size", Tag.f_178196_);
        this.size = size.size() == 3 ? new Vec3i(i(size, 0), i(size, 1), i(size, 2)) : new Vec3i(0, 0, 0);
        List<BlockState> palette = new ArrayList<>();
        for (Tag t : tag.m_128437_("palette", Tag.f_178203_)) palette.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), (CompoundTag) t));
        for (Tag t : tag.m_128437_("blocks", Tag.f_178203_)) {
            CompoundTag b = (CompoundTag) t;
            ListTag pos = b.m_128437_("pos", Tag.f_178196_);
            BlockPos at = new BlockPos(i(pos, 0), i(pos, 1), i(pos, 2));
            blocks.add(new Block(at, palette.get(b.m_128451_("state")), b.m_128441_("nbt") ? b.m_128469_("nbt") : null));
        }
    }

    private static int i(ListTag list, int index) { return ((NumericTag) list.get(index)).m_7047_(); }

    public Vec3i m_163801_() { return size; }

    /** Sets every saved block at pos + its offset with the flags, then loads saved block-entity nbt. */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        // The settings, pivot and random are ignored, so no rotation, mirror or processors apply
        // and no entities spawn, unlike Minecraft's placement.
        if (blocks.isEmpty()) return false;
        for (Block b : blocks) {
            BlockPos at = pos.m_7918_(b.pos.m_123341_(), b.pos.m_123342_(), b.pos.m_123343_());
            level.m_7731_(at, b.state, flags);
            if (b.nbt != null) {
                BlockEntity entity = level.m_7702_(at);
                if (entity != null) {
                    CompoundTag data = b.nbt.m_6426_();
                    data.m_128405_("x", at.m_123341_());
                    data.m_128405_("y", at.m_123342_());
                    data.m_128405_("z", at.m_123343_());
                    entity.m_142466_(data);
                }
            }
        }
        return true;
    }
}
