// Stand-in for Minecraft net.minecraft.client.renderer.entity.LivingEntityRenderer: members this mod calls, plain behaviour.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

/** Turns the body to its yaw, poses the model from the entity's age, draws it and then its layers. */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    protected final boolean m_115326_(RenderLayer<T, M> layer) {
        return f_115291_.add(layer);
    }

    @Override
    public M m_117386_() {
        return f_115290_;
    }

    protected void m_7523_(T entity, PoseStack poses, float ageInTicks, float bodyYaw, float partialTick) {
        poses.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(180.0F - bodyYaw)));
    }

    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack poses, MultiBufferSource buffers, int light) {
        poses.m_85836_();
        float age = entity.f_19797_ + partialTick;
        // The yaw argument is used as body yaw; Minecraft interpolates the body rotation itself
        // and also turns dying or sleeping bodies.
        m_7523_(entity, poses, age, yaw, partialTick);
        poses.m_85841_(-1.0F, -1.0F, 1.0F);
        poses.m_252880_(0.0F, -1.501F, 0.0F);
        // Walk swing, head yaw and pitch are always zero, and the overlay never shows the hurt red
        // tint.
        f_115290_.m_6973_(entity, 0.0F, 0.0F, age, 0.0F, 0.0F);
        f_115290_.m_7695_(poses, buffers.m_6299_(f_115290_.m_103119_(m_5478_(entity))), light, OverlayTexture.f_118083_,
            1.0F, 1.0F, 1.0F, 1.0F);
        for (RenderLayer<T, M> layer : f_115291_) layer.m_6494_(poses, buffers, light, entity, 0.0F, 0.0F, partialTick, age, 0.0F, 0.0F);
        poses.m_85849_();
        super.m_7392_(entity, yaw, partialTick, poses, buffers, light);
    }
}
