// Stand-in for Mojang com.mojang.blaze3d.platform.Window: members this mod calls, plain behaviour.
package com.mojang.blaze3d.platform;

/** A window of fixed size with GUI scale 1. */
public final class Window {
    private final int width;
    private final int height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int m_85445_() {
        return width;
    }

    public int m_85446_() {
        return height;
    }
}
