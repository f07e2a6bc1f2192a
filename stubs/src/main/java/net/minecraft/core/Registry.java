// Stand-in for Minecraft net.minecraft.core.Registry: members this mod calls, plain behaviour.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> m_123023_();

    T m_7745_(ResourceLocation id);

    T m_6246_(ResourceKey<T> key);

    boolean m_7804_(ResourceLocation id);

    ResourceLocation m_7981_(T value);

    Optional<ResourceKey<T>> m_7854_(T value);

    Set<ResourceLocation> m_6566_();

    Holder<T> m_204297_(T value);

    Holder.Reference<T> m_246971_(ResourceKey<T> key);

    Iterable<Holder<T>> m_203431_(TagKey<T> tag);

    HolderLookup<T> m_255303_();

    static <V, T extends V> T m_122961_(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).register(id, value);
        return value;
    }

    static <V, T extends V> T m_122965_(Registry<V> registry, String id, T value) {
        return m_122961_(registry, new ResourceLocation(id), value);
    }
}
