/*
 * Registers the train entity type and train menu under the axiom namespace, and builds items and
 * rail blocks from string ids. register hooks both deferred registers to the given bus and also
 * registers the network message.
 */
package dev.axiom.industrial.railway;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DetectorRailBlock;
import net.minecraft.world.level.block.PoweredRailBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class RailwayRegistry {
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "axiom");
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "axiom");
    public static final RegistryObject<EntityType<TrainEntity>> TRAIN = ENTITIES.register("railway_vehicle",
            () -> EntityType.Builder.<TrainEntity>m_20704_(TrainEntity::new, MobCategory.MISC).m_20699_(.98F,1.80F).m_20702_(12).m_20717_(2).m_20712_("axiom:railway_vehicle"));
    /**
     * The menu uses the buffer constructor, so the client finds its TrainEntity from an entity id
     * in the extra data.
     */
    public static final RegistryObject<MenuType<RailwayMenu>> MENU = MENUS.register("railway_cab", () -> IForgeMenuType.create(RailwayMenu::new));
    private RailwayRegistry() {}
    public static void register(IEventBus bus) { ENTITIES.register(bus); MENUS.register(bus); RailwayNetwork.register(); }
    /**
     * True only for the three RailwayKind item ids; coupling_tool is not counted.
     */
    public static boolean isRailVehicle(String item) { return RailwayKind.byId(item) != null; }
    public static Item createItem(String item) {
        // Ids may carry the axiom: prefix. Anything that is neither the coupling tool nor a
        // RailwayKind id throws IllegalArgumentException.
        if (item.replace("axiom:", "").equals("coupling_tool")) return new CouplingItem();
        RailwayKind kind = RailwayKind.byId(item); if (kind == null) throw new IllegalArgumentException(item); return new TrainItem(kind);
    }
    public static Block createTrack(BlockBehaviour.Properties properties, String kind) {
        // All three track types share these modified properties, and an unknown kind string
        // throws.
        BlockBehaviour.Properties built = properties.m_60955_().m_60910_().m_60978_(.80F).m_60918_(SoundType.f_56743_);
        return switch (kind) { case "rail" -> new RailBlock(built); case "powered_rail" -> new PoweredTrack(built); case "detector_rail" -> new DetectorRailBlock(built); default -> throw new IllegalArgumentException(kind); };
    }
    /** Exposes PoweredRailBlock's two-argument constructor. */
    private static final class PoweredTrack extends PoweredRailBlock {
        PoweredTrack(BlockBehaviour.Properties properties) { super(properties, true); }
    }
}
