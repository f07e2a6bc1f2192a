/*
 * Persists per-player money accounts in the overworld's saved data under "axiom_economy". Callers
 * fetch the shared instance with get(server), then change balances only through credit and debit.
 * These methods validate input, keep every figure within 0..LIMIT and return whether the change
 * happened. load and the save override turn accounts into NBT and back, and load clamps every
 * stored value.
 */
package dev.axiom.industrial.commerce;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-side, integer-only account book persisted as world saved data. */
public final class EconomyLedger extends SavedData {
    /**
     * Cap for any single amount and for every stored total, far below Long.MAX_VALUE, so adding
     * two capped values can't overflow.
     */
    public static final long LIMIT = 9_000_000_000_000L;

    public static final class Account {
        public long balance, earned, spent, exported;
    }

    private final Map<UUID, Account> accounts = new HashMap<>();

    public static EconomyLedger get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(EconomyLedger::load, EconomyLedger::new, "axiom_economy");
    }

    /**
     * Creates an empty account on first lookup, so reading an unknown owner adds an entry to the
     * map.
     */
    public Account account(UUID owner) { return accounts.computeIfAbsent(owner, id -> new Account()); }

    public boolean credit(UUID owner, long amount, long energy) {
        // Zero or negative amounts, amounts above LIMIT and negative energy are rejected with no
        // change.
        if (owner == null || amount <= 0 || amount > LIMIT || energy < 0) return false;
        var acct = account(owner);
        // Written as a subtraction so that balance + amount is never computed past LIMIT. With
        // balance 8,999,999,999,990 and amount 20, the credit is refused.
        if (acct.balance > LIMIT - amount) return false;
        acct.balance += amount; acct.earned = add(acct.earned, amount); acct.exported = add(acct.exported, energy);
        // The saved-data hook is reached only after a successful change.
        m_77762_(); return true;
    }

    public boolean debit(UUID owner, long amount) {
        if (owner == null || amount <= 0 || amount > LIMIT) return false;
        var acct = account(owner);
        // No overdraft. A debit larger than the balance fails and leaves the account unchanged.
        if (acct.balance < amount) return false;
        acct.balance -= amount; acct.spent = add(acct.spent, amount); m_77762_(); return true;
    }

    /**
     * Saturating sum for the lifetime totals. With total 8,999,999,999,995 and delta 10, the
     * result stays at LIMIT instead of growing.
     */
    private static long add(long total, long delta) {
        return Math.min(LIMIT, total + Math.min(LIMIT, delta));
    }
    private static long safe(CompoundTag tag, String key) {
        // Clamps loaded values into 0..LIMIT, so a corrupted or hand-edited negative or huge
        // number can't break the invariants above.
        return Math.max(0L, Math.min(LIMIT, tag.m_128454_(key)));
    }

    public static EconomyLedger load(CompoundTag tag) {
        var ledger = new EconomyLedger();
        for (var entry : tag.m_128437_("Accounts", 10)) {
            var item = (CompoundTag) entry;
            // Entries failing the Owner check are skipped instead of creating an account under a
            // bad key.
            if (!item.m_128403_("Owner")) continue;
            var acct = new Account();
            acct.balance = safe(item, "Balance"); acct.earned = safe(item, "Earned");
            acct.spent = safe(item, "Spent"); acct.exported = safe(item, "Exported");
            ledger.accounts.put(item.m_128342_("Owner"), acct);
        }
        return ledger;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        var list = new ListTag();
        accounts.forEach((owner, acct) -> {
            var item = new CompoundTag();
            item.m_128362_("Owner", owner); item.m_128356_("Balance", acct.balance);
            item.m_128356_("Earned", acct.earned); item.m_128356_("Spent", acct.spent);
            item.m_128356_("Exported", acct.exported); list.add(item);
        });
        tag.m_128365_("Accounts", list); return tag;
    }
}
