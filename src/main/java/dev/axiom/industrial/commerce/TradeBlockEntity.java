/*
 * Runs either a market terminal or an export meter; which one is fixed when the entity is built,
 * from its block. A market sells every priced stack in slots 0-26 for credits in the owner's
 * EconomyLedger account, and buys offers into slots 27-35. The buy checks twice: a simulated
 * insert and then a debit, before the real insert. A meter takes energy up to its per-tick rate,
 * and on each tick export turns whole blocks of FE into credits. Each action stores a STATES index
 * that the menu shows.
 */
package dev.axiom.industrial.commerce;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Trade computer (market) or grid export meter. Slots 0-26 hold goods for sale, 27-35 the
 * purchases waiting to be collected. Every sale or purchase costs ACTION_COST FE; the meter pays its
 * owner 1 CR for each whole FE_PER_CREDIT it has received.
 */
public final class TradeBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * The energy buffer's ceiling; intake stops at it and loading clamps to it.
     */
    public static final int CAPACITY = 2_000_000;
    public static final int ACTION_COST = 100;
    public static final int FE_PER_CREDIT = 16_384;
    public static final int GOODS = 27, SLOTS = 36;
    /** FE the meter takes in per game tick, chosen with button 4. */
    public static final int[] EXPORT_RATES = {65_536, 131_072, 262_144, 1_048_576};
    /** Indices 5 and 6 are the success states. */
    public static final String[] STATES = {"Готов к работе", "Нужно 100 FE", "Нет места в выдаче", "Недостаточно CR",
        "Нечего продавать", "Покупка выполнена", "Продажа выполнена", "Экспорт остановлен сигналом", "Неверный запрос"};

    /**
     * Set only in the constructor from the block's meter flag; it picks the tick path, the intake
     * limit, and whether buy is refused.
     */
    public final boolean meter;
    /**
     * Any slot change marks the entity dirty, so the stock is saved.
     */
    public final ItemStackHandler inventory = new ItemStackHandler(SLOTS) {
        @Override protected void onContentsChanged(int slot) { m_6596_(); }
    };
    public int energy;
    public boolean autoSell, exportEnabled;
    public int rateIndex;
    private UUID owner;
    private long paid;
    /**
     * Index into STATES; it is neither saved nor loaded, so it reads 0 after a reload.
     */
    private int state;
    /**
     * Game tick of the last real intake; MIN_VALUE never equals a real tick, so the first call
     * starts a fresh count.
     */
    private long receivedTick = Long.MIN_VALUE;
    private int received;

    /** Automation may add goods and collect purchases, nothing else. */
    private final IItemHandler automation = new IItemHandler() {
        @Override public int getSlots() { return SLOTS; }
        @Override public ItemStack getStackInSlot(int slot) { return inventory.getStackInSlot(slot); }
        // Delivery slots return the offered stack untouched, and goods slots give nothing back, so
        // pipes only stock goods and collect purchases.
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { return slot < GOODS ? inventory.insertItem(slot, stack, simulate) : stack; }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { return slot >= GOODS ? inventory.extractItem(slot, amount, simulate) : ItemStack.f_41583_; }
        @Override public int getSlotLimit(int slot) { return inventory.getSlotLimit(slot); }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return slot < GOODS; }
    };

    private final IEnergyStorage storage = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maximum, boolean simulate) {
            // The meter's limit is the selected rate minus what this tick already took. At rate
            // 65,536 with 40,000 taken and 50,000 offered, it accepts 25,536, or less if the
            // buffer is nearly full. Markets have no per-tick limit, only the buffer. Math.max
            // keeps the result at zero when the buffer is full or the rate was lowered mid-tick.
            long now = f_58857_ == null ? 0L : f_58857_.m_46467_();
            int used = now == receivedTick ? received : 0;
            int limit = meter ? EXPORT_RATES[Mth.m_14045_(rateIndex, 0, EXPORT_RATES.length - 1)] - used : Integer.MAX_VALUE;
            int amount = Math.max(0, Math.min(Math.min(maximum, limit), CAPACITY - energy));
            if (!simulate && amount > 0) {
                // A simulated call never touches the counter; a real one on a new tick resets it
                // before adding.
                if (now != receivedTick) { receivedTick = now; received = 0; }
                energy += amount; received += amount; m_6596_();
            }
            return amount;
        }
        @Override public int extractEnergy(int maximum, boolean simulate) { return 0; }
        @Override public int getEnergyStored() { return energy; }
        @Override public int getMaxEnergyStored() { return CAPACITY; }
        // Once the entity is removed it stops offering to take energy.
        @Override public boolean canReceive() { return !m_58901_(); }
        @Override public boolean canExtract() { return false; }
    };

    /**
     * Not final, so reviveCaps can replace these after invalidateCaps has spent them.
     */
    private LazyOptional<IItemHandler> items = LazyOptional.of(() -> automation);
    private LazyOptional<IEnergyStorage> power = LazyOptional.of(() -> storage);

    public TradeBlockEntity(BlockPos pos, BlockState state) {
        super(CommerceRegistry.TRADE.get(), pos, state);
        meter = state.m_60734_() instanceof TradeBlock block && block.meter;
    }

    /**
     * Meters try to export every tick. Markets auto-sell only on every twentieth game tick and
     * only when something priced is present, so an empty terminal does not keep writing state 4.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, TradeBlockEntity trade) {
        if (trade.meter) trade.export();
        else if (trade.autoSell && level.m_46467_() % 20L == 0 && trade.previewSale() > 0) trade.sell();
    }

    public void claim(UUID player) { owner = player; m_6596_(); }
    public UUID owner() { return owner; }
    /**
     * An unclaimed terminal lets anyone through.
     */
    public boolean permits(Player player) { return owner == null || owner.equals(player.m_20148_()); }
    public EconomyLedger ledger() { return EconomyLedger.get(f_58857_.m_7654_()); }
    /**
     * Without an owner the ledger is not touched at all.
     */
    public long balance() { return owner == null ? 0L : ledger().account(owner).balance; }
    public long paid() { return paid; }
    public int state() { return state; }

    /**
     * Records the code, marks the entity dirty and returns false, so callers can return it
     * directly.
     */
    private boolean fail(int code) { state = code; m_6596_(); return false; }

    /** Value of the goods that would sell now; renamed, forbidden or unpriced stacks stay. */
    public long previewSale() {
        // Summed as a long so many full stacks cannot overflow; 64 items priced at 5 add 320.
        long total = 0;
        for (int i = 0; i < GOODS; i++) { ItemStack s = inventory.getStackInSlot(i); total += (long) MarketCatalog.sellPrice(s) * s.m_41613_(); }
        return total;
    }

    public boolean sell() {
        long value = previewSale();
        // Checks run in order: nothing to sell or no owner gives 4, too little energy 1, and a
        // refused credit 3. Goods are cleared only after the credit succeeds, and only the priced
        // stacks; energy is charged only on success.
        if (owner == null || value <= 0) return fail(4);
        if (energy < ACTION_COST) return fail(1);
        if (!ledger().credit(owner, value, 0)) return fail(3);
        for (int i = 0; i < GOODS; i++) if (MarketCatalog.sellPrice(inventory.getStackInSlot(i)) > 0) inventory.setStackInSlot(i, ItemStack.f_41583_);
        energy -= ACTION_COST; state = 6; m_6596_();
        return true;
    }

    /** Buys count of an offer into the delivery slots; nothing is charged unless all of it fits. */
    public boolean buy(int offer, int count) {
        var offers = MarketCatalog.offers();
        // Quantities of 1 to 64 are accepted, and a meter or unowned terminal can never buy.
        if (meter || owner == null || offer < 0 || offer >= offers.size() || count < 1 || count > 64) return fail(8);
        if (energy < ACTION_COST) return fail(1);
        ItemStack left = offers.get(offer).stack(count);
        // The dry run across the delivery slots shows whether the whole count fits before any
        // credits move.
        for (int i = GOODS; i < SLOTS && !left.m_41619_(); i++) left = inventory.insertItem(i, left, true);
        if (!left.m_41619_()) return fail(2);
        // The price is multiplied as a long so a large price times 64 cannot overflow.
        if (!ledger().debit(owner, (long) offers.get(offer).price() * count)) return fail(3);
        // A fresh stack is needed because the dry run has already used up the previous one.
        left = offers.get(offer).stack(count);
        for (int i = GOODS; i < SLOTS && !left.m_41619_(); i++) left = inventory.insertItem(i, left, false);
        energy -= ACTION_COST; state = 5; m_6596_();
        return true;
    }

    /** Pays whole credits for the received energy and keeps the remainder; redstone stops it. */
    public void export() {
        // Does nothing while disabled or unowned; a redstone signal sets state 7 and leaves the
        // energy in place.
        if (!exportEnabled || owner == null) return;
        if (f_58857_.m_276867_(f_58858_)) { state = 7; return; }
        // Only whole credits are paid: 50,000 FE gives 3 CR, takes 49,152 FE and keeps 848 for
        // later. The ledger also gets the FE those credits stand for.
        int credits = energy / FE_PER_CREDIT;
        if (credits > 0 && ledger().credit(owner, credits, (long) credits * FE_PER_CREDIT)) {
            energy -= credits * FE_PER_CREDIT; paid += credits; state = 6; m_6596_();
        }
    }

    /** 1 sell, 2 auto-sell, 3 export, 4 next export rate; only for the owner. */
    public void button(Player player, int id) {
        // Unknown ids return before marking dirty. The rate index wraps, so from the last rate the
        // next press selects the first.
        if (owner == null || !permits(player)) return;
        switch (id) {
            case 1 -> sell();
            case 2 -> autoSell = !autoSell;
            case 3 -> exportEnabled = !exportEnabled;
            case 4 -> rateIndex = (rateIndex + 1) % EXPORT_RATES.length;
            default -> { return; }
        }
        m_6596_();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        // The owner is written only when set, so loading an unclaimed terminal leaves it
        // unclaimed.
        super.m_183515_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128379_("AutoSell", autoSell); tag.m_128379_("ExportEnabled", exportEnabled);
        tag.m_128405_("RateIndex", rateIndex); tag.m_128405_("Energy", energy); tag.m_128356_("Paid", paid);
        tag.m_128365_("Inventory", inventory.serializeNBT());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Clamps the rate index and energy and keeps paid non-negative, so out-of-range tag values
        // cannot break EXPORT_RATES lookups or the buffer limit.
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        autoSell = tag.m_128471_("AutoSell"); exportEnabled = tag.m_128471_("ExportEnabled");
        rateIndex = Mth.m_14045_(tag.m_128451_("RateIndex"), 0, EXPORT_RATES.length - 1);
        energy = Mth.m_14045_(tag.m_128451_("Energy"), 0, CAPACITY); paid = Math.max(0L, tag.m_128454_("Paid"));
        inventory.deserializeNBT(tag.m_128469_("Inventory"));
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Both capabilities are offered on every side until the entity is removed.
        if (!m_58901_() && cap == ForgeCapabilities.ITEM_HANDLER) return items.cast();
        if (!m_58901_() && cap == ForgeCapabilities.ENERGY) return power.cast();
        return super.getCapability(cap, side);
    }

    @Override public void invalidateCaps() { super.invalidateCaps(); items.invalidate(); power.invalidate(); }
    /**
     * Invalidated LazyOptionals stay invalid, so revival needs new ones.
     */
    @Override public void reviveCaps() { super.reviveCaps(); items = LazyOptional.of(() -> automation); power = LazyOptional.of(() -> storage); }
    @Override public Component m_5446_() { return m_58900_().m_60734_().m_49954_(); }
    @Override public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) { return new TradeMenu(id, inventory, this); }
}
