/*
 * Registers one shared entity type and one cargo menu type under the "axiom" namespace, and sets
 * up the control channel. It also turns vehicle item ids into VehicleItem instances. register must
 * run with the mod event bus so the deferred entries resolve before use.
 */
package dev.axiom.industrial.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class VehicleRegistry {
    private VehicleRegistry() {}
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "axiom");
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "axiom");

    /**
     * A single entity type covers every VehicleKind, so the 2.4F and 1.8F given to the builder do
     * not vary by kind. Per-kind width and height live in VehicleKind.
     */
    public static final RegistryObject<EntityType<VehicleEntity>> VEHICLE = ENTITIES.register("industrial_vehicle", () ->
            EntityType.Builder.<VehicleEntity>m_20704_(VehicleEntity::new, MobCategory.MISC)
                    .m_20699_(2.4F, 1.8F).m_20702_(12).m_20717_(2).m_20712_("axiom:industrial_vehicle"));
    /**
     * The buffer constructor lets the client rebuild the menu from the entity id sent with the
     * open request.
     */
    public static final RegistryObject<MenuType<VehicleMenu>> MENU = MENUS.register("vehicle_cargo",
            () -> IForgeMenuType.create(VehicleMenu::new));

    public static void register(IEventBus bus) {
        ENTITIES.register(bus); MENUS.register(bus); VehicleNetwork.register();
    }
    /**
     * Accepts ids with or without the axiom: prefix, because byItem removes it.
     */
    public static boolean isVehicle(String id) { return VehicleKind.byItem(id) != null; }
    public static Item createItem(String id) {
        VehicleKind kind = VehicleKind.byItem(id);
        if (kind == null) throw new IllegalArgumentException("Unknown vehicle: " + id);
        return new VehicleItem(kind);
    }
}
