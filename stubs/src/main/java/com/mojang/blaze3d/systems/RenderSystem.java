// Stand-in for Mojang com.mojang.blaze3d.systems.RenderSystem: members this mod calls, plain behaviour.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

/** No GPU: render state changes have nothing to act on. */
public class RenderSystem {
    /**
     * Never calls the supplier, unlike Mojang's.
     */
    public static void setShader(Supplier<ShaderInstance> supplier) {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }
}
