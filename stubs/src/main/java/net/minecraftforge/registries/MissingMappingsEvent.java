// Stand-in for Forge MissingMappingsEvent: members this mod calls, plain behaviour.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class MissingMappingsEvent extends Event {
    private final ResourceKey<? extends Registry<?>> key;
    private final List<Mapping<?>> mappings;

    /**
     * The registry argument is ignored in this stub, whereas Forge's event stores it.
     */
    public MissingMappingsEvent(ResourceKey<? extends Registry<?>> key, IForgeRegistry<?> registry, Collection<Mapping<?>> missed) {
        this.key = key;
        this.mappings = List.copyOf(missed);
    }

    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        List<Mapping<T>> out = new ArrayList<>();
        if (!registryKey.equals(key)) return out;
        for (Mapping<?> m : mappings) if (m.getKey().m_135827_().equals(namespace)) out.add((Mapping<T>) m);
        return out;
    }

    public static class Mapping<T> {
        private final ResourceLocation key;
        boolean ignored;

        /**
         * This stub ignores the registry, pool and id arguments; Forge's Mapping stores them.
         */
        public Mapping(IForgeRegistry<T> registry, IForgeRegistry<?> pool, ResourceLocation key, int id) {
            this.key = key;
        }

        public ResourceLocation getKey() {
            return key;
        }

        public void ignore() {
            ignored = true;
        }
    }
}
