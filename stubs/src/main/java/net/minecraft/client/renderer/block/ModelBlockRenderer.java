// Stand-in for Minecraft net.minecraft.client.renderer.block.ModelBlockRenderer: members this mod calls, plain behaviour.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Vector3f;

/** Writes every quad of a model (all faces plus the unculled ones) to a vertex consumer, flat-shaded. */
public class ModelBlockRenderer {
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
                            float red, float green, float blue, int light, int overlay, ModelData data, RenderType type) {
        RandomSource random = RandomSource.m_216335_(42L);
        for (Direction side : Direction.values()) {
            random.m_188584_(42L);
            for (BakedQuad quad : model.getQuads(state, side, random, data, type)) quad(pose, consumer, quad, red, green, blue, light, overlay);
        }
        random.m_188584_(42L);
        for (BakedQuad quad : model.getQuads(state, null, random, data, type)) quad(pose, consumer, quad, red, green, blue, light, overlay);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer consumer, BakedQuad quad, float red, float green, float blue,
                             int light, int overlay) {
        float[] v = quad.vertices();
        Vector3f a = new Vector3f(v[10] - v[0], v[11] - v[1], v[12] - v[2]);
        Vector3f normal = new Vector3f(v[15] - v[5], v[16] - v[6], v[17] - v[7]).cross(a);
        if (normal.lengthSquared() > 0) normal.normalize();
        for (int i = 0; i < 20; i += 5)
            consumer.m_252986_(pose.m_252922_(), v[i], v[i + 1], v[i + 2]).m_85950_(red, green, blue, 1.0F)
                .m_7421_(v[i + 3], v[i + 4]).m_86008_(overlay).m_85969_(light)
                .m_252939_(pose.m_252943_(), normal.x, normal.y, normal.z).m_5752_();
    }
}
