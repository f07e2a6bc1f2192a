// Stand-in for Minecraft net.minecraft.world.level.ItemLike: members this mod calls, plain behaviour.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item m_5456_();
}
