// Stand-in for Minecraft net.minecraft.client.renderer.entity.EntityRenderer: members this mod calls, plain behaviour.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected float f_114477_;

    /**
     * The context is ignored; Minecraft keeps its dispatcher and font from it.
     */
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract ResourceLocation m_5478_(T entity);

    /** Base pass: the stand-in draws no name tag or shadow. */
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack poses, MultiBufferSource buffers, int light) {
    }
}
