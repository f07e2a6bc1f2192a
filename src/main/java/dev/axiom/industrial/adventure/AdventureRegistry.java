/*
 * Registers the adventure content (one block entity type, five hostile mob types, a ruined-complex
 * structure type and its piece type) and builds the matching items and block on request. The four
 * DeferredRegister fields hold the entries until register hooks them onto the mod event bus, and
 * the RegistryObject fields resolve only after that. Callers use handlesItem to decide whether an
 * id belongs here, then createItem or createBlock to build it. Mob attributes and spawn placement
 * rules are attached later through mod-bus events.
 */
package dev.axiom.industrial.adventure;

import dev.axiom.industrial.Axiom;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "axiom", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AdventureRegistry {
    /**
     * Each of the four registers holds entries under the axiom namespace until register attaches
     * it to a bus.
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "axiom");
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "axiom");
    private static final DeferredRegister<StructureType<?>> STRUCTURES = DeferredRegister.create(Registries.f_256938_, "axiom");
    private static final DeferredRegister<StructurePieceType> PIECES = DeferredRegister.create(Registries.f_256786_, "axiom");

    /**
     * The block is looked up in Axiom.BLOCK_MAP only when this supplier runs during registration,
     * so the streamer_desk entry must be present and resolvable by then.
     */
    public static final RegistryObject<BlockEntityType<StreamerDeskEntity>> STREAMER = BLOCK_ENTITIES.register("streamer_desk", () -> BlockEntityType.Builder.m_155273_(StreamerDeskEntity::new, Axiom.BLOCK_MAP.get("streamer_desk").get()).m_58966_(null));
    public static final RegistryObject<EntityType<LabMutant>> MUTANT = ENTITIES.register("lab_mutant", () -> EntityType.Builder.m_20704_(LabMutant::new, MobCategory.MONSTER).m_20699_(0.85F, 2.25F).m_20702_(8).m_20717_(2).m_20712_("axiom:lab_mutant"));
    public static final RegistryObject<EntityType<SecuritySentinel>> SENTINEL = ENTITIES.register("security_sentinel", () -> EntityType.Builder.m_20704_(SecuritySentinel::new, MobCategory.MONSTER).m_20699_(0.80F, 2.05F).m_20702_(8).m_20717_(2).m_20712_("axiom:security_sentinel"));
    public static final RegistryObject<EntityType<ScrapCrawler>> CRAWLER = ENTITIES.register("scrap_crawler", () -> EntityType.Builder.m_20704_(ScrapCrawler::new, MobCategory.MONSTER).m_20699_(1.05F, 0.70F).m_20702_(8).m_20717_(2).m_20712_("axiom:scrap_crawler"));
    public static final RegistryObject<EntityType<SporeCarrier>> SPORE_CARRIER = ENTITIES.register("spore_carrier", () -> EntityType.Builder.m_20704_(SporeCarrier::new, MobCategory.MONSTER).m_20699_(0.95F, 1.85F).m_20702_(8).m_20717_(2).m_20712_("axiom:spore_carrier"));
    public static final RegistryObject<EntityType<ArcWarden>> ARC_WARDEN = ENTITIES.register("arc_warden", () -> EntityType.Builder.m_20704_(ArcWarden::new, MobCategory.MONSTER).m_20699_(1.20F, 2.65F).m_20702_(8).m_20717_(2).m_20712_("axiom:arc_warden"));

    /**
     * The outer lambda is the supplier for the register. The inner lambda is the StructureType
     * itself, whose single method returns the structure codec.
     */
    public static final RegistryObject<StructureType<RuinedComplexStructure>> COMPLEX = STRUCTURES.register("ruined_complex", () -> () -> RuinedComplexStructure.CODEC);
    /**
     * The piece factory ignores the context argument and rebuilds the piece from the saved tag
     * alone.
     */
    public static final RegistryObject<StructurePieceType> COMPLEX_PIECE = PIECES.register("ruined_complex", () -> (ctx, tag) -> new RuinedComplexPiece(tag));

    /**
     * Spawn eggs match by exact id. Everything else matches by prefix. && binds tighter than ||,
     * so the ore exclusion applies only to tatyrzhiy_ ids: "tatyrzhiy_ore" gives false,
     * "tatyrzhiy_boots" gives true, and "industrial_combat_ore" gives true.
     */
    public static boolean handlesItem(String id) {
        return switch (id) {
            case "lab_mutant_spawn_egg", "security_sentinel_spawn_egg", "scrap_crawler_spawn_egg", "spore_carrier_spawn_egg", "arc_warden_spawn_egg" -> true;
            default -> id.startsWith("industrial_combat_") || id.startsWith("tatyrzhiy_") && !id.equals("tatyrzhiy_ore");
        };
    }

    /**
     * createItem throws for any equipment suffix outside the nine listed, even when handlesItem
     * accepted the id.
     */
    public static Item createItem(String id) {
        ForgeSpawnEggItem egg = switch (id) {
            case "lab_mutant_spawn_egg" -> new ForgeSpawnEggItem(MUTANT, 0x58644C, 0xAC5239, new Item.Properties());
            case "security_sentinel_spawn_egg" -> new ForgeSpawnEggItem(SENTINEL, 0x444E59, 0x62DDE2, new Item.Properties());
            case "scrap_crawler_spawn_egg" -> new ForgeSpawnEggItem(CRAWLER, 0x665C4A, 0xB57D42, new Item.Properties());
            case "spore_carrier_spawn_egg" -> new ForgeSpawnEggItem(SPORE_CARRIER, 0x535047, 0xC7BD70, new Item.Properties());
            case "arc_warden_spawn_egg" -> new ForgeSpawnEggItem(ARC_WARDEN, 0x303B48, 0x739BDD, new Item.Properties());
            default -> null;
        };
        // A null here means the id is not a spawn egg, so it falls through to the equipment
        // branch.
        if (egg != null) return egg;
        // Any id without the tatyrzhiy_ prefix is cut at 18 characters, as if it carried
        // industrial_combat_. For example, "industrial_combat_sword" gives "sword", and
        // "tatyrzhiy_helmet" cut at 10 gives "helmet".
        boolean tatyrzhiy = id.startsWith("tatyrzhiy_");
        // strip the "tatyrzhiy_" or "industrial_combat_" prefix
        String suffix = id.substring(tatyrzhiy ? 10 : 18);
        AdventureArmorMaterial material = tatyrzhiy ? AdventureArmorMaterial.TATYRZHIY : AdventureArmorMaterial.INDUSTRIAL;
        // Rarity is EPIC for tatyrzhiy equipment and UNCOMMON for industrial equipment.
        Item.Properties properties = new Item.Properties().m_41497_(tatyrzhiy ? Rarity.EPIC : Rarity.UNCOMMON);
        return switch (suffix) {
            case "helmet" -> new ArmorItem(material, ArmorItem.Type.HELMET, properties);
            case "chestplate" -> new ArmorItem(material, ArmorItem.Type.CHESTPLATE, properties);
            case "leggings" -> new ArmorItem(material, ArmorItem.Type.LEGGINGS, properties);
            case "boots" -> new ArmorItem(material, ArmorItem.Type.BOOTS, properties);
            // All tools use Tiers.DIAMOND whatever the prefix, so the material chosen above
            // affects only the armour pieces.
            case "sword" -> new SwordItem(Tiers.DIAMOND, 3, -2.4F, properties);
            case "pickaxe" -> new PickaxeItem(Tiers.DIAMOND, 1, -2.8F, properties);
            case "axe" -> new AxeItem(Tiers.DIAMOND, 5.0F, -3.0F, properties);
            case "shovel" -> new ShovelItem(Tiers.DIAMOND, 1.5F, -3.0F, properties);
            case "hoe" -> new HoeItem(Tiers.DIAMOND, -3, 0.0F, properties);
            default -> throw new IllegalArgumentException("Unknown adventure equipment: " + id);
        };
    }

    /**
     * streamer_desk is the only block built here. Any other id throws, with the id as the message.
     */
    public static Block createBlock(BlockBehaviour.Properties properties, String id) {
        if (id.equals("streamer_desk")) return new StreamerDeskBlock(properties);
        throw new IllegalArgumentException(id);
    }

    /**
     * This must run before the mod bus fires its registry events. Otherwise the RegistryObject
     * fields stay empty and their get calls throw.
     */
    public static void register(IEventBus bus) {
        BLOCK_ENTITIES.register(bus);
        ENTITIES.register(bus);
        STRUCTURES.register(bus);
        PIECES.register(bus);
    }

    /**
     * Each custom mob type needs an attribute set registered here. Each of the five gets the set
     * built for its matching AnomalyMob.Kind.
     */
    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(MUTANT.get(), AnomalyMob.attributes(AnomalyMob.Kind.LAB_MUTANT).m_22265_());
        event.put(SENTINEL.get(), AnomalyMob.attributes(AnomalyMob.Kind.SECURITY_SENTINEL).m_22265_());
        event.put(CRAWLER.get(), AnomalyMob.attributes(AnomalyMob.Kind.SCRAP_CRAWLER).m_22265_());
        event.put(SPORE_CARRIER.get(), AnomalyMob.attributes(AnomalyMob.Kind.SPORE_CARRIER).m_22265_());
        event.put(ARC_WARDEN.get(), AnomalyMob.attributes(AnomalyMob.Kind.ARC_WARDEN).m_22265_());
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // enqueueWork defers these calls to the main thread, since common setup handlers can run
        // in parallel. All five mobs get the same on-ground placement, MOTION_BLOCKING_NO_LEAVES
        // heightmap and Monster spawn check.
        event.enqueueWork(() -> {
            SpawnPlacements.m_21754_(MUTANT.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::m_219013_);
            SpawnPlacements.m_21754_(SENTINEL.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::m_219013_);
            SpawnPlacements.m_21754_(CRAWLER.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::m_219013_);
            SpawnPlacements.m_21754_(SPORE_CARRIER.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::m_219013_);
            SpawnPlacements.m_21754_(ARC_WARDEN.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::m_219013_);
        });
    }

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private AdventureRegistry() {}
}
