// Stand-in for Mojang com.mojang.blaze3d.vertex.BufferBuilder: members this mod calls, plain behaviour.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/** Records the vertices written to it; nothing reaches a GPU. */
public class BufferBuilder implements VertexConsumer {
    private final List<Vertex> vertices = new ArrayList<>();
    private VertexFormat.Mode mode = VertexFormat.Mode.QUADS;
    private VertexFormat format;
    private float x, y, z, u, v, nx, ny, nz;
    private int color = -1, overlay, light;

    public record Vertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                         float nx, float ny, float nz) {}

    public record RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, List<Vertex> vertices) {}

    /**
     * Restarts without the real class's check, which throws when a buffer is already being built.
     */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
        vertices.clear();
    }

    public RenderedBuffer m_231175_() {
        RenderedBuffer buffer = new RenderedBuffer(mode, format, List.copyOf(vertices));
        vertices.clear();
        return buffer;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        this.x = (float) x;
        this.y = (float) y;
        this.z = (float) z;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        color = (alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255;
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    @Override
    public VertexConsumer m_86008_(int overlay) {
        this.overlay = overlay;
        return this;
    }

    @Override
    public VertexConsumer m_85969_(int light) {
        this.light = light;
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        nx = x;
        ny = y;
        nz = z;
        return this;
    }

    /**
     * No check that every format element was set, unlike the real class; unset elements repeat the
     * previous vertex's values.
     */
    @Override
    public void m_5752_() {
        vertices.add(new Vertex(x, y, z, color, u, v, overlay, light, nx, ny, nz));
    }

    public List<Vertex> vertices() {
        return vertices;
    }
}
