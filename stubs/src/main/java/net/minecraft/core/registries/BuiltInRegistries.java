// Stand-in for Minecraft net.minecraft.core.registries.BuiltInRegistries: members this mod calls, plain behaviour.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    /**
     * Each registry starts empty and gains entries only when code registers them, while
     * Minecraft's built-in registries hold all vanilla content. Default ids such as air or pig are
     * not registered here, so an unknown id gives null until something registers the default; a
     * defaulted registry in Minecraft returns its default entry.
     */
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new LinkedHashMap<>();
    public static final Registry<Block> f_256975_ = registry(Registries.f_256747_, "air");
    public static final Registry<Item> f_257033_ = registry(Registries.f_256913_, "air");
    public static final Registry<Fluid> f_257020_ = registry(Registries.f_256808_, "empty");
    public static final Registry<SoundEvent> f_256894_ = registry(Registries.f_256840_, null);
    public static final Registry<EntityType<?>> f_256780_ = registry(Registries.f_256939_, "pig");
    public static final Registry<BlockEntityType<?>> f_257049_ = registry(Registries.f_256922_, null);
    public static final Registry<MenuType<?>> f_256818_ = registry(Registries.f_256798_, null);
    public static final Registry<ParticleType<?>> f_257034_ = registry(Registries.f_256890_, null);
    public static final Registry<MobEffect> f_256974_ = registry(Registries.f_256929_, null);
    public static final Registry<CreativeModeTab> f_279662_ = registry(Registries.f_279569_, null);
    public static final Registry<StructureType<?>> f_256763_ = registry(Registries.f_256938_, null);
    public static final Registry<StructurePieceType> f_256785_ = registry(Registries.f_256786_, null);

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key, String defaultId) {
        MappedRegistry<T> registry = new MappedRegistry<>(key, defaultId == null ? null : new ResourceLocation(defaultId));
        ALL.put(key, registry);
        return registry;
    }

    /** The built-in registry with this key, if there is one. */
    public static Optional<Registry<?>> byKey(ResourceKey<?> key) {
        return Optional.ofNullable(ALL.get(key));
    }
}
