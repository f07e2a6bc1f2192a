// Stand-in for Minecraft net.minecraft.client.renderer.entity.RenderLayerParent: members this mod calls, plain behaviour.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public interface RenderLayerParent<T extends Entity, M extends EntityModel<T>> {
    M m_117386_();

    ResourceLocation m_5478_(T entity);
}
