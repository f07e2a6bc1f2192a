// Stand-in for Minecraft net.minecraft.client.renderer.texture.OverlayTexture: members this mod calls, plain behaviour.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** Packed overlay coordinates (u 0, v 10): no hurt tint, no white flash. */
    public static final int f_118083_ = 10 << 16;
}
