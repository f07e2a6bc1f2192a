/*
 * A claimed, enabled desk burns FE_PER_TICK of stored energy each tick to advance progress up to
 * PERIOD, then asks StreamerIncome to pay its owner, and resets progress only when that payment
 * goes through. Energy arrives only through the Power handlers returned by getCapability: one
 * unsided handler, and one per side of which only the side opposite FACING is handed out.
 * invalidateCaps bumps capEpoch so that handlers made earlier refuse energy, and reviveCaps builds
 * fresh ones. Owner, energy, progress and enabled are written to the tag, and loading clamps
 * energy and progress into range.
 */
package dev.axiom.industrial.adventure;

import java.util.EnumMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

public final class StreamerDeskEntity extends BlockEntity
{
    public static final int CAPACITY = 100_000;
    /**
     * Ticks of progress per payout, which is also StreamerIncome's minimum gap between payments
     * and the 100% mark in status.
     */
    public static final int PERIOD = 1_200;
    /**
     * A full cycle costs 1,200 × 32 = 38,400 FE, which fits inside CAPACITY.
     */
    public static final int FE_PER_TICK = 32;
    private UUID owner;
    private int energy;
    private int progress;
    private boolean enabled = true;
    /**
     * Each Power copies this value when it is built, and invalidateCaps increments it.
     */
    private int capEpoch;
    private final EnumMap<Direction, LazyOptional<IEnergyStorage>> sidedPower =
            new EnumMap<>(Direction.class);
    private LazyOptional<IEnergyStorage> powerCap;

    /**
     * Replaces both the unsided handler (null side) and every sided one with new LazyOptionals, so
     * it serves for the first setup and for revival alike.
     */
    private void createPowerCaps()
    {
        powerCap = LazyOptional.of(() -> new Power(null));
        for (Direction side : Direction.values()) {
            sidedPower.put(side, LazyOptional.of(() -> new Power(side)));
        }
    }

    public StreamerDeskEntity(BlockPos pos, BlockState state)
    {
        super(AdventureRegistry.STREAMER.get(), pos, state);
        createPowerCaps();
    }

    public UUID owner()
    {
        return owner;
    }

    public int energy()
    {
        return energy;
    }

    public int progress()
    {
        return progress;
    }

    public boolean enabled()
    {
        return enabled;
    }

    /**
     * The first non-null uuid wins and later claims are ignored.
     */
    public void claim(UUID uuid)
    {
        if (owner != null || uuid == null) {
            return;
        }
        owner = uuid;
        m_6596_();
    }

    /**
     * An unclaimed desk permits nobody, so it cannot be toggled.
     */
    public boolean permits(Player player)
    {
        return owner != null && owner.equals(player.m_20148_());
    }

    public boolean toggle(Player player)
    {
        if (f_58857_ == null || f_58857_.f_46443_ || !permits(player)) {
            return false;
        }
        enabled = !enabled;
        m_6596_();
        return true;
    }

    public Component status()
    {
        // The checks run in priority order: disabled, then the level signal check that tick also
        // obeys, then cooldown (progress at PERIOD but unpaid), then lack of energy. Progress 600
        // reports 600 × 100 / 1200 = 50%.
        String state = !enabled
                ? "disabled"
                : f_58857_ != null && f_58857_.m_276867_(f_58858_)
                ? "redstone"
                : progress >= PERIOD
                ? "cooldown"
                : energy < FE_PER_TICK
                ? "energy"
                : "streaming";
        return Component.m_237110_("message.axiom.streamer.status",
                Component.m_237115_("status.axiom.streamer." + state),
                progress * 100 / PERIOD,
                energy);
    }

    /**
     * Each step costs exactly FE_PER_TICK, and with less than that stored the tick does nothing:
     * 40 FE becomes 8, and then progress stalls. Once progress equals PERIOD, a payment is tried
     * every tick.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, StreamerDeskEntity desk)
    {
        if (level.f_46443_ || desk.m_58901_() || desk.owner == null || !desk.enabled
                || level.m_276867_(pos)) {
            return;
        }
        if (desk.progress < PERIOD) {
            if (desk.energy < FE_PER_TICK) {
                return;
            }
            desk.energy -= FE_PER_TICK;
            desk.progress++;
            desk.m_6596_();
        }
        // The tick that reaches PERIOD also tries to pay. A refusal leaves progress at PERIOD,
        // which status reports as cooldown.
        if (desk.progress == PERIOD && StreamerIncome.get(level.m_7654_())
                .pay(level.m_7654_(), desk.owner, level.m_46467_())) {
            desk.progress = 0;
            desk.m_6596_();
            // grant is called on every successful payout. When the lookup finds no player, no
            // award is given.
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(desk.owner);
            if (player != null) {
                AdventureAwards.grant(player, "first_stream");
            }
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag)
    {
        super.m_183515_(tag);
        // Owner is left out when unclaimed, so loading gives back null.
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
        tag.m_128405_("Energy", energy);
        tag.m_128405_("Progress", progress);
        tag.m_128379_("Enabled", enabled);
    }

    @Override
    public void m_142466_(CompoundTag tag)
    {
        super.m_142466_(tag);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        // A stored Energy of 150,000 loads as 100,000, and a Progress of -5 loads as 0.
        energy = Math.max(0, Math.min(CAPACITY, tag.m_128451_("Energy")));
        progress = Math.max(0, Math.min(PERIOD, tag.m_128451_("Progress")));
        // A tag with no Enabled key loads as enabled, which matches the field default.
        enabled = !tag.m_128441_("Enabled") || tag.m_128471_("Enabled");
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side)
    {
        // Energy is offered only while the entity is not removed. A null side gets the unsided
        // handler, the face opposite FACING gets its own handler, and any other face gets empty.
        if (cap == ForgeCapabilities.ENERGY) {
            if (m_58901_()) {
                return LazyOptional.empty();
            }
            if (side == null) {
                return powerCap.cast();
            }
            if (side == m_58900_().m_61143_(StreamerDeskBlock.FACING).m_122424_()) {
                return sidedPower.get(side).cast();
            }
            return LazyOptional.empty();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps()
    {
        super.invalidateCaps();
        // The epoch is bumped first, so any handler a neighbour still holds refuses energy from
        // then on.
        capEpoch++;
        powerCap.invalidate();
        sidedPower.values().forEach(LazyOptional::invalidate);
    }

    @Override
    public void reviveCaps()
    {
        super.reviveCaps();
        // The new handlers capture the current, already bumped epoch and so accept energy again.
        createPowerCaps();
    }

    /**
     * Reads and writes the desk's fields directly. A null side marks the unsided handler.
     */
    private final class Power implements IEnergyStorage
    {
        private final Direction side;
        // Handlers created before the last invalidation stop accepting energy.
        private final int epoch = capEpoch;

        private Power(Direction side)
        {
            this.side = side;
        }

        @Override
        public int receiveEnergy(int amount, boolean simulate)
        {
            // With 99,990 stored, an offer of 50 accepts 10, and a negative offer accepts 0.
            // Simulation returns the same figure without storing it.
            int accepted = !canReceive() ? 0
                    : Math.min(Math.max(0, amount), CAPACITY - energy);
            if (!simulate && accepted > 0) {
                energy += accepted;
                m_6596_();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int amount, boolean simulate)
        {
            // Energy never leaves through a handler, only through tick.
            return 0;
        }

        @Override
        public int getEnergyStored()
        {
            return energy;
        }

        @Override
        public int getMaxEnergyStored()
        {
            return CAPACITY;
        }

        @Override
        public boolean canExtract()
        {
            return false;
        }

        @Override
        public boolean canReceive()
        {
            // The check fails for a stale epoch, a removed desk, an unclaimed desk, or a sided
            // handler whose side is no longer opposite FACING after a rotation.
            return epoch == capEpoch && !m_58901_() && owner != null
                    && (side == null || side == m_58900_().m_61143_(StreamerDeskBlock.FACING)
                    .m_122424_());
        }
    }
}
