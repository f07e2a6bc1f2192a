// Stand-in for Minecraft net.minecraft.client.main.Main: members this mod calls, plain behaviour.
package net.minecraft.client.main;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import mezz.jei.library.runtime.JeiRuntime;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The host's client, started in the same JVM as single player: loads the mod on the client side and posts
 * the client registration events, starts the integrated server, connects the local player through the
 * loopback (JEI starts when it joins), and runs client ticks and frames. Nothing is drawn: frames record.
 */
public class Main {
    private static boolean loaded;
    private static JeiRuntime jei;

    /** Loads the client side once: Forge's client mod loading (client setup), then the registration events. */
    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        ModLoader.load(Dist.CLIENT);
        Minecraft minecraft = Minecraft.m_91087_();
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        bus.post(new RegisterKeyMappingsEvent(minecraft.f_91066_));
        bus.post(new RegisterColorHandlersEvent.Item(minecraft.itemColors));
        bus.post(new EntityRenderersEvent.RegisterLayerDefinitions(minecraft.layerDefinitions));
        Map<EntityType<?>, EntityRendererProvider<?>> entityProviders = new LinkedHashMap<>();
        Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityProviders = new LinkedHashMap<>();
        bus.post(new EntityRenderersEvent.RegisterRenderers(entityProviders, blockEntityProviders));
        // The renderers are built as a resource reload builds them, with the layers baked into models.
        Map<ModelLayerLocation, LayerDefinition> layers = new LinkedHashMap<>();
        minecraft.layerDefinitions.forEach((location, definition) -> layers.put(location, definition.get()));
        EntityRendererProvider.Context entityContext = new EntityRendererProvider.Context(new EntityModelSet(layers));
        entityProviders.forEach((type, provider) -> minecraft.entityRenderers.put(type, provider.m_174009_(entityContext)));
        BlockEntityRendererProvider.Context blockEntityContext = new BlockEntityRendererProvider.Context();
        blockEntityProviders.forEach((type, provider) -> minecraft.blockEntityRenderers.put(type, provider.m_173570_(blockEntityContext)));
        for (String modId : ModList.get().modIds()) {
            RegisterGuiOverlaysEvent overlays = new RegisterGuiOverlaysEvent(modId);
            bus.post(overlays);
            minecraft.overlays.addAll(overlays.overlays);
        }
        bakeModels(minecraft, bus);
        // JEI starts when the client joins a world and stops when it leaves.
        MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn event) -> {
            stopJei();
            jei = JeiRuntime.start();
        });
        MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> stopJei());
    }

    private static void stopJei() {
        if (jei != null) jei.stop();
        jei = null;
    }

    /**
     * Bakes the models that have a model file: the extra ones mods register, every block state's variant and every item's inventory
     * model (with no geometry: nothing is drawn); mods may then replace them before they are published.
     */
    private static void bakeModels(Minecraft minecraft, IEventBus bus) {
        Set<ResourceLocation> extra = new LinkedHashSet<>();
        bus.post(new ModelEvent.RegisterAdditional(extra));
        Map<ResourceLocation, BakedModel> baked = new LinkedHashMap<>();
        baked.put(ModelBakery.f_119230_, emptyModel());
        for (ResourceLocation id : extra) if (hasModelFile(id)) baked.put(id, emptyModel());
        // Every block state has its variant model (blocks without model files get the missing model's geometry).
        for (Block block : BuiltInRegistries.f_256975_)
            for (BlockState state : block.m_49965_().m_61056_()) baked.put(BlockRenderDispatcher.location(state), emptyModel());
        for (ResourceLocation id : BuiltInRegistries.f_257033_.m_6566_()) {
            if (hasModelFile(new ResourceLocation(id.m_135827_(), "item/" + id.m_135815_())))
                baked.put(new ModelResourceLocation(id, "inventory"), emptyModel());
        }
        bus.post(new ModelEvent.ModifyBakingResult(baked));
        minecraft.m_91304_().publish(baked);
    }

    private static BakedModel emptyModel() {
        return new SimpleBakedModel(List.of(), Map.of(), true, new ItemOverrides());
    }

    private static boolean hasModelFile(ResourceLocation id) {
        try (InputStream in = Main.class.getResourceAsStream("/assets/" + id.m_135827_() + "/models/" + id.m_135815_() + ".json")) {
            return in != null;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * Single player: loads the client, starts a fresh integrated server and logs in the operator "Player",
     * whose client connects before the login event. Returns the client; its server is
     * {@code ServerLifecycleHooks.getCurrentServer()}.
     */
    public static Minecraft start() {
        load();
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.disconnect();
        net.minecraft.server.Main.startServer(player -> {
            // Only the player whose name matches the client's user gets this client connected; any
            // other login stays server-side.
            if (player.m_36316_().getName().equals(minecraft.m_91094_().m_92546_())) minecraft.connect(player);
        });
        return minecraft;
    }

    /** JEI's runtime for the current world, or null before a world is joined. */
    public static JeiRuntime jei() {
        return jei;
    }

    /** One game tick of single player: the integrated server, then the client, then a frame. */
    public static void tick(Minecraft minecraft, MinecraftServer server) {
        server.tickServer();
        minecraft.m_91398_();
        minecraft.renderFrame(0.0F, -1, -1);
    }

    /**
     * Starts single player and reads standard input: commands as the player, "click X Y" and "key CODE" on
     * the client; prints each screen that opens.
     */
    public static void main(String[] args) throws InterruptedException {
        // Unlike Minecraft's Main, which parses launch options and opens a game window, this
        // starts single player and drives it from standard input.
        Minecraft minecraft = start();
        MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        Screen[] last = {null};
        net.minecraft.server.Main.run(server, line -> {
            String[] parts = line.split("\\s+");
            if (parts[0].equals("click") && parts.length == 3) minecraft.click(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
            else if (parts[0].equals("key") && parts.length == 2) {
                minecraft.keyPress(Integer.parseInt(parts[1]), 0);
                minecraft.keyRelease(Integer.parseInt(parts[1]));
            } else return false;
            return true;
        }, () -> {
            minecraft.m_91398_();
            minecraft.renderFrame(0.0F, -1, -1);
            if (minecraft.f_91080_ != last[0]) {
                last[0] = minecraft.f_91080_;
                System.out.println("[screen] " + (last[0] == null ? "none" : last[0].getClass().getSimpleName()));
            }
        });
    }
}
