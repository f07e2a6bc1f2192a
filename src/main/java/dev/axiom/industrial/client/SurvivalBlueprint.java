/*
 * Keeps one pinned machine layout on the client and shows the player which of its blocks are still
 * to be placed. pin checks the request, records the plant, origin, facing and dimension from a
 * matching controller, then calls refresh, which compares every layout cell with the world, counts
 * missing and wrong cells and collects outline ghosts for one layer. The client tick repeats
 * refresh every ten ticks, flips visibility on the key press, and clears everything when the level
 * is gone or the dimension changes. Two render hooks read the shared static state to draw the
 * ghost boxes in the world and a status panel on the HUD.
 */
package dev.axiom.industrial.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.MachineMenu;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.Texts;
import dev.axiom.industrial.construction.BlueprintGuide;
import dev.axiom.industrial.core.Difficulty;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/** Client-side machine-blueprint assistant. */
@Mod.EventBusSubscriber(
        modid = "axiom",
        value = Dist.CLIENT)
public final class SurvivalBlueprint {
    /**
     * One cell to draw: its world position, the layout block id, and whether the world holds a
     * different block there rather than nothing.
     */
    private record Ghost(BlockPos pos, String id, boolean wrong) {}

    private static final KeyMapping TOGGLE = new KeyMapping(
            "key.axiom.blueprint",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F7,
            "key.categories.axiom.construction");
    /**
     * Only cells on the current layer, capped at 1024 by refresh; the missing and wrong counts
     * still cover every layer.
     */
    private static final List<Ghost> ghosts = new ArrayList<>();

    private static PlantLayouts.Plant plant;
    private static BlockPos origin;
    private static Direction facing;
    private static ResourceKey<Level> dimension;
    private static int layer;
    private static int missing;
    private static int wrong;
    /**
     * Counts client ticks so that refresh runs on every tenth one.
     */
    private static int ticks;
    private static boolean visible = true;
    /**
     * When set, refresh moves the layer to the lowest unfinished cell before it collects ghosts.
     */
    private static boolean autoLayer;

    /**
     * Checked by pin, refresh and both render hooks, so a mode change hides the guide without
     * unpinning it.
     */
    public static boolean allowed() {
        return dev.axiom.industrial.construction.BlueprintGuide.allowed(
                Difficulty.byId(Axiom.clientMode));
    }

    public static boolean active() {
        return plant != null;
    }

    public static String selectedId() {
        return plant == null ? "" : plant.id();
    }

    public static int visibleCount() {
        return ghosts.size();
    }

    public static int selectedLayer() {
        return layer;
    }

    /**
     * Leaves layer, visible and autoLayer as they were; the next pin sets all three again.
     */
    public static void clear() {
        plant = null;
        origin = null;
        facing = null;
        dimension = null;
        wrong = missing = 0;
        ghosts.clear();
    }

    /**
     * Returns false without changing state unless f_91074_ and f_91073_ are set, the mode allows
     * guides, a controller with the same id is found, and a layout exists for the id.
     */
    public static boolean pin(String id, int selectedLayer, boolean findFirstMissing) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return false;
        if (!allowed()) {
            mc.f_91074_.m_5661_(Texts.c("ui.axiom.blueprint.restricted"), true);
            return false;
        }
        // Prefers the machine behind an open MachineMenu with this id, and falls back to the block
        // entity at the aimed-at hit position.
        MachineEntity controller = null;
        if (mc.f_91074_.f_36096_ instanceof MachineMenu menu
                && menu.machineId().equals(id)) {
            controller = menu.machine;
        }
        if (controller == null && mc.f_91077_ instanceof BlockHitResult hit
                && mc.f_91073_.m_7702_(hit.m_82425_()) instanceof MachineEntity machine
                && machine.machineId().equals(id)) {
            controller = machine;
        }
        var selected = PlantLayouts.get(id);
        if (controller == null || selected == null) {
            mc.f_91074_.m_5661_(Texts.c("ui.axiom.blueprint.controller"), true);
            return false;
        }
        plant = selected;
        origin = controller.m_58899_().m_7949_();
        facing = controller.m_58900_().m_61143_(MachineBlock.FACING);
        dimension = mc.f_91073_.m_46472_();
        int[] b = plant.bounds();
        // Clamps the request into the layout's vertical bounds: with b[1] = 0 and b[4] = 4, a
        // request of 7 becomes 4 and -2 becomes 0.
        layer = Math.max(b[1], Math.min(b[4], selectedLayer));
        autoLayer = findFirstMissing;
        visible = true;
        refresh();
        // refresh clears plant when the build is already complete, so the pinned message is
        // skipped in that case; confirm still plays and true is still returned.
        if (plant != null) {
            mc.f_91074_.m_5661_(
                    Texts.c("ui.axiom.blueprint.pinned", controller.m_5446_(), layer), true);
        }
        UiFeedback.confirm();
        return true;
    }

    /**
     * Rebuilds counts and ghosts from scratch each call, so nothing stale survives between passes.
     */
    private static void refresh() {
        var mc = Minecraft.m_91087_();
        ghosts.clear();
        wrong = missing = 0;
        if (plant == null || mc.f_91073_ == null || !allowed()) return;
        // An empty layout starts as not complete, so it is never reported finished.
        boolean complete = !plant.cells().isEmpty();
        if (autoLayer) {
            int first = Integer.MAX_VALUE;
            for (var cell : plant.cells()) {
                var match = dev.axiom.industrial.construction.BlueprintGuide.match(
                        mc.f_91073_, plant, origin, facing, cell);
                // Cells in unloaded chunks are ignored here, so the layer only jumps to a layer
                // whose state is known; if none qualify, the layer stays put.
                if (match != dev.axiom.industrial.construction.BlueprintGuide.Match.CORRECT
                        && match != dev.axiom.industrial.construction.BlueprintGuide.Match.UNLOADED)
                    first = Math.min(first, cell.y());
            }
            if (first != Integer.MAX_VALUE) layer = first;
        }
        for (var cell : plant.cells()) {
            var match = dev.axiom.industrial.construction.BlueprintGuide.match(
                    mc.f_91073_, plant, origin, facing, cell);
            if (match == dev.axiom.industrial.construction.BlueprintGuide.Match.CORRECT) continue;
            complete = false;
            // An unloaded cell blocks completion but is neither counted nor drawn.
            if (match == dev.axiom.industrial.construction.BlueprintGuide.Match.UNLOADED) continue;
            if (match ==
                    dev.axiom.industrial.construction.BlueprintGuide.Match.WRONG) wrong++;
            else missing++;
            if (cell.y() == layer && ghosts.size() < 1024)
                ghosts.add(new Ghost(PlantLayouts.world(origin, facing, cell), cell.id(),
                        match == dev.axiom.industrial.construction.BlueprintGuide.Match.WRONG));
        }
        // Completion needs every cell to match; the name is read before clear nulls plant.
        if (complete) {
            var completedName = GuideScreen.itemName(plant.id());
            clear();
            if (mc.f_91074_ != null)
                mc.f_91074_.m_5661_(
                        Texts.c("ui.axiom.blueprint.completed", completedName), true);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) { clear(); return; }
        if (plant != null && !mc.f_91073_.m_46472_().equals(dimension)) {
            clear();
            return;
        }
        // Drains every queued press so they do not pile up, but flips visibility only while
        // f_91080_ is null.
        while (TOGGLE.m_90859_()) if (mc.f_91080_ == null) {
            visible = !visible;
            UiFeedback.click();
        }
        // ticks grows even with nothing pinned, so the ten-tick cadence is not tied to the pin
        // time.
        if (++ticks % 10 == 0 && plant != null) refresh();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws after translucent blocks so the guide is not hidden by them.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || plant == null || !visible || !allowed()) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        pose.m_85836_();
        // Shifts the pose by the negative camera position so ghosts can be drawn with plain block
        // coordinates; the matching pop closes this push.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        var buffers = mc.m_91269_().m_110104_();
        var lines = buffers.m_6299_(RenderType.m_110504_());
        for (var ghost : ghosts) {
            // Skips ghosts whose m_203193_ to the camera is over 96*96, in both passes.
            if (ghost.pos().m_203193_(camera) > 96 * 96) continue;
            // The outline box grows by 0.008 around the block, while the fill below is inset to
            // 0.015..0.985, so the fill sits inside the outline.
            AABB box = new AABB(ghost.pos()).m_82406_(0.008);
            LevelRenderer.m_109646_(pose, lines, box,
                    ghost.wrong() ? 1 : 0.3F, ghost.wrong() ? 0.3F : 0.9F,
                    ghost.wrong() ? 0.2F : 1, 0.8F);
        }
        // Each buffer is ended before the next render type is fetched, so the lines are drawn
        // before the fills start.
        buffers.m_109912_(RenderType.m_110504_());
        var faces = buffers.m_6299_(RenderType.m_269313_());
        for (var ghost : ghosts) {
            if (ghost.pos().m_203193_(camera) > 96 * 96) continue;
            var p = ghost.pos();
            LevelRenderer.m_269208_(pose, faces,
                    p.m_123341_() + 0.015, p.m_123342_() + 0.015, p.m_123343_() + 0.015,
                    p.m_123341_() + 0.985, p.m_123342_() + 0.985, p.m_123343_() + 0.985,
                    ghost.wrong() ? 1 : 0.2F, ghost.wrong() ? 0.2F : 0.8F,
                    ghost.wrong() ? 0.1F : 1, 0.1F);
        }
        buffers.m_109912_(RenderType.m_269313_());
        pose.m_85849_();
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        var mc = Minecraft.m_91087_();
        if (plant == null || !visible || !allowed() || mc.f_91074_ == null
                || mc.f_91080_ != null || mc.f_91066_.f_92062_) return;
        GuiGraphics g = event.getGuiGraphics();
        var title = Texts.t("ui.axiom.blueprint.status", GuideScreen.itemName(plant.id()),
                layer, missing, wrong);
        int w = Math.min(mc.m_91268_().m_85445_() - 16,
         mc.f_91062_.m_92895_(title) + 16);
        // Keeps the panel between y 6 and 64: a value of 300 from m_85446_ gives 190, capped to
        // 64; a value of 100 gives -10, raised to 6.
        int hudY = Math.min(64, Math.max(6, mc.m_91268_().m_85446_() - 110));
        g.m_280509_(6, hudY, w + 6, hudY + 41, 0xCC101C26);
        g.m_280056_(mc.f_91062_, mc.f_91062_.m_92834_(title, w - 8), 10, hudY + 4, 0xFF80DFED, false);
        g.m_280056_(mc.f_91062_, mc.f_91062_.m_92834_(Texts.t("ui.axiom.blueprint.help"), w - 8), 10, hudY + 17, 0xFFC7D7DF, false);
        // Ghost the player is looking at, within reach
        Vec3 eye = mc.f_91074_.m_146892_();
        // Casts a 12-block ray from the eye; among the ghosts it hits, the one with the smallest
        // squared distance to its hit point is kept.
        Vec3 end = eye.m_82549_(mc.f_91074_.m_20252_(1.0F).m_82490_(12.0));
        Ghost nearest = null;
        double distance = Double.MAX_VALUE;
        for (var ghost : ghosts) {
            Optional<Vec3> point = new AABB(ghost.pos()).m_82371_(eye, end);
            if (point.isPresent() && point.get().m_82557_(eye) < distance) {
                nearest = ghost;
                distance = point.get().m_82557_(eye);
            }
        }
        if (nearest != null) {
            // An air ghost uses the vanilla air key, since the layout id names no item.
            var name = nearest.id().equals("air")
             ? Component.m_237115_("block.minecraft.air")
             : GuideScreen.itemName(nearest.id());
            g.m_280614_(mc.f_91062_, name, 10, hudY + 30,
                    nearest.wrong() ? 0xFFFF9B85 : 0xFFB4F4C8, false);
        }
    }

    /**
     * Key mappings are registered on the mod bus, separate from the game-bus events on the outer
     * class.
     */
    @Mod.EventBusSubscriber(modid = "axiom", bus =
     Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Keys {
        @SubscribeEvent
        public static void register(RegisterKeyMappingsEvent event) {
            event.register(TOGGLE);
        }
    }

    private SurvivalBlueprint() {}
}
