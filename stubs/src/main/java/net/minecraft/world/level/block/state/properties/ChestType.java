// Stand-in for Minecraft ChestType: members this mod calls, plain behaviour.
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
    SINGLE, LEFT, RIGHT
}
