/*
 * Keeps one undo record per player for the server, saved with the world under a fixed name.
 * ConstructionService fills it through put and clears it through remove. The map's insertion order
 * doubles as recency, so prune evicts the oldest records first. It stops once both the record
 * count and the total change count are within their limits. Records that belong to a player with a
 * busy construction job are skipped and never evicted. Loading re-applies the same limits to saved
 * data.
 */
package dev.axiom.industrial.construction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/** Bounded server-only undo memory. */
public final class ConstructionJournal extends SavedData {
    public static final int MAX_JOURNALS = 16;
    public static final int MAX_TOTAL_CHANGES = 131_072;

    public ConstructionJournal() {}

    /**
     * Returns the single shared instance, reading it with load if it was saved before or starting
     * with an empty one otherwise.
     */
    public static ConstructionJournal get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                ConstructionJournal::load, ConstructionJournal::new, "axiom_construction_undo");
    }

    /**
     * One block position touched by a build: the state and block-entity tag before and after,
     * whether the build actually placed it, and whether it was flagged as a conflict.
     */
    public static final class Change {
        public final BlockPos pos;
        public final BlockState before;
        public BlockState after;
        public final CompoundTag beforeTag;
        public CompoundTag afterTag;
        public boolean placed, conflict;

        Change(BlockPos pos, BlockState before, BlockState after, CompoundTag beforeTag) {
            this.pos = pos.m_7949_(); this.before = before; this.after = after;
            this.beforeTag = beforeTag == null ? null : beforeTag.m_6426_();
        }
    }

    public static final class Entry {
        public final String dimension, plant;
        public final BlockPos origin;
        public final List<Change> changes;

        Entry(String dimension, String plant, BlockPos origin, List<Change> changes) {
            this.dimension = dimension; this.plant = plant; this.origin = origin.m_7949_();
            this.changes = changes;
        }

        /**
         * Counts only changes marked placed, so skipped or conflicting cells do not add to the
         * total.
         */
        public long placed() { return changes.stream().filter(c -> c.placed).count(); }
    }

    private final Map<UUID, Entry> entries = new LinkedHashMap<>();

    public Entry entry(UUID owner) { return entries.get(owner); }

    /**
     * Removing before putting moves an existing owner to the end of the insertion order, so a
     * player's newest record is the last one prune reaches.
     */
    void put(UUID owner, Entry entry) {
        entries.remove(owner); entries.put(owner, entry); prune(); m_77762_();
    }

    private void prune() {
        int total = entries.values().stream().mapToInt(e -> e.changes.size()).sum();
        Iterator<Map.Entry<UUID, Entry>> iterator = entries.entrySet().iterator();
        // If every remaining record belongs to a busy owner, the iterator runs out and the limits
        // may stay exceeded. Example: 16 records of 9,000 changes each total 144,000, which is
        // above 131,072. The oldest non-busy record is dropped, leaving 135,000, and a second drop
        // leaves 126,000.
        while ((entries.size() > MAX_JOURNALS || total > MAX_TOTAL_CHANGES) && iterator.hasNext()) {
            Map.Entry<UUID, Entry> candidate = iterator.next();
            if (ConstructionService.busy(candidate.getKey())) continue;
            total -= candidate.getValue().changes.size();
            iterator.remove();
        }
    }

    void remove(UUID owner) { entries.remove(owner); m_77762_(); }
    Collection<Entry> entries() { return entries.values(); }

    public static ConstructionJournal load(CompoundTag tag) {
        ConstructionJournal data = new ConstructionJournal();
        for (Tag raw : tag.m_128437_("Players", 10)) {
            CompoundTag playerTag = (CompoundTag) raw;
            // Rows without an owner UUID cannot be keyed in the map and are dropped.
            if (!playerTag.m_128403_("Owner")) continue;
            ListTag rawChanges = playerTag.m_128437_("Changes", 10);
            if (rawChanges.size() > 32_768) continue;      // skip oversized entries
            List<Change> changes = new ArrayList<>();
            for (Tag tagged : rawChanges) {
                CompoundTag row = (CompoundTag) tagged;
                Change change = new Change(BlockPos.m_122022_(row.m_128454_("Pos")),
                        NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), row.m_128469_("Before")),
                        NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), row.m_128469_("After")),
                        row.m_128441_("BeforeTag") ? row.m_128469_("BeforeTag") : null);
                change.afterTag = row.m_128441_("AfterTag") ? row.m_128469_("AfterTag") : null;
                change.placed = row.m_128471_("Placed"); change.conflict = row.m_128471_("Conflict");
                changes.add(change);
            }
            // Reading in saved order keeps the saved recency order for later pruning.
            data.entries.put(playerTag.m_128342_("Owner"), new Entry(playerTag.m_128461_("Dimension"),
                    playerTag.m_128461_("Plant"), BlockPos.m_122022_(playerTag.m_128454_("Origin")), changes));
        }
        // Saved data could have been written under other limits, so it is trimmed before use.
        data.prune();
        return data;
    }

    @Override public CompoundTag m_7176_(CompoundTag tag) {
        ListTag players = new ListTag();
        entries.forEach((owner, entry) -> {
            CompoundTag playerTag = new CompoundTag();
            playerTag.m_128362_("Owner", owner); playerTag.m_128359_("Dimension", entry.dimension);
            playerTag.m_128359_("Plant", entry.plant); playerTag.m_128356_("Origin", entry.origin.m_121878_());
            ListTag changes = new ListTag();
            for (Change change : entry.changes) {
                CompoundTag row = new CompoundTag(); row.m_128356_("Pos", change.pos.m_121878_());
                row.m_128365_("Before", NbtUtils.m_129202_(change.before));
                row.m_128365_("After", NbtUtils.m_129202_(change.after));
                if (change.beforeTag != null) row.m_128365_("BeforeTag", change.beforeTag.m_6426_());
                if (change.afterTag != null) row.m_128365_("AfterTag", change.afterTag.m_6426_());
                row.m_128379_("Placed", change.placed); row.m_128379_("Conflict", change.conflict);
                changes.add(row);
            }
            playerTag.m_128365_("Changes", changes); players.add(playerTag);
        });
        // The version number is written for the format, but load does not read it.
        tag.m_128365_("Players", players); tag.m_128405_("Version", 1);
        return tag;
    }
}
