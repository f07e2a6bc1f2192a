// Stand-in for Minecraft net.minecraft.client.renderer.ShaderInstance: members this mod calls, plain behaviour.
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
