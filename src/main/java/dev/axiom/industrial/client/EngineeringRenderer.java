/*
 * Renders the moving parts of a machine block entity from a JSON table of parts keyed by machine
 * id, loaded once when the class initialises. Each render call reads the machine's motion turns
 * and smooths them through a per-entity Motion. It passes the smoothed value to
 * AssembledEngineeringRenderer unless AssembledStructureRenderer is displaying that position. It
 * then draws each listed part model, turned to the block's facing and either spun or slid by the
 * same value. The mod-bus handlers register every part model and this renderer for Axiom.MACHINE,
 * and static counters record how many parts and which ids have been drawn.
 */
package dev.axiom.industrial.client;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.client.effects.AssembledStructureRenderer;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "axiom", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class EngineeringRenderer implements BlockEntityRenderer<MachineEntity> {
    /**
     * The anchor coordinates are in block units; a motion of "rotate" spins the part about axis,
     * and any other motion slides it along axis by up to amplitude.
     */
    public record Part(ResourceLocation model, double x, double y, double z, String axis, String motion, double amplitude) {}

    public static final Map<String, List<Part>> PARTS = load();
    /**
     * Keys are held weakly, so an entry goes away once its entity is no longer reachable; each
     * renderer instance keeps its own map.
     */
    private final Map<MachineEntity, Motion> motions = new WeakHashMap<>();

    private static long renderedParts;

    public static long renderedParts() {
        return renderedParts;
    }

    public static Set<String> renderedIds() {
        return Set.copyOf(renderedIds);
    }

    private static final Set<String> renderedIds = new HashSet<>();

    public EngineeringRenderer(BlockEntityRendererProvider.Context context) {}

    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) {
        for (var list : PARTS.values()) for (var part : list) event.register(part.model);
        AssembledEngineeringRenderer.registerModels(event);
    }

    @SubscribeEvent
    public static void renderer(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(Axiom.MACHINE.get(), EngineeringRenderer::new);
    }

    /**
     * A missing resource yields an empty map, so no parts are drawn, while any malformed entry
     * throws ExceptionInInitializerError and fails class initialisation. A missing amplitude
     * becomes 0, and a repeated id replaces the earlier list but keeps its first position in
     * iteration order.
     */
    private static Map<String, List<Part>> load() {
        var result = new LinkedHashMap<String, List<Part>>();
        try (var stream = EngineeringRenderer.class.getResourceAsStream("/axiom-machine-visuals.json")) {
            if (stream == null) return Map.of();
            var root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            for (var item : root.getAsJsonArray("machines")) {
                var m = item.getAsJsonObject();
                var parts = new ArrayList<Part>();
                for (var p : m.getAsJsonArray("parts")) {
                    var j = p.getAsJsonObject();
                    var anchor = j.getAsJsonArray("anchor");
                    parts.add(new Part(new ResourceLocation(j.get("model").getAsString()),
                            anchor.get(0).getAsDouble(), anchor.get(1).getAsDouble(), anchor.get(2).getAsDouble(),
                            j.get("axis").getAsString(), j.get("motion").getAsString(),
                            j.has("amplitude") ? j.get("amplitude").getAsDouble() : 0));
                }
                result.put(m.get("id").getAsString(), List.copyOf(parts));
            }
        } catch (Exception ex) { throw new ExceptionInInitializerError(ex); }
        return Collections.unmodifiableMap(result);
    }

    @Override
    public void m_6922_(MachineEntity machine, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        var parts = PARTS.get(machine.machineId());
        if (machine.m_58904_() == null) return;
        var eng = machine.engineering;
        var time = machine.m_58904_().m_46467_() + partial;
        // The first sample for a new entity starts at its current value, so no easing happens the
        // first time it is seen.
        var motion = motions.computeIfAbsent(machine, k -> new Motion(eng.motionTurns, time));
        var turns = motion.sample(eng.motionTurns, time);
        if (!AssembledStructureRenderer.displaying(machine.m_58899_())) {
            AssembledEngineeringRenderer.render(machine, turns, pose, buffers, light, overlay);
        }
        if (parts == null || parts.isEmpty()) return;
        var dispatcher = Minecraft.m_91087_().m_91289_();
        var layer = RenderType.m_110463_();
        pose.m_85836_();
        pose.m_85837_(0.5, 0, 0.5);
        // Turns the part frame about the block centre: translate to (0.5, 0, 0.5), rotate about
        // the y axis by 180 minus the angle from FACING, then translate back.
        pose.m_252781_(Axis.f_252436_.m_252977_(180 - machine.m_58900_().m_61143_(MachineBlock.FACING).m_122435_()));
        pose.m_85837_(-0.5, 0, -0.5);
        for (var part : parts) {
            pose.m_85836_();
            pose.m_85837_(part.x, part.y, part.z);
            // Only the fractional turn matters, so turns of 2.25 give 90 degrees.
            if (part.motion.equals("rotate")) pose.m_252781_(axis(part.axis).m_252977_((float) ((turns % 1) * 360)));
            else {
                // Cosine ease between 0 and amplitude: turns of 0 or 1 give 0, 0.5 gives the full
                // amplitude and 0.25 gives half. An axis other than x, y or z leaves the part
                // unmoved here, unlike axis(), which falls back to y.
                double offset = part.amplitude * (1 - Math.cos(turns * Math.PI * 2)) * 0.5;
                pose.m_85837_(part.axis.equals("x") ? offset : 0, part.axis.equals("y") ? offset : 0, part.axis.equals("z") ? offset : 0);
            }
            // Centres the model on the anchor so that rotation pivots about the model's middle
            // rather than its corner.
            pose.m_85837_(-0.5, -0.5, -0.5);
            var model = Minecraft.m_91087_().m_91304_().getModel(part.model);
            dispatcher.m_110937_().renderModel(pose.m_85850_(), buffers.m_6299_(layer), machine.m_58900_(), model,
                    1, 1, 1, light, overlay, ModelData.EMPTY, layer);
            pose.m_85849_();
            // Counts each drawn part, across all machines and frames.
            renderedParts++;
            renderedIds.add(machine.machineId());
        }
        pose.m_85849_();
    }

    private static Axis axis(String name) {
        // Any axis name other than "x" or "z" falls back to the y axis.
        return switch (name) { case "x" -> Axis.f_252529_; case "z" -> Axis.f_252403_; default -> Axis.f_252436_; };
    }

    @Override public int m_142163_() { return 48; }

    // Eases from the previous motion value towards a new target over four ticks.
    private static final class Motion {
        double from, to, start;
        Motion(double value, double time) { from = to = value; start = time; }
        double sample(double value, double time) {
            // Example: with from 1, to 3 and start 102, time 104 gives progress 0.5 and a result
            // of 2, reaching 3 at time 106 and after. A new target restarts the ease from the
            // value just computed, and the call that retargets still returns that old eased value.
            double progress = Math.max(0, Math.min(1, (time - start) / 4));
            double result = from + (to - from) * progress;
            if (value != to) { from = result; to = value; start = time; }
            return result;
        }
    }
}
