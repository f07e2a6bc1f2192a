// Stand-in for Minecraft Minecraft: members this mod calls, plain behaviour.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.joml.Matrix4f;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.phys.HitResult;

/** The one client: its window, options, font, sounds, particles, level, player and open screen. */
public class Minecraft {
    private static Minecraft instance;

    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final ParticleEngine f_91061_ = new ParticleEngine();
    public final GameRenderer f_91063_ = new GameRenderer();
    public final LevelRenderer f_91060_ = new LevelRenderer();
    public MultiPlayerGameMode f_91072_;
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public Screen f_91080_;
    public HitResult f_91077_;
    private final Window window = new Window(854, 480);
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final User user = new User("Player");
    private final ForgeGui gui = new ForgeGui();
    private Overlay overlay;
    /** Host tables the client's registration events fill. */
    public final ItemColors itemColors = new ItemColors();
    public final List<NamedGuiOverlay> overlays = new ArrayList<>();
    public final Map<ModelLayerLocation, Supplier<LayerDefinition>> layerDefinitions = new LinkedHashMap<>();
    public final Map<EntityType<?>, EntityRenderer<?>> entityRenderers = new LinkedHashMap<>();
    public final Map<BlockEntityType<?>, BlockEntityRenderer<?>> blockEntityRenderers = new LinkedHashMap<>();

    public static synchronized Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Closes the open screen (calling its {@code removed}) and opens {@code screen} at the window size. */
    public void m_91152_(Screen screen) {
        // No Forge opening or closing events, and null stays null; vanilla swaps in the title or
        // death screen.
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    public ClientPacketListener m_91403_() {
        return f_91074_ == null ? null : f_91074_.f_108617_;
    }

    public boolean m_91104_() {
        // A pausing screen alone pauses here; vanilla also requires an unpublished single-player
        // world.
        return f_91080_ != null && f_91080_.m_7043_();
    }

    public Overlay m_91265_() {
        return overlay;
    }

    public Window m_91268_() {
        return window;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public ModelManager m_91304_() {
        return modelManager;
    }

    public User m_91094_() {
        return user;
    }

    /**
     * Host: connects to the integrated server's {@code player} through the loopback, as single player does:
     * a new connection, a client level mirroring the player's level, the local player and its game mode,
     * then LoggingIn.
     */
    public void connect(ServerPlayer player) {
        disconnect();
        ClientPacketListener connection = new ClientPacketListener(player.m_20194_());
        ClientLevel level = new ClientLevel(connection, player.m_9236_().m_46472_(), player.m_9236_());
        f_91072_ = new MultiPlayerGameMode(this);
        f_91073_ = level;
        f_91074_ = new LocalPlayer(this, level, connection, player.m_36316_());
        f_91072_.m_105279_(player.f_8941_.m_9290_());
        follow(player);
        level.m_7967_(f_91074_);
        f_91061_.m_107342_(level);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    /** Host: leaves the world: LoggingOut, then no screen, player, level or game mode. */
    public void disconnect() {
        LocalPlayer player = f_91074_;
        if (player == null) return;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        ServerPlayer serverPlayer = player.f_108617_.serverPlayer(player.m_20148_());
        if (serverPlayer != null && serverPlayer.clientPlayer == player) serverPlayer.clientPlayer = null;
        f_91080_ = null;
        f_91074_ = null;
        f_91073_ = null;
        f_91072_ = null;
        f_91077_ = null;
        f_91061_.m_107342_(null);
    }

    /** The local player stands where the server has its player, as the server's position packets say. */
    private void follow(ServerPlayer player) {
        f_91074_.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
    }

    /** Host: one client tick: the server's entity updates, START, the screen's tick, sounds and particles, END. */
    public void m_91398_() {
        if (f_91073_ != null) f_91073_.mirrorEntities(f_91074_);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        ServerPlayer serverPlayer = f_91074_ == null ? null : f_91074_.f_108617_.serverPlayer(f_91074_.m_20148_());
        if (serverPlayer != null) follow(serverPlayer);
        if (f_91080_ != null) f_91080_.m_86600_();
        soundManager.m_120389_(false);
        if (f_91073_ != null) f_91061_.m_107388_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * Host: one frame, drawn into a recording GuiGraphics that is returned: the world stages seen from the
     * player's eyes, the HUD overlays and RenderGuiEvent.Post (unless the HUD is hidden), then the screen.
     */
    public GuiGraphics renderFrame(float partialTick, int mouseX, int mouseY) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partialTick));
        GuiGraphics graphics = new GuiGraphics();
        if (f_91073_ != null && f_91074_ != null) {
            Camera camera = f_91063_.m_109153_();
            camera.follow(f_91074_);
            MinecraftForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(camera, partialTick, f_91074_.m_146908_(), f_91074_.m_146909_()));
            PoseStack pose = new PoseStack();
            // The culling frustum is what the player sees: a 70 degree view along its look, from the camera.
            Matrix4f view = new Matrix4f().rotateX((float) Math.toRadians(f_91074_.m_146909_()))
                .rotateY((float) Math.toRadians(f_91074_.m_146908_() + 180.0F));
            // Field of view is fixed at 70 here; vanilla takes the FOV option and Forge's FOV
            // event.
            Matrix4f perspective = new Matrix4f().perspective((float) Math.toRadians(70.0),
                (float) window.m_85445_() / window.m_85446_(), 0.05F, 1024.0F);
            Frustum frustum = new Frustum(view, perspective);
            // The stages get a pose with no rotation, so their projection carries the camera's turn: camera-relative
            // positions go straight to clip space.
            Matrix4f projection = new Matrix4f(perspective).mul(view);
            frustum.m_113002_(camera.m_90583_().f_82479_, camera.m_90583_().f_82480_, camera.m_90583_().f_82481_);
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
                if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
                    renderEntities(camera, partialTick);
                    renderBlockEntities(camera, frustum, partialTick);
                }
                MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, projection, partialTick, camera, frustum));
            }
            if (!f_91066_.f_92062_) {
                for (NamedGuiOverlay overlay : overlays) {
                    if (!MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(graphics, overlay)))
                        overlay.overlay().render(gui, graphics, partialTick, window.m_85445_(), window.m_85446_());
                }
                MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
            }
        }
        if (f_91080_ != null) f_91080_.m_88315_(graphics, mouseX, mouseY, partialTick);
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTick));
        return graphics;
    }

    /**
     * The level's entities, before the block entities: each through its renderer, placed relative to the camera;
     * players (drawn by the player renderer, which this host has not) get their RenderPlayerEvent.Pre, the
     * local player only when the camera is not in its eyes.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void renderEntities(Camera camera, float partialTick) {
        // Every entity is drawn, unculled and at full light; vanilla skips entities outside the
        // frustum or range and uses level light.
        for (net.minecraft.world.entity.Entity entity : f_91073_.allEntities()) {
            if (entity instanceof net.minecraft.world.entity.player.Player player) {
                if (player != f_91074_ || !f_91066_.m_92176_().m_90612_())
                    MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.RenderPlayerEvent.Pre(player));
                continue;
            }
            EntityRenderer renderer = entityRenderers.get(entity.m_6095_());
            if (renderer == null) continue;
            PoseStack pose = new PoseStack();
            pose.m_85837_(entity.m_20185_() - camera.m_90583_().f_82479_, entity.m_20186_() - camera.m_90583_().f_82480_,
                entity.m_20189_() - camera.m_90583_().f_82481_);
            renderer.m_7392_(entity, entity.m_146908_(), partialTick, pose, renderBuffers.m_110104_(), 0xF000F0);
        }
    }

    /**
     * The level's block entities in view and within their renderer's distance, each through the renderer registered for
     * its type, placed relative to the camera (full light: no lighting engine here).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void renderBlockEntities(Camera camera, Frustum frustum, float partialTick) {
        net.minecraft.world.phys.Vec3 eye = camera.m_90583_();
        for (net.minecraft.world.level.block.entity.BlockEntity entity : f_91073_.allBlockEntities()) {
            BlockEntityRenderer renderer = blockEntityRenderers.get(entity.m_58903_());
            if (renderer == null) continue;
            net.minecraft.core.BlockPos pos = entity.m_58899_();
            double reach = renderer.m_142163_();
            if (net.minecraft.world.phys.Vec3.m_82512_(pos).m_82557_(eye) > reach * reach
                || !frustum.m_113029_(new net.minecraft.world.phys.AABB(pos))) continue;
            PoseStack pose = new PoseStack();
            pose.m_85837_(pos.m_123341_() - eye.f_82479_, pos.m_123342_() - eye.f_82480_, pos.m_123343_() - eye.f_82481_);
            renderer.m_6922_(entity, partialTick, pose, renderBuffers.m_110104_(), 0xF000F0,
                net.minecraft.client.renderer.texture.OverlayTexture.f_118083_);
        }
    }

    /** Host input: a key goes to the open screen; with no screen it presses the key mappings bound to it. */
    public void keyPress(int key, int modifiers) {
        InputConstants.HELD_KEYS.add(key);
        if (f_91080_ != null) {
            f_91080_.m_7933_(key, 0, modifiers);
            return;
        }
        InputConstants.Key mapped = InputConstants.Type.KEYSYM.m_84895_(key);
        KeyMapping.m_90837_(mapped, true);
        KeyMapping.m_90835_(mapped);
    }

    /** Host input: the key is let go. */
    public void keyRelease(int key) {
        InputConstants.HELD_KEYS.remove(key);
        KeyMapping.m_90837_(InputConstants.Type.KEYSYM.m_84895_(key), false);
    }

    /** Host input: typed characters go to the open screen. */
    public void type(String text) {
        if (f_91080_ != null) for (char c : text.toCharArray()) f_91080_.m_5534_(c, 0);
    }

    /** Host input: a left click (press and release) on the open screen at GUI coordinates. */
    public void click(double x, double y) {
        if (f_91080_ == null) return;
        Screen screen = f_91080_;
        screen.m_6375_(x, y, 0);
        screen.m_6348_(x, y, 0);
    }
}
