// Stand-in for Minecraft Mirror: members this mod calls, plain behaviour.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public Direction m_54848_(Direction direction) {
        if (this == FRONT_BACK && direction.m_122434_() == Direction.Axis.X) return direction.m_122424_();
        if (this == LEFT_RIGHT && direction.m_122434_() == Direction.Axis.Z) return direction.m_122424_();
        return direction;
    }

    public Rotation m_54846_(Direction direction) {
        return m_54848_(direction) == direction ? Rotation.NONE : Rotation.CLOCKWISE_180;
    }
}
