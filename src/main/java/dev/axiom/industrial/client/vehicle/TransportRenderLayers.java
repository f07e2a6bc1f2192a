/*
 * Splits one model's vertices into opaque and glass streams and defers the glass so it draws with
 * the world's translucent geometry. An instance sends opaque vertices straight to a consumer taken
 * at construction. It transforms glass vertices into pose space and holds them until finish().
 * finish() queues the glass per texture in the static WORLD_GLASS map while collecting is on, or
 * else emits it at once. The static handlers set that window: the render tick start clears it,
 * AFTER_SOLID_BLOCKS opens it, and AFTER_TRANSLUCENT_BLOCKS draws every queued batch and closes
 * it. Each instance is single-use: vertex() after finish(), or a second finish(), throws.
 */
package dev.axiom.industrial.client.vehicle;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;
import org.joml.Vector4f;

/** Defers every visible vehicle/train glass panel until translucent world geometry. */
@Mod.EventBusSubscriber(modid = "axiom", value = Dist.CLIENT)
public final class TransportRenderLayers {
    /**
     * Position and normal are stored already multiplied by the pose, because the PoseStack has
     * moved on by the time the batch is drawn.
     */
    private record GlassVertex(float x, float y, float z, float u, float v,
                               float nx, float ny, float nz, int light) {}
    /**
     * LinkedHashMap keeps textures in first-queued order, so batches draw in the order they were
     * added.
     */
    private static final Map<ResourceLocation, List<GlassVertex>> WORLD_GLASS = new LinkedHashMap<>();
    /**
     * True only between the AFTER_SOLID_BLOCKS and AFTER_TRANSLUCENT_BLOCKS stages of the current
     * frame.
     */
    private static boolean collecting;

    private final MultiBufferSource buffers;
    private final ResourceLocation texture;
    private final VertexConsumer opaque;
    private final List<GlassVertex> glazing = new ArrayList<>();
    private boolean finished; private int opaqueVertices;

    public TransportRenderLayers(MultiBufferSource buffers, ResourceLocation texture) {
        this.buffers = buffers;
        this.texture = texture;
        this.opaque = buffers.m_6299_(RenderType.m_110446_(texture));
    }

    /** Emits one authored quad-compatible vertex. All glass is batched until {@link #finish()}. */
    public void vertex(PoseStack pose, float x, float y, float z, float u, float v, int color,
                       float nx, float ny, float nz, int light, boolean transparent) {
        if (finished) throw new IllegalStateException("Transport geometry emitted after glazing");
        PoseStack.Pose state = pose.m_85850_();
        if (transparent) {
            // Position uses w = 1 so the pose translation applies. The normal goes through the
            // normal matrix and is renormalised, because that matrix can scale it.
            Vector4f p = new Vector4f(x, y, z, 1f).mul(state.m_252922_());
            Vector3f n = new Vector3f(nx, ny, nz).mul(state.m_252943_()).normalize();
            glazing.add(new GlassVertex(p.x, p.y, p.z, u, v, n.x, n.y, n.z, light));
        } else {
            // color is packed as 0xRRGGBB and alpha is forced to 255, so 0x3366CC gives 51, 102,
            // 204, 255. For transparent vertices the color argument is not stored.
            opaque.m_252986_(state.m_252922_(), x, y, z)
                    .m_6122_(color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff, 0xff)
                    .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(light).m_252939_(state.m_252943_(), nx, ny, nz).m_5752_();
            opaqueVertices++;
        }
    }

    public int opaqueVertices() { return opaqueVertices; }
    public int glassVertices() { return glazing.size(); }

    /** Flushes this instance's glass: queued for the translucent stage while the world renders, otherwise emitted directly. */
    public void finish() {
        if (finished) throw new IllegalStateException("Transport glazing emitted twice");
        finished = true;
        // With no glass, nothing is queued and no translucent buffer is requested, but finished is
        // still set.
        if (glazing.isEmpty()) return;
        // Instances that share a texture append to one list, so their glass draws as a single
        // batch.
        if (collecting) WORLD_GLASS.computeIfAbsent(texture, key -> new ArrayList<>()).addAll(glazing);
        else emit(buffers.m_6299_(RenderType.m_110470_(texture)), glazing);
    }

    private static void emit(VertexConsumer glass, List<GlassVertex> vertices) {
        for (GlassVertex v : vertices)
            glass.m_5483_(v.x, v.y, v.z).m_6122_(190, 220, 230, 72).m_7421_(v.u, v.v)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(v.light).m_5601_(v.nx, v.ny, v.nz).m_5752_();
    }

    @SubscribeEvent public static void beginFrame(TickEvent.RenderTickEvent event) {
        // Clearing at frame start drops any batch the translucent stage did not consume. Resetting
        // collecting makes glass finished outside the world pass draw directly.
        if (event.phase == TickEvent.Phase.START) { WORLD_GLASS.clear(); collecting = false; }
    }

    @SubscribeEvent public static void worldPass(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) { collecting = true; return; }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // Collecting is turned off before drawing, so a finish() after this point emits directly
        // instead of queuing into a map about to be cleared.
        collecting = false;
        MultiBufferSource.BufferSource source = Minecraft.m_91087_().m_91269_().m_110104_();
        for (Map.Entry<ResourceLocation, List<GlassVertex>> batch : WORLD_GLASS.entrySet()) {
            RenderType type = RenderType.m_110470_(batch.getKey());
            // m_109912_ is called with each texture's type right after that texture's batch is
            // filled, one texture at a time.
            emit(source.m_6299_(type), batch.getValue()); source.m_109912_(type);
        }
        WORLD_GLASS.clear();
    }

}
