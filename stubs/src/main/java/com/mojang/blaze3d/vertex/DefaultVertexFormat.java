// Stand-in for Mojang com.mojang.blaze3d.vertex.DefaultVertexFormat: members this mod calls, plain behaviour.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat f_85815_ = new VertexFormat("position_color");
}
