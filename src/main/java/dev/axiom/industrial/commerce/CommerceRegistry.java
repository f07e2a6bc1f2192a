/*
 * Deferred registration for the commerce block entity type and menu type under the "axiom"
 * namespace. register(bus) hooks both registers to the mod event bus and also sets up the commerce
 * network channel, so it must be called once during mod setup.
 */
package dev.axiom.industrial.commerce;

import dev.axiom.industrial.Axiom;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class CommerceRegistry {
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
        DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "axiom");
    private static final DeferredRegister<MenuType<?>> MENUS =
        DeferredRegister.create(ForgeRegistries.MENU_TYPES, "axiom");
    /**
     * One block entity type, "commerce", serves both the trade computer and the grid export meter
     * blocks. These are looked up when the supplier runs, not at class load.
     */
    public static final RegistryObject<BlockEntityType<TradeBlockEntity>> TRADE = ENTITIES.register("commerce",
        () -> BlockEntityType.Builder.m_155273_(TradeBlockEntity::new,
            Axiom.BLOCK_MAP.get("trade_computer").get(), Axiom.BLOCK_MAP.get("grid_export_meter").get()).m_58966_(null));
    public static final RegistryObject<MenuType<TradeMenu>> MENU =
        MENUS.register("commerce", () -> IForgeMenuType.create(TradeMenu::new));

    /**
     * Registering the network messages here ties them to the same one-time setup as the
     * registries.
     */
    public static void register(IEventBus bus) {
        ENTITIES.register(bus); MENUS.register(bus); CommerceNetwork.register();
    }
    private CommerceRegistry() {}
}
