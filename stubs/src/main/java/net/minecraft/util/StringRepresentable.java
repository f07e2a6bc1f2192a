// Stand-in for Minecraft net.minecraft.util.StringRepresentable: members this mod calls, plain behaviour.
package net.minecraft.util;

public interface StringRepresentable {
    String m_7912_();
}
