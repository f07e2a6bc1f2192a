// Stand-in for Minecraft net.minecraft.client.renderer.ItemBlockRenderTypes: members this mod calls, plain behaviour.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Block;

public class ItemBlockRenderTypes {
    private static final Map<Block, RenderType> LAYERS = new ConcurrentHashMap<>();

    public static void setRenderLayer(Block block, RenderType type) {
        LAYERS.put(block, type);
    }

    public static RenderType layer(Block block) {
        return LAYERS.get(block);
    }
}
