// Stand-in for Minecraft net.minecraft.client.renderer.blockentity.BlockEntityRenderer: members this mod calls, plain behaviour.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRenderer<T extends BlockEntity> {
    void m_6922_(T blockEntity, float partialTick, PoseStack poses, MultiBufferSource buffers, int light, int overlay);

    /** Distance in blocks within which the block entity is drawn. */
    default int m_142163_() {
        return 64;
    }
}
