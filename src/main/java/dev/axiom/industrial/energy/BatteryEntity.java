/*
 * Stores up to 2,000,000 energy units and exposes them on every side through Forge's energy
 * capability. Energy counts per game tick are capped by TRANSFER in each direction. resetBudget()
 * zeroes the received and extracted counters whenever the game time changes. tick pushes energy
 * out every 10 ticks through EnergyNetwork and updates the block's CHARGE. The menu changes mode
 * and reserve through button. portableTag feeds both saving and block drops.
 */
package dev.axiom.industrial.energy;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

public final class BatteryEntity extends BlockEntity implements MenuProvider {
    public static final int CAPACITY = 2_000_000;
    /**
     * Per-direction limit for each game tick, shared by capability calls and the periodic push.
     */
    public static final int TRANSFER = 8192;

    private int energy;
    /**
     * 0 accepts and gives energy, 1 only accepts, 2 only gives, and 3 does neither, as canReceive
     * and canExtract check it.
     */
    private int mode;
    /**
     * Percentage of CAPACITY held back from extraction; button and load keep it at 0, 25, 50 or
     * 75.
     */
    private int reserve;
    /**
     * Starting at Long.MIN_VALUE means the first budget check never matches the game time, so the
     * counters reset.
     */
    private long transferTick = Long.MIN_VALUE;
    private int extracted;
    private int received;

    private final IEnergyStorage storage = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maximum, boolean simulate) {
            // Simulated calls are answered anywhere, but a real transfer while f_58857_.f_46443_
            // is set moves nothing.
            if (!canReceive() || (!simulate
                    && f_58857_ != null
                    && f_58857_.f_46443_)) {
                return 0;
            }
            int used = f_58857_ == null || transferTick != f_58857_.m_46467_() ? 0 : received;
            // Example: 5,000 already received this tick and a request for 8,000 gives min(8,000,
            // 8,192 − 5,000, room) = 3,192 when room is larger.
            int amount = Math.max(0, Math.min(Math.min(maximum, TRANSFER - used), CAPACITY - energy));
            if (!simulate && amount > 0) {
                // resetBudget runs before adding, so counters from an earlier tick are cleared
                // before this amount counts against the current one.
                resetBudget(); energy += amount; received += amount; m_6596_();
            }
            return amount;
        }

        @Override
        public int extractEnergy(int maximum, boolean simulate) {
            if (!canExtract() || (!simulate
                    && f_58857_ != null
                    && f_58857_.f_46443_)) {
                return 0;
            }
            int used = f_58857_ == null || transferTick != f_58857_.m_46467_() ? 0 : extracted;
            int amount = Math.max(0, Math.min(Math.min(maximum, TRANSFER - used), available()));
            if (!simulate && amount > 0) {
                resetBudget(); energy -= amount; extracted += amount; m_6596_();
            }
            return amount;
        }

        @Override public int getEnergyStored() { return energy; }
        @Override public int getMaxEnergyStored() { return CAPACITY; }
        @Override public boolean canReceive() { return !m_58901_() && (mode == 0 || mode == 1); }
        // Redstone power blocks only extraction; receiving stays allowed.
        @Override public boolean canExtract() { return !m_58901_() && (mode == 0 || mode == 2) && !redstoneBlocked(); }
    };

    private LazyOptional<IEnergyStorage> capability = LazyOptional.of(() -> storage);

    public BatteryEntity(BlockPos pos, BlockState state) { super(BatteryRegistry.BATTERY.get(), pos, state); }

    public int energy() { return energy; }
    public int mode() { return mode; }
    public int reserve() { return reserve; }
    public boolean redstoneBlocked() { return f_58857_ != null && f_58857_.m_276867_(f_58858_); }
    /**
     * Example: reserve 25 keeps 500,000 back, so 600,000 stored leaves 100,000 extractable. Below
     * the reserve, the result is 0, never negative.
     */
    private int available() { return Math.max(0, energy - CAPACITY * reserve / 100); }
    private void resetBudget() { long now = f_58857_ == null ? 0L : f_58857_.m_46467_(); if (now != transferTick) { transferTick = now; extracted = 0; received = 0; } }

    public static void tick(Level level, BlockPos pos, BlockState state, BatteryEntity battery) {
        battery.resetBudget();
        // Only every tenth game tick pushes, and only if extraction is allowed by mode, redstone
        // and removal state. The budget deducts whatever capability extraction already took this
        // tick.
        if (level.m_46467_() % 10L == 0 && battery.storage.canExtract()) {
            int budget = Math.min(battery.available(), TRANSFER - battery.extracted);
            int moved = EnergyNetwork.deliver(level, battery, List.of(pos), budget, false);
            // The entity subtracts the amount that EnergyNetwork reports as moved and adds it to
            // the per-tick extracted count.
            if (moved > 0) { battery.energy -= moved; battery.extracted += moved; battery.m_6596_(); }
        }
        // Any nonzero energy shows at least level 1; for example, 1,000,000 gives 1 + 2 = 3, and
        // 1,500,000 or more reaches the cap of 4.
        int charge = battery.energy == 0 ? 0 : Math.min(4, 1 + battery.energy * 4 / CAPACITY);
        if (state.m_61143_(BatteryBlock.CHARGE) != charge) {
            level.m_7731_(pos, state.m_61124_(BatteryBlock.CHARGE, charge), 3);
        }
    }

    public void button(int id) {
        // Mode cycles 0→1→2→3→0, and reserve cycles 0→25→50→75→0. Any other id returns before
        // anything is marked changed.
        if (id == 0) mode = (mode + 1) % 4;
        else if (id == 1) reserve = (reserve + 25) % 100;
        else return;
        m_6596_();
        // Neighbours are told of the change, since mode and redstone affect what they can draw.
        if (f_58857_ != null) f_58857_.m_46672_(f_58858_, m_58900_().m_60734_());
    }

    public CompoundTag portableTag() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Energy", energy);
        tag.m_128405_("Mode", mode);
        tag.m_128405_("Reserve", reserve);
        return tag;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128391_(portableTag());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Loaded values are clamped, so a hand-edited tag cannot exceed the capacity or select an
        // unknown mode.
        energy = Mth.m_14045_(tag.m_128451_("Energy"), 0, CAPACITY);
        mode = Mth.m_14045_(tag.m_128451_("Mode"), 0, 3);
        // The loaded reserve snaps down to a multiple of 25: 60 gives 50, and 130 gives 3 × 25 =
        // 75.
        reserve = Mth.m_14045_(tag.m_128451_("Reserve") / 25, 0, 3) * 25;
        // Per-tick counters are not saved; clearing them lets the first call after loading start a
        // fresh budget.
        transferTick = Long.MIN_VALUE;
        extracted = 0;
        received = 0;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // The side is ignored, so cables can attach from any face.
        return !m_58901_() && cap == ForgeCapabilities.ENERGY ? capability.cast() : super.getCapability(cap, side);
    }

    @Override public void invalidateCaps() { super.invalidateCaps(); capability.invalidate(); }
    /**
     * A new LazyOptional is needed because the invalidated one stays invalid.
     */
    @Override public void reviveCaps() { super.reviveCaps(); capability = LazyOptional.of(() -> storage); }
    @Override public Component m_5446_() { return m_58900_().m_60734_().m_49954_(); }
    @Override public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) { return new BatteryMenu(id, inventory, this); }
}
