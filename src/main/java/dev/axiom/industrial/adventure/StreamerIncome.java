/*
 * Shared saved data that keeps each owner's last payout game time, so an owner is credited at most
 * once per StreamerDeskEntity.PERIOD ticks however many desks they run. get fetches the one
 * instance by name, and load and the save method move the map to and from an Owners list.
 */
package dev.axiom.industrial.adventure;

import dev.axiom.industrial.commerce.EconomyLedger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class StreamerIncome extends SavedData
{
    private final Map<UUID, Long> lastPaid = new HashMap<>();

    public static StreamerIncome get(MinecraftServer server)
    {
        return server.m_129783_().m_8895_().m_164861_(
                StreamerIncome::load, StreamerIncome::new, "axiom_streamer_income");
    }

    public boolean pay(MinecraftServer server, UUID owner, long now)
    {
        if (owner == null || now < 0) {
            return false;
        }
        Long previous = lastPaid.get(owner);
        // With a previous payment at 1000, now = 2100 is refused (gap 1100), while 2200 passes. A
        // time earlier than the stored one is also refused.
        if (previous != null && (now < previous || now - previous < StreamerDeskEntity.PERIOD)) {
            return false;
        }
        if (!EconomyLedger.get(server).credit(owner, 1L, 0L)) {
            return false;
        }
        // The time is recorded only after the ledger credit succeeds, so a failed credit can be
        // tried again on a later tick.
        lastPaid.put(owner, now);
        m_77762_();
        return true;
    }

    public long lastPayment(UUID owner)
    {
        // Returns -1 for an owner who has never been paid.
        return lastPaid.getOrDefault(owner, -1L);
    }

    public static StreamerIncome load(CompoundTag tag)
    {
        StreamerIncome data = new StreamerIncome();
        // 10 is the compound tag type id
        for (Tag entry : tag.m_128437_("Owners", 10)) {
            CompoundTag n = (CompoundTag) entry;
            // Rows without an Owner or with a negative Paid value are dropped.
            if (n.m_128403_("Owner") && n.m_128454_("Paid") >= 0) {
                data.lastPaid.put(n.m_128342_("Owner"), n.m_128454_("Paid"));
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag)
    {
        ListTag rows = new ListTag();
        lastPaid.forEach((owner, tick) -> {
            CompoundTag n = new CompoundTag();
            n.m_128362_("Owner", owner);
            n.m_128356_("Paid", tick);
            rows.add(n);
        });
        tag.m_128365_("Owners", rows);
        return tag;
    }
}
