// Stand-in for Forge RegistryObject: members this mod calls, plain behaviour.
package net.minecraftforge.registries;

import java.util.NoSuchElementException;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private final Registry<?> registry;

    RegistryObject(ResourceLocation id, Registry<?> registry) {
        this.id = id;
        this.registry = registry;
    }

    public ResourceLocation getId() {
        return id;
    }

    public boolean isPresent() {
        return registry.m_7804_(id);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        // This stub throws NoSuchElementException here; Forge's RegistryObject throws
        // NullPointerException with this message.
        if (!isPresent()) throw new NoSuchElementException("Registry Object not present: " + id);
        return (T) registry.m_7745_(id);
    }
}
