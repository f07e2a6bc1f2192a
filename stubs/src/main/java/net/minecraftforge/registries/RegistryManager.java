// Stand-in for Forge RegistryManager: members this mod calls, plain behaviour.
package net.minecraftforge.registries;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Every registry by key: the vanilla ones in BuiltInRegistries plus the Forge-only ones. */
public final class RegistryManager {
    private static final Map<ResourceKey<?>, Registry<?>> REGISTRIES = new LinkedHashMap<>();

    static {
        for (Field f : BuiltInRegistries.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || !Registry.class.isAssignableFrom(f.getType())) continue;
            try {
                Registry<?> r = (Registry<?>) f.get(null);
                REGISTRIES.put(r.m_123023_(), r);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private RegistryManager() {}

    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        // An unknown key gets a new empty registry here, while Forge returns null for a registry
        // it never created.
        return (Registry<T>) REGISTRIES.computeIfAbsent(key, k -> new MappedRegistry<>(key));
    }

    static <T> ForgeRegistry<T> forge(ResourceKey<? extends Registry<T>> key) {
        return new ForgeRegistry<>(registry(key));
    }

    static <T> ResourceKey<Registry<T>> key(String namespace, String path) {
        return ResourceKey.m_135788_(new ResourceLocation(namespace, path));
    }

    /** Registry keys in the order registry events are posted: blocks, items, then the rest. */
    public static synchronized List<ResourceKey<?>> eventOrder() {
        List<ResourceKey<?>> order = new ArrayList<>();
        order.add(Registries.f_256747_);
        order.add(Registries.f_256913_);
        for (ResourceKey<?> k : REGISTRIES.keySet()) if (!order.contains(k)) order.add(k);
        return order;
    }
}
