// Stand-in for Mojang com.mojang.blaze3d.vertex.BufferUploader: members this mod calls, plain behaviour.
package com.mojang.blaze3d.vertex;

/** No GPU: a finished buffer has nowhere to go. */
public class BufferUploader {
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
    }
}
