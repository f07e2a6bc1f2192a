// Stand-in for Minecraft net.minecraft.client.resources.model.MultiPartBakedModel: members this mod calls, plain behaviour.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Joins the quads of every part whose condition the block state meets. */
public class MultiPartBakedModel implements BakedModel {
    public record Selector(Predicate<BlockState> condition, BakedModel model) {}

    private final List<Selector> selectors;

    public MultiPartBakedModel(List<Selector> selectors) {
        if (selectors.isEmpty()) throw new IllegalArgumentException("No model parts");
        this.selectors = List.copyOf(selectors);
    }

    @Override
    public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
        if (state == null) return List.of();
        List<BakedQuad> quads = new ArrayList<>();
        // All parts share one random stream; Minecraft gives each part a new source with one drawn
        // seed.
        for (Selector selector : selectors)
            if (selector.condition().test(state)) quads.addAll(selector.model().m_213637_(state, side, random));
        return quads;
    }

    @Override
    public boolean m_7547_() {
        return selectors.get(0).model().m_7547_();
    }

    @Override
    public ItemOverrides m_7343_() {
        return selectors.get(0).model().m_7343_();
    }
}
