// Stand-in for Forge GameData: members this mod calls, plain behaviour.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;

/** The registry snapshot a world was saved with, checked against what is registered now. */
public final class GameData {
    private GameData() {}

    /**
     * Host: a world is loaded whose snapshot names these ids. For each registry with ids no longer
     * registered a MissingMappingsEvent is posted on the Forge bus; the ids no handler ignored are
     * returned (Forge refuses to load the world over them). Ignored ids are dropped: stacks saved
     * under them load as air.
     */
    public static Map<ResourceKey<?>, List<ResourceLocation>> injectSnapshot(Map<ResourceKey<? extends Registry<?>>, Collection<ResourceLocation>> snapshot) {
        Map<ResourceKey<?>, List<ResourceLocation>> failed = new LinkedHashMap<>();
        snapshot.forEach((key, ids) -> {
            @SuppressWarnings({"unchecked", "rawtypes"})
            Registry<?> registry = RegistryManager.registry((ResourceKey) key);
            List<MissingMappingsEvent.Mapping<?>> missing = new ArrayList<>();
            // These ids are positions in the snapshot, not the numeric ids Forge saved.
            int id = 0;
            for (ResourceLocation name : ids) {
                if (!registry.m_7804_(name)) missing.add(new MissingMappingsEvent.Mapping<>(null, null, name, id));
                id++;
            }
            if (missing.isEmpty()) return;
            MinecraftForge.EVENT_BUS.post(new MissingMappingsEvent(key, null, missing));
            for (MissingMappingsEvent.Mapping<?> m : missing)
                if (!m.ignored) failed.computeIfAbsent(key, k -> new ArrayList<>()).add(m.getKey());
        });
        return failed;
    }
}
