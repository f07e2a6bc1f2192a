// Stand-in for Forge ForgeRegistries: members this mod calls, plain behaviour.
package net.minecraftforge.registries;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.fluids.FluidType;

public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = RegistryManager.forge(Registries.f_256747_);
    public static final IForgeRegistry<Fluid> FLUIDS = RegistryManager.forge(Registries.f_256808_);
    public static final IForgeRegistry<Item> ITEMS = RegistryManager.forge(Registries.f_256913_);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = RegistryManager.forge(Registries.f_256840_);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = RegistryManager.forge(Registries.f_256939_);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = RegistryManager.forge(Registries.f_256922_);
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = RegistryManager.forge(Registries.f_256798_);

    public static final class Keys {
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES = RegistryManager.key("forge", "fluid_type");
        public static final ResourceKey<Registry<Codec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
                RegistryManager.key("forge", "global_loot_modifier_serializers");
    }
}
