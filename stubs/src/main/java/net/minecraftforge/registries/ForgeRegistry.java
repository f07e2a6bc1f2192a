// Stand-in for Forge ForgeRegistry: members this mod calls, plain behaviour.
package net.minecraftforge.registries;

import java.util.Iterator;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A Forge registry view over one vanilla-style registry: both names share one storage. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Registry<V> registry;

    ForgeRegistry(Registry<V> registry) {
        this.registry = registry;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return (ResourceKey<Registry<V>>) registry.m_123023_();
    }

    @Override
    public ResourceLocation getKey(V value) {
        return registry.m_7981_(value);
    }

    @Override
    public V getValue(ResourceLocation key) {
        return registry.m_7745_(key);
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return registry.m_7804_(key);
    }

    @Override
    public Iterator<V> iterator() {
        return registry.iterator();
    }
}
