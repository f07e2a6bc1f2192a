// Stand-in for Minecraft RailShape: members this mod calls, plain behaviour.
package net.minecraft.world.level.block.state.properties;

public enum RailShape {
    NORTH_SOUTH, EAST_WEST, ASCENDING_EAST, ASCENDING_WEST, ASCENDING_NORTH, ASCENDING_SOUTH,
    SOUTH_EAST, SOUTH_WEST, NORTH_WEST, NORTH_EAST;

    public boolean m_61745_() { return name().startsWith("ASCENDING_"); }
}
