// Stand-in for Minecraft net.minecraft.client.resources.model.SimpleBakedModel: members this mod calls, plain behaviour.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Fixed quads: unculled ones plus one list per face direction. */
public class SimpleBakedModel implements BakedModel {
    private final List<BakedQuad> unculled;
    private final Map<Direction, List<BakedQuad>> culled;
    private final boolean usesBlockLight;
    private final ItemOverrides overrides;

    public SimpleBakedModel(List<BakedQuad> unculled, Map<Direction, List<BakedQuad>> culled, boolean usesBlockLight,
                            ItemOverrides overrides) {
        this.unculled = List.copyOf(unculled);
        this.culled = Map.copyOf(culled);
        this.usesBlockLight = usesBlockLight;
        this.overrides = overrides;
    }

    @Override
    public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
        return side == null ? unculled : culled.getOrDefault(side, List.of());
    }

    @Override
    public boolean m_7547_() {
        return usesBlockLight;
    }

    @Override
    public ItemOverrides m_7343_() {
        return overrides;
    }
}
