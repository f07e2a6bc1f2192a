/*
 * Registers the battery's block-entity type and menu type under the "axiom" namespace.
 * BatteryEntity, BatteryBlock and BatteryMenu reach both through get(), so register must attach
 * these registers to the event bus before those objects are used.
 */
package dev.axiom.industrial.energy;

import dev.axiom.industrial.Axiom;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class BatteryRegistry {
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "axiom");
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "axiom");

    public static final RegistryObject<BlockEntityType<BatteryEntity>> BATTERY =
            ENTITIES.register("energy_battery", () -> BlockEntityType.Builder
                    .m_155273_(BatteryEntity::new, Axiom.BLOCK_MAP.get("energy_battery").get())
                    .m_58966_(null));

    public static final RegistryObject<MenuType<BatteryMenu>> MENU =
            MENUS.register("energy_battery", () -> IForgeMenuType.create(BatteryMenu::new));

    /**
     * Both deferred registers must be added to the same bus for their entries to be created.
     */
    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
        MENUS.register(bus);
    }

    private BatteryRegistry() {
    }
}
