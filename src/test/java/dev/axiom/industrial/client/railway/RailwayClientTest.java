/*
 * Drives a started client and its integrated server through the railway features, with the
 * server's TrainEntity and the client's mirror and rendered frame checked against each other.
 * start() boots the client, takes the first ServerPlayer and the spawn height at column (0, 0),
 * and ticks the server once. Helpers lay a 13-block rail line along x, place a locomotive on it,
 * and feed key presses and screen clicks into the client.
 */
package dev.axiom.industrial.client.railway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.railway.RailwayKind;
import dev.axiom.industrial.railway.RailwayMenu;
import dev.axiom.industrial.railway.RailwayRegistry;
import dev.axiom.industrial.railway.TrainEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Railway, client side: the train renderer, the dashboard HUD, the cab key, the cab screen and the jump brake. */
class RailwayClientTest {
    private Minecraft client;
    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer player;
    /**
     * Spawn height at column (0, 0); rails go one block below it and the locomotive at it.
     */
    private int y;

    @BeforeEach
    void start() {
        client = Main.start();
        server = ServerLifecycleHooks.getCurrentServer();
        level = server.m_129783_();
        player = server.m_6846_().m_11314_().get(0);
        y = level.spawnHeight(0, 0);
        server.tickServer();
    }

    /**
     * Runs n rounds of Main.tick on the client and server pair; n of zero does nothing.
     */
    private void tick(int n) { for (int i = 0; i < n; i++) Main.tick(client, server); }

    /**
     * Puts the stack in the main hand and uses it on the top face of pos, aimed at the block's
     * centre, with the player's yaw fixed to -90 first so every use sees the same facing.
     */
    private void use(ItemStack stack, BlockPos pos) {
        player.m_146922_(-90F);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        player.f_8941_.m_7179_(player, level, stack, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    private TrainEntity locomotiveOnTrack() {
        // Rails on x 0 to 12 inclusive at z 0, one below spawn height, so the line runs east-west
        // and leaves track on both sides of the locomotive at x 4.
        for (int x = 0; x <= 12; x++) use(new ItemStack(Axiom.ITEM_MAP.get("railway_rail").get()), new BlockPos(x, y - 1, 0));
        player.m_6034_(4.5, y, 2.5);
        use(new ItemStack(Axiom.ITEM_MAP.get("railway_locomotive").get()), new BlockPos(4, y, 0));
        // Takes the first train in the one-block box at the placement spot; get(0) throws if no
        // locomotive was placed there.
        return level.m_6443_(TrainEntity.class, new AABB(new BlockPos(4, y, 0)), t -> true).get(0);
    }

    /**
     * The key stays down across one tick before release, so anything that checks for a held key
     * during a tick sees it.
     */
    private void press(int key) {
        client.keyPress(key, 0);
        tick(1);
        client.keyRelease(key);
    }

    private void clickButton(String label) {
        var screen = client.f_91080_;
        Button button = screen.m_6702_().stream().filter(b -> b instanceof Button w && w.m_6035_().getString().equals(label))
            .map(b -> (Button) b).findFirst().orElseThrow();
        // Screen coordinates are scaled down, never up, when the window is smaller than 188 by
        // 296: on 854 by 480 both ratios exceed 1, so scale is 1, while a width of 150 gives 150 /
        // 188 ≈ 0.80. Clicking 2 in from the button's corner, times that scale, keeps the point
        // inside the button.
        float scale = Math.min(1F, Math.min(screen.f_96543_ / 188F, screen.f_96544_ / 296F));
        client.click((button.m_252754_() + 2) * scale, (button.m_252907_() + 2) * scale);
    }

    @Test
    void rendererDrawsTheTrainAlongItsRail() {
        TrainEntity loco = locomotiveOnTrack();
        // One tick lets the client receive the train, so its mirror can be looked up by the server
        // entity's id.
        tick(1);
        TrainEntity mirror = (TrainEntity) client.f_91073_.m_6815_(loco.m_19879_());
        TrainRenderer renderer = assertInstanceOf(TrainRenderer.class, client.entityRenderers.get(RailwayRegistry.TRAIN.get()));
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        renderer.m_7392_(mirror, 0F, 1F, new PoseStack(), buffers, 0xF000F0);
        ResourceLocation skin = renderer.m_5478_(mirror);
        List<BufferBuilder.Vertex> body = ((BufferBuilder) buffers.m_6299_(RenderType.m_110446_(skin))).m_231175_().vertices();
        assertFalse(body.isEmpty());
        // Extent of the body's vertices on each axis; with the rails along x, the model must be
        // over 3 long in x and under 2.5 across in z.
        double xs = body.stream().mapToDouble(BufferBuilder.Vertex::x).max().getAsDouble() - body.stream().mapToDouble(BufferBuilder.Vertex::x).min().getAsDouble();
        double zs = body.stream().mapToDouble(BufferBuilder.Vertex::z).max().getAsDouble() - body.stream().mapToDouble(BufferBuilder.Vertex::z).min().getAsDouble();
        assertTrue(xs > 3 && zs < 2.5, "long along the east-west rail: " + xs + " x " + zs);
        // Alpha is masked off on both sides, so only the vertex's RGB has to match the kind's
        // colour.
        assertTrue(body.stream().anyMatch(v -> (v.color() & 0xFFFFFF) == (RailwayKind.LOCOMOTIVE.color & 0xFFFFFF)), "body in the kind's colour");
    }

    @Test
    void cabKeyScreenButtonsDashboardAndJumpBrake() {
        TrainEntity loco = locomotiveOnTrack();
        // Fuel is loaded before command; command must then report true and leave the player riding
        // this locomotive.
        loco.refuel(new ItemStack(Items.f_42413_), true);
        assertTrue(loco.command(player, 5));
        assertSame(loco, player.m_20202_());
        tick(2);
        // The dashboard shows while riding.
        GuiGraphics frame = client.renderFrame(0F, -1, -1);
        // The dashboard is recognised by a fill in the locomotive colour with x1 8 and y2 10.
        assertTrue(frame.fills.stream().anyMatch(f -> f.x1() == 8 && f.y2() == 10 && f.color() == RailwayKind.LOCOMOTIVE.color));
        assertTrue(frame.texts.stream().anyMatch(t -> t.y() == 50 && t.text().endsWith("1600")), "throttle and fuel line");
        // G opens the cab screen through the server.
        press(GLFW.GLFW_KEY_G);
        // An extra tick after the press lets the server's menu reach the client; then both the
        // client screen and the player's menu are checked.
        tick(1);
        assertInstanceOf(RailwayScreen.class, client.f_91080_);
        assertInstanceOf(RailwayMenu.class, player.f_36096_);
        clickButton("+");
        clickButton("+");
        // Two '+' clicks must leave the throttle at 50 with the brake off, and ten ticks later the
        // train must be past x 4.6.
        assertEquals(50, loco.throttle());
        assertFalse(loco.brake());
        tick(10);
        assertTrue(loco.m_20185_() > 4.6, "driving");
        // Escape closes the screen; the jump key brakes the whole train.
        press(GLFW.GLFW_KEY_ESCAPE);
        assertNull(client.f_91080_);
        press(GLFW.GLFW_KEY_SPACE);
        assertEquals(0, loco.throttle());
        assertTrue(loco.brake());
        // The brake sets the motion exactly to Vec3.f_82478_ instead of only slowing it.
        assertEquals(Vec3.f_82478_, loco.m_20184_());
        // Off the train the dashboard is gone and G does nothing.
        player.m_8127_();
        tick(1);
        // No position filter here: no fill in the locomotive colour may remain anywhere in the
        // frame.
        assertFalse(client.renderFrame(0F, -1, -1).fills.stream().anyMatch(f -> f.color() == RailwayKind.LOCOMOTIVE.color));
        press(GLFW.GLFW_KEY_G);
        tick(1);
        assertNull(client.f_91080_);
    }
}
