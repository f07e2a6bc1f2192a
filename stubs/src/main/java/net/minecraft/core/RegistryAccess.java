// Stand-in for Minecraft net.minecraft.core.RegistryAccess: members this mod calls, plain behaviour.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** Built-in registries plus one writable registry per data-driven key (damage types, dimensions, ...). */
public class RegistryAccess {
    private static final RegistryAccess BUILT_IN = new RegistryAccess();
    private final Map<ResourceKey<?>, Registry<?>> dataRegistries = new HashMap<>();

    protected RegistryAccess() {
    }

    public static RegistryAccess builtIn() {
        return BUILT_IN;
    }

    @SuppressWarnings("unchecked")
    public synchronized <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) {
        Optional<Registry<?>> builtIn = BuiltInRegistries.byKey(key);
        if (builtIn.isPresent()) return Optional.of((Registry<E>) builtIn.get());
        // Any key that is not built in gets a new empty registry, so the result is never empty and
        // m_175515_ never throws; in Minecraft the lookup gives empty for a registry it does not
        // hold.
        return Optional.of((Registry<E>) dataRegistries.computeIfAbsent(key, k -> new MappedRegistry<>((ResourceKey<Registry<E>>) k)));
    }

    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>m_6632_(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
}
