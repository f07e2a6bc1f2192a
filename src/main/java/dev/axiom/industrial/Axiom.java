/*
 * Sets up the mod: the static initializer builds the server config spec, then walks Content.BLOCKS
 * and Content.ITEMS and registers one deferred supplier per entry. Each supplier picks its class
 * from the entry's id and kind, and each result is recorded in BLOCK_MAP or ITEM_MAP under that
 * id. Block entity types and menus are registered next, and their suppliers read BLOCK_MAP, so
 * they resolve only after the blocks exist. The constructor attaches every register, subsystem and
 * config to the mod bus and adds login and command listeners to the Forge bus. difficulty()
 * resolves the active mode from world state, the config or the last value the client received.
 */
package dev.axiom.industrial;

import dev.axiom.industrial.adventure.AdventureRegistry;
import dev.axiom.industrial.adventure.AnomalySounds;
import dev.axiom.industrial.commerce.CommerceContent;
import dev.axiom.industrial.commerce.CommerceRegistry;
import dev.axiom.industrial.commerce.CulinaryItems;
import dev.axiom.industrial.commerce.TradeBlock;
import dev.axiom.industrial.construction.ConstructionNetwork;
import dev.axiom.industrial.construction.CreativeStructureGunItem;
import dev.axiom.industrial.core.Difficulty;
import dev.axiom.industrial.effects.EffectsClientConfig;
import dev.axiom.industrial.effects.MachineSounds;
import dev.axiom.industrial.effects.StructureVisualNetwork;
import dev.axiom.industrial.energy.BatteryBlock;
import dev.axiom.industrial.energy.BatteryItem;
import dev.axiom.industrial.energy.BatteryRegistry;
import dev.axiom.industrial.engineering.EngineeringFluids;
import dev.axiom.industrial.logistics.LogisticsBlock;
import dev.axiom.industrial.logistics.LogisticsEntity;
import dev.axiom.industrial.logistics.PipeBlock;
import dev.axiom.industrial.loot.CollectibleLoot;
import dev.axiom.industrial.railway.RailwayRegistry;
import dev.axiom.industrial.vehicle.VehicleRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.food.Foods;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemNameBlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.GlassBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod(Axiom.ID)
public final class Axiom {
    public static final String ID = "axiom";
    /**
     * Read by difficulty() whenever no integrated server is running. It starts at 1 and is
     * replaced only by a ModeMessage whose id passes Difficulty.validId. It is volatile because
     * the packet handler writes it on the client main thread while other threads may read it.
     */
    public static volatile int clientMode = 1;
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, ID);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, ID);
    public static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, ID);
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, ID);
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.f_279569_, ID);
    /**
     * Keyed by content id, in the order of the Content lists. Every block id also gets an entry
     * with the same key in ITEM_MAP, and a later put with an id already present replaces the
     * earlier entry.
     */
    public static final Map<String, RegistryObject<Block>> BLOCK_MAP = new LinkedHashMap<>();
    public static final Map<String, RegistryObject<Item>> ITEM_MAP = new LinkedHashMap<>();
    public static final RegistryObject<BlockEntityType<MachineEntity>> MACHINE;
    public static final RegistryObject<BlockEntityType<ReactorPortEntity>> PORT;
    public static final RegistryObject<BlockEntityType<LogisticsEntity>> LOGISTICS;
    public static final RegistryObject<BlockEntityType<ControlConsoleEntity>> CONSOLE;
    public static final RegistryObject<MenuType<DifficultyMenu>> DIFFICULTY_MENU;
    public static final RegistryObject<MenuType<MachineMenu>> MENU;
    public static final ForgeConfigSpec CONFIG;
    public static final ForgeConfigSpec.EnumValue<Difficulty> DIFFICULTY;
    public static final ForgeConfigSpec.BooleanValue REACTOR_EXPLOSIONS;
    public static final ForgeConfigSpec.BooleanValue REQUIRE_INDUSTRIAL_END;

    static {
        // The spec is built before any block supplier is created, so the config fields are final
        // and set by the time registration runs.
        ForgeConfigSpec.Builder c = new ForgeConfigSpec.Builder();
        DIFFICULTY = c.comment("CASUAL, ENGINEER, EXPERT or BRUTAL; server/world setting. Default: EXPERT.").defineEnum("difficulty", Difficulty.EXPERT);
        REACTOR_EXPLOSIONS = c.comment("A reactor meltdown destroys nearby blocks when true.").define("reactorExplosions", true);
        REQUIRE_INDUSTRIAL_END = c.comment("Require each survival player to activate an industrial End access key before opening or entering the End. Creative and spectator players are exempt.").define("requireIndustrialEnd", true);
        CONFIG = c.build();
        for (var d : Content.BLOCKS) {
            // The lambda runs later, when Forge fires the block registry event, not during this
            // loop. Checks run top to bottom and the first match returns, so the order of the
            // tests decides the class.
            var b = BLOCKS.register(d.id(), () -> {
                // tatyrzhiy_ore is matched by id before any kind test, so its kind is never
                // consulted. Streamer entries are built by AdventureRegistry from the shared
                // properties p.
                var p = BlockBehaviour.Properties.m_60926_(Blocks.f_50075_).m_60913_(4.5F, 12.0F); if (d.id().equals("tatyrzhiy_ore")) return new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_49996_).m_60999_()); if (d.kind().equals("streamer")) return AdventureRegistry.createBlock(p, d.id());
                // Ore entries whose id starts with "deepslate_" copy their properties from a
                // different vanilla block than other ores.
                if (d.kind().equals("ore")) return new DropExperienceBlock(BlockBehaviour.Properties.m_60926_(d.id().startsWith("deepslate_") ? Blocks.f_152468_ : Blocks.f_49996_).m_60999_(), UniformInt.m_146622_(1,3));
                // The three rail kinds pass their kind string to RailwayRegistry. The trade and
                // grid_export kinds skip this whole branch and reach TradeBlock below.
                if (d.kind().equals("crop")) return new HybridCropBlock(d.id()); if (java.util.Set.of("rail","powered_rail","detector_rail").contains(d.kind())) return RailwayRegistry.createTrack(p, d.kind()); if (!d.kind().equals("trade") && !d.kind().equals("grid_export")) {
                    if (CommerceContent.DECOR.contains(d.id()) || d.kind().equals("railway_decor")) return new CommerceDecorBlock(d.id().contains("lamp") ? p.m_60953_(s->15) : p, d.id()); if (d.kind().equals("machine")) return new MachineBlock(p, d.id()); if (d.kind().equals("battery")) return new BatteryBlock(p); if (d.id().equals("thermal_duct")) return new ThermalDuctBlock(p); if (java.util.Set.of("structural_frame","service_grating","thermal_duct","industrial_press_head","robot_arm_segment","reinforced_beam","braced_frame","safety_handrail","copper_winding_block","machine_bed","printer_gantry","grow_bed","pump_housing","hydroponic_channel","launch_truss","steel_catwalk","cable_rack","pipe_collar","well_casing","geothermal_wellhead","inspection_lamp","signal_lamp","reactor_heat_exchanger","ventilation_grille","vacuum_chamber","column_tray","turbine_blade_block","magnet_block","detector_block").contains(d.id())) return new PlantPartBlock(d.id().contains("lamp") ? p.m_60953_(s->15):p, d.id()); if (d.kind().equals("logistics")) return PipeBlock.isConduit(d.id()) ? new PipeBlock(p, d.id()) : new LogisticsBlock(p, d.id()); if (d.id().equals("control_console")) return new ControlConsoleBlock(p); if (java.util.Set.of("energy_cable","signal_cable","heavy_energy_cable","busbar_cable").contains(d.id())) return new CableBlock(p,d.id().equals("signal_cable"),d.id().equals("busbar_cable")?1000:d.id().equals("heavy_energy_cable")?120:16); if (d.id().equals("reactor_port") || d.id().equals("coolant_manifold")) return new ReactorPortBlock(p); if (d.id().equals("reactor_glass") || d.id().equals("sterile_glass") || d.id().equals("aquarium_glass") || d.id().equals("reinforced_window")) return new GlassBlock(p.m_60955_());
                    // Only ids that matched none of the tests above reach here; for example,
                    // "hall_light_panel" would become a plain Block with the s -> 15 function.
                    if (d.id().contains("lamp") || d.id().contains("light_panel")) p = p.m_60953_(s -> 15);
                    return new Block(p);
                }
                // The boolean is true only for grid_export and false for trade.
                return new TradeBlock(p, d.kind().equals("grid_export"));});
            BLOCK_MAP.put(d.id(), b);
            // b.get() is called inside the item supplier, which Forge runs after blocks are
            // registered. Battery-kind blocks get a BatteryItem and every other block gets a plain
            // BlockItem.
            ITEM_MAP.put(d.id(), ITEMS.register(d.id(), () -> d.kind().equals("battery") ? new BatteryItem(b.get()) : new BlockItem(b.get(), new Item.Properties())));
        }
        for (var d : Content.ITEMS) {
            // As with blocks, the first matching test returns, so an id claimed by
            // AdventureRegistry.handlesItem never reaches the vehicle, railway or food checks
            // after it.
            ITEM_MAP.put(d.id(), ITEMS.register(d.id(), () -> {
            if (d.id().equals("pear")) return new Item(new Item.Properties().m_41489_(Foods.f_38810_));
            if (d.id().equals("tatyrzhiy")) return new Item(new Item.Properties().m_41497_(Rarity.RARE)); if (AdventureRegistry.handlesItem(d.id())) return AdventureRegistry.createItem(d.id());
            // For the fallthrough, if CROPS_BY_SEED maps this item id to a crop id, the item
            // places that crop block. That crop id must be a block in Content.BLOCKS, otherwise
            // BLOCK_MAP.get returns null and the supplier fails. Ids with no mapping become a
            // plain Item.
            if (d.id().equals("field_manual")) return new ManualItem(); if (d.id().equals("creative_structure_gun")) return new CreativeStructureGunItem(); if (VehicleRegistry.isVehicle(d.id())) return VehicleRegistry.createItem(d.id()); if (RailwayRegistry.isRailVehicle(d.id()) || d.id().equals("coupling_tool")) return RailwayRegistry.createItem(d.id()); if (CulinaryItems.FOODS.containsKey(d.id())) return CulinaryItems.create(d.id()); if (d.id().equals("engineering_wrench")) return new EngineeringWrenchItem(); if (IndustrialFluids.cell(d.id())) return new ProcessFluidCellItem(d.id()); if (d.id().equals("diagnostic_tablet")) return new DiagnosticToolItem(false); if (d.id().equals("geological_probe")) return new DiagnosticToolItem(true); if (d.id().equals("steel_canister")) return new SteelCanisterItem(); if (d.id().equals("end_access_key")) return new EndAccessKeyItem(); if (d.id().equals("canned_ration")) return new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(10).m_38758_(.8F).m_38767_())); if (d.id().equals("compound_feed")) return new CompoundFeedItem(); var seedCrop = HybridCropBlock.CROPS_BY_SEED.get(d.id()); return seedCrop == null ? new Item(new Item.Properties()) : new ItemNameBlockItem(BLOCK_MAP.get(seedCrop).get(), new Item.Properties()); }));
        }
        // The valid-block array collects every "machine" kind entry when the supplier runs, so
        // machine blocks added to Content share this one entity type.
        MACHINE = ENTITIES.register("machine", () -> BlockEntityType.Builder.m_155273_(MachineEntity::new, Content.BLOCKS.stream().filter(d -> d.kind().equals("machine")).map(d -> BLOCK_MAP.get(d.id()).get()).toArray(Block[]::new)).m_58966_(null));
        // reactor_port and coolant_manifold share one entity type, matching the single
        // ReactorPortBlock class both ids get.
        PORT = ENTITIES.register("reactor_port", () -> BlockEntityType.Builder.m_155273_(ReactorPortEntity::new, new Block[]{BLOCK_MAP.get("reactor_port").get(), BLOCK_MAP.get("coolant_manifold").get()}).m_58966_(null));
        LOGISTICS = ENTITIES.register("logistics", () -> BlockEntityType.Builder.m_155273_(LogisticsEntity::new, Content.BLOCKS.stream().filter(d -> d.kind().equals("logistics")).map(d -> BLOCK_MAP.get(d.id()).get()).toArray(Block[]::new)).m_58966_(null));
        CONSOLE = ENTITIES.register("control_console", () -> BlockEntityType.Builder.m_155273_(ControlConsoleEntity::new, new Block[]{BLOCK_MAP.get("control_console").get()}).m_58966_(null));
        // The buffer sent with the open request is ignored; DifficultyMenu is built only from the
        // window id and inventory.
        DIFFICULTY_MENU = MENUS.register("difficulty_choice", () -> IForgeMenuType.create((id, inv, buf) -> new DifficultyMenu(id, inv)));
        MENU = MENUS.register("machine", () -> IForgeMenuType.create(MachineMenu::new));
        CreativeCatalogue.register(TABS);
    }
    /**
     * The subsystems register on the mod bus first, then the five DeferredRegisters are attached,
     * and then the config is registered as SERVER type. Because it is a SERVER config, the
     * DIFFICULTY value is only loaded once a world's server is running.
     */
    public Axiom() {
        var bus = FMLJavaModLoadingContext.get().getModEventBus();
        IndustrialFluids.register(bus);
        EngineeringFluids.register(bus);
        AxiomNetwork.register();
        ConstructionNetwork.register();
        StructureVisualNetwork.register();
        MachineSounds.register(bus);
        AnomalySounds.register(bus); CommerceRegistry.register(bus); VehicleRegistry.register(bus); RailwayRegistry.register(bus); AdventureRegistry.register(bus); BatteryRegistry.register(bus); CollectibleLoot.register(bus); BLOCKS.register(bus); ITEMS.register(bus); ENTITIES.register(bus); MENUS.register(bus); TABS.register(bus); ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, CONFIG);
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, EffectsClientConfig.SPEC);
        // join and commands listen on the game-wide Forge bus, not the mod bus used for
        // registration above.
        MinecraftForge.EVENT_BUS.addListener(this::commands); MinecraftForge.EVENT_BUS.addListener(this::join); IndustrialProgression.register(MinecraftForge.EVENT_BUS);
    }
    /**
     * With no running integrated server, for example on a client joined to a remote server, it
     * falls back to clientMode through Difficulty.byId. Otherwise a locked WorldDifficulty wins
     * over the config; an unlocked world reports the configured value, so changing the config
     * affects only worlds not yet locked.
     */
    public static Difficulty difficulty() { var s = ServerLifecycleHooks.getCurrentServer(); if (s == null || s.m_129783_() == null) return Difficulty.byId(clientMode); var w = WorldDifficulty.get(s); return w.locked() ? w.difficulty() : DIFFICULTY.get(); }
    private void join(PlayerEvent.PlayerLoggedInEvent e) {
        // The event also fires for non-server player types, which are ignored here.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // WorldDifficulty is informed before any recipe or manual handling for this login.
        WorldDifficulty.arrived(p);
        // Unlock every recipe of this mod in the player's recipe book.
        p.m_7281_(p.f_8924_.m_129894_().m_44051_().stream().filter(r -> r.m_6423_().m_135827_().equals(ID)).toList());
        // A boolean keyed "axiom_manual" inside the "PlayerPersisted" compound makes the manual a
        // one-time gift. If the first hand-over call returns false, a second call receives the
        // same stack. The flag is set and the compound written back, so later logins skip this
        // block.
        var tag = p.getPersistentData().m_128469_("PlayerPersisted"); if (!tag.m_128471_(ID+"_manual")) { var s = new ItemStack(ITEM_MAP.get("field_manual").get()); if (!p.m_36356_(s)) p.m_36176_(s, false); tag.m_128379_(ID+"_manual", true); p.getPersistentData().m_128365_("PlayerPersisted", tag); p.m_213846_(Texts.c("message.axiom.manual_received")); }
    }
    private void commands(RegisterCommandsEvent e) {
        // "guide" repeats the hand-over with no once-only flag, so it can be used any number of
        // times. "status" reports the mod version, the translated difficulty and the number of
        // Content.PROCESSES.
        var c = Commands.m_82127_(ID).then(Commands.m_82127_("guide").executes(ctx -> { var p = ctx.getSource().m_81375_(); var s = new ItemStack(ITEM_MAP.get("field_manual").get()); if (!p.m_36356_(s)) p.m_36176_(s, false); return 1; })).then(Commands.m_82127_("status").executes(ctx -> { ctx.getSource().m_288197_(() -> Texts.c("message.axiom.status", ModList.get().getModContainerById(ID).orElseThrow().getModInfo().getVersion().toString(), Texts.c(difficulty().translationKey()), Content.PROCESSES.size()), false); return 1; })).then(Commands.m_82127_("progression").executes(ctx -> { var player = ctx.getSource().m_81375_(); ctx.getSource().m_288197_(() -> IndustrialProgression.status(player), false); return 1; }));
        // Reruns WorldDifficulty.joined for the calling player on demand.
        c.then(Commands.m_82127_("setup").executes(ctx -> { var p = ctx.getSource().m_81375_(); WorldDifficulty.joined(p); return 1; }));
        // Despite its name, this subcommand changes nothing: it sends the current difficulty as a
        // failure message and returns 0.
        c.then(Commands.m_82127_("difficulty").executes(c2 -> { c2.getSource().m_81352_(Texts.c("message.axiom.difficulty_locked", Texts.c(difficulty().translationKey()))); return 0; }));
        e.getDispatcher().register(c);
    }
}
