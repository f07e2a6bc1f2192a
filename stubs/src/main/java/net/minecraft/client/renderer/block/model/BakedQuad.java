// Stand-in for Minecraft net.minecraft.client.renderer.block.model.BakedQuad: members this mod calls, plain behaviour.
package net.minecraft.client.renderer.block.model;

/** One textured quad: 4 vertices of (x, y, z, u, v) in block units. */
public class BakedQuad {
    protected final float[] vertices;

    public BakedQuad(float[] vertices) {
        if (vertices.length != 20) throw new IllegalArgumentException("A quad has 4 vertices of x, y, z, u, v");
        this.vertices = vertices.clone();
    }

    public float[] vertices() {
        return vertices.clone();
    }
}
