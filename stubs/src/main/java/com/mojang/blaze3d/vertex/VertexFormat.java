// Stand-in for Mojang com.mojang.blaze3d.vertex.VertexFormat: members this mod calls, plain behaviour.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    /**
     * Only a name is kept; Minecraft's VertexFormat holds the vertex elements and their layout.
     */
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        QUADS
    }
}
