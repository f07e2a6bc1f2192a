// Stand-in for Minecraft net.minecraft.world.level.storage.DimensionDataStorage: members this mod calls, plain behaviour.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved data by name; save() writes each dirty entry to a tag that a later computeIfAbsent loads back. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> saved = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag tag = saved.get(name);
            data = tag != null ? load.apply(tag.m_128469_("data")) : create.get();
            cache.put(name, data);
        }
        return (T) data;
    }

    /** Host: the world is closed and opened again, so each entry loads back from what was last saved. */
    public void reload() {
        cache.clear();
    }

    /** Host: the saved file of one entry (editable, as the file on disk is), or null before it is saved. */
    public CompoundTag file(String name) {
        CompoundTag tag = saved.get(name);
        return tag == null ? null : tag.m_128469_("data");
    }

    public void m_78151_() {
        cache.forEach((name, data) -> {
            // Unlike Minecraft, which writes only dirty data, an entry never saved is written here
            // even when clean.
            if (!data.m_77764_() && saved.containsKey(name)) return;
            CompoundTag tag = new CompoundTag();
            tag.m_128365_("data", data.m_7176_(new CompoundTag()));
            saved.put(name, tag);
            data.m_77760_(false);
        });
    }
}
