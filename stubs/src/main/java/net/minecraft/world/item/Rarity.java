// Stand-in for Minecraft Rarity: members this mod calls, plain behaviour.
package net.minecraft.world.item;

public enum Rarity {
    COMMON, UNCOMMON, RARE, EPIC
}
