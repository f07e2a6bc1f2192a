// Stand-in for Minecraft net.minecraft.client.renderer.MultiBufferSource: members this mod calls, plain behaviour.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    /** One recording builder per render type; ending a batch keeps what it drew as the type's last batch. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();
        private final Map<RenderType, List<BufferBuilder.Vertex>> ended = new LinkedHashMap<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return builders.computeIfAbsent(type, key -> new BufferBuilder());
        }

        public void m_109912_(RenderType type) {
            BufferBuilder builder = builders.get(type);
            // A batch with nothing in it draws nothing: the last drawn batch stays.
            if (builder != null && !builder.vertices().isEmpty()) ended.put(type, builder.m_231175_().vertices());
        }

        public List<BufferBuilder.Vertex> lastBatch(RenderType type) {
            return ended.getOrDefault(type, List.of());
        }
    }
}
