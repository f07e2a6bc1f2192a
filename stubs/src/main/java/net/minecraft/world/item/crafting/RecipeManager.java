// Stand-in for Minecraft RecipeManager: members this mod calls, plain behaviour.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** Holds the loaded recipes by id (the mod ships no recipe files, so it starts empty). */
public class RecipeManager {
    private final Map<ResourceLocation, Recipe<?>> byId = new LinkedHashMap<>();

    public Collection<Recipe<?>> m_44051_() { return byId.values(); }

    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }
}
