// Stand-in for Minecraft DropExperienceBlock: members this mod calls, plain behaviour.
package net.minecraft.world.level.block;

import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class DropExperienceBlock extends Block {
    /**
     * xpRange is ignored, so no experience drops, unlike Minecraft.
     */
    public DropExperienceBlock(BlockBehaviour.Properties properties, IntProvider xpRange) { super(properties); }
}
