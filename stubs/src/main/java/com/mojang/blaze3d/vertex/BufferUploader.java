// Stand-in for Mojang com.mojang.blaze3d.vertex.BufferUploader: members this mod calls, plain behaviour.
package com.mojang.blaze3d.vertex;

/** No GPU: a finished buffer has nowhere to go; the last one drawn is kept so it can be read. */
public class BufferUploader {
    public static BufferBuilder.RenderedBuffer last;

    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        last = buffer;
    }
}
