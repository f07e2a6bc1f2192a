// Stand-in for Minecraft net.minecraft.client.renderer.RenderBuffers: members this mod calls, plain behaviour.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource m_110104_() {
        return bufferSource;
    }
}
