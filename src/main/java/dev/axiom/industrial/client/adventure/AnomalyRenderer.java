/*
 * Draws one anomaly kind with a model baked from the layer named after that kind, a texture chosen
 * by kind, a shadow size per kind, and an extra layer that redraws glowing parts. While the mob
 * attacks, its body rotation is locked to the attack yaw.
 */
package dev.axiom.industrial.client.adventure;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.axiom.industrial.adventure.AnomalyMob;

import java.util.Locale;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

public final class AnomalyRenderer<T extends AnomalyMob> extends MobRenderer<T, AnomalyModel<T>> {
    private final ResourceLocation texture;

    /**
     * The lower-cased enum name is shared by the layer and texture locations, so both follow one
     * naming scheme.
     */
    public static String id(AnomalyMob.Kind kind) { return kind.name().toLowerCase(Locale.ROOT); }
    public static ModelLayerLocation layer(AnomalyMob.Kind kind) { return new ModelLayerLocation(new ResourceLocation("axiom", id(kind)), "main"); }
    public static ResourceLocation texture(AnomalyMob.Kind kind) { return new ResourceLocation("axiom", "textures/entity/anomalies/" + id(kind) + ".png"); }

    public AnomalyRenderer(EntityRendererProvider.Context context, AnomalyMob.Kind kind) {
        // Shadow radius is 0.65 for SCRAP_CRAWLER and SPORE_CARRIER, 0.58 for ARC_WARDEN and 0.42
        // for every other kind.
        super(context, new AnomalyModel<>(kind, context.m_174023_(layer(kind))),
            kind == AnomalyMob.Kind.SCRAP_CRAWLER || kind == AnomalyMob.Kind.SPORE_CARRIER ? 0.65F
                : kind == AnomalyMob.Kind.ARC_WARDEN ? 0.58F : 0.42F);
        this.texture = texture(kind);
        m_115326_(new RenderLayer<T, AnomalyModel<T>>(this) {
            @Override public void m_6494_(PoseStack poses, MultiBufferSource buffers, int light, T mob,
                                         float walk, float amount, float partial, float age, float yaw, float pitch) {
                // No glow is drawn while the mob is invisible or no longer alive.
                if (mob.m_20145_() || !mob.m_6084_()) return;
                // Reuses the pose from the main model pass, so charge and impact match the current
                // frame.
                m_117386_().renderEmissive(poses, buffers.m_6299_(
                    RenderType.m_110488_(AnomalyRenderer.this.texture)));
            }
        });
    }

    @Override public ResourceLocation m_5478_(T entity) { return texture; }

    @Override protected void m_7523_(T entity, PoseStack poses, float age, float yaw, float partial) {
        // While attacking, the body faces attackYaw instead of the given yaw, which is why the
        // model measures aim yaw relative to attackYaw.
        super.m_7523_(entity, poses, age, entity.isAttacking() ? entity.attackYaw() : yaw, partial);
    }
}
