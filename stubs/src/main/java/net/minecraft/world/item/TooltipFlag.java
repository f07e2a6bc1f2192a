// Stand-in for Minecraft TooltipFlag: members this mod calls, plain behaviour.
package net.minecraft.world.item;

public interface TooltipFlag {
    boolean m_7050_();
}
