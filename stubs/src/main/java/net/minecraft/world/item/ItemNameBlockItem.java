// Stand-in for Minecraft ItemNameBlockItem: members this mod calls, plain behaviour.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** A block item named as an item (seeds that plant a crop). */
public class ItemNameBlockItem extends BlockItem {
    public ItemNameBlockItem(Block block, Properties properties) { super(block, properties); }

    @Override public String m_5524_() { return m_41467_(); }
}
