// Stand-in for Minecraft net.minecraft.core.Position: members this mod calls, plain behaviour.
package net.minecraft.core;

public interface Position {
    double m_7096_();

    double m_7098_();

    double m_7094_();
}
