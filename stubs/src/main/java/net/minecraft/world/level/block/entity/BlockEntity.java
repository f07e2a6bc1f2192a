// Stand-in for Minecraft BlockEntity: members this mod calls, plain behaviour.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;

public abstract class BlockEntity implements ICapabilityProvider {
    private final BlockEntityType<?> type;
    protected Level f_58857_;
    protected final BlockPos f_58858_;
    protected boolean f_58859_;
    private BlockState blockState;
    private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    public Level m_58904_() { return f_58857_; }

    public void m_142339_(Level level) { f_58857_ = level; }

    public BlockPos m_58899_() { return f_58858_; }

    public BlockState m_58900_() { return blockState; }

    public void m_155250_(BlockState state) { blockState = state; }

    public BlockEntityType<?> m_58903_() { return type; }

    public boolean m_58901_() { return f_58859_; }

    public void m_7651_() {
        f_58859_ = true;
        invalidateCaps();
    }

    public void m_6339_() { f_58859_ = false; }

    public void m_6596_() {
        // This only marks the chunk changed, while the game's version also updates comparators
        // next to a non-air block, so comparator readings do not follow changes here.
        if (f_58857_ != null) f_58857_.m_151543_(f_58858_);
    }

    public void m_142466_(CompoundTag tag) {
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData");
    }

    protected void m_183515_(CompoundTag tag) {
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
    }

    public final CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    public final CompoundTag m_187481_() {
        CompoundTag tag = m_187482_();
        tag.m_128359_("id", BuiltInRegistries.f_257049_.m_7981_(type).toString());
        return tag;
    }

    public final CompoundTag m_187480_() {
        CompoundTag tag = m_187481_();
        tag.m_128405_("x", f_58858_.m_123341_());
        tag.m_128405_("y", f_58858_.m_123342_());
        tag.m_128405_("z", f_58858_.m_123343_());
        return tag;
    }

    public static BlockEntity m_155241_(BlockPos pos, BlockState state, CompoundTag tag) {
        // A malformed id throws here, and errors from creating or loading propagate, while the
        // game parses the id leniently and logs such failures, returning null.
        BlockEntityType<?> type = BuiltInRegistries.f_257049_.m_7745_(new ResourceLocation(tag.m_128461_("id")));
        if (type == null) return null;
        BlockEntity entity = type.m_155264_(pos, state);
        if (entity != null) entity.m_142466_(tag);
        return entity;
    }

    public CompoundTag m_5995_() { return new CompoundTag(); }

    /** The packet a block update sends to clients; none by default. */
    public Packet<ClientGamePacketListener> m_58483_() { return null; }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public void onLoad() {}

    public AABB getRenderBoundingBox() {
        return new AABB(f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_(),
                f_58858_.m_123341_() + 1, f_58858_.m_123342_() + 1, f_58858_.m_123343_() + 1);
    }

    /**
     * This always returns empty, while Forge answers from capabilities attached to the block
     * entity.
     */
    @Override public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) { return LazyOptional.empty(); }

    public void invalidateCaps() {}

    public void reviveCaps() {}
}
