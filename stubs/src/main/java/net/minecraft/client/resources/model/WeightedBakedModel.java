// Stand-in for Minecraft net.minecraft.client.resources.model.WeightedBakedModel: members this mod calls, plain behaviour.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Picks one of its models by weight with the given random source. */
public class WeightedBakedModel implements BakedModel {
    public record Entry(BakedModel model, int weight) {}

    private final List<Entry> entries;
    private final int totalWeight;

    public WeightedBakedModel(List<Entry> entries) {
        if (entries.isEmpty()) throw new IllegalArgumentException("No weighted models");
        this.entries = List.copyOf(entries);
        this.totalWeight = this.entries.stream().mapToInt(Entry::weight).sum();
    }

    private BakedModel pick(RandomSource random) {
        // Rolls a bounded int; Minecraft takes the absolute low int of a long draw modulo the
        // total, so one seed may pick differently.
        int roll = random.m_188503_(totalWeight);
        for (Entry entry : entries) {
            roll -= entry.weight();
            if (roll < 0) return entry.model();
        }
        return entries.get(0).model();
    }

    @Override
    public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
        return pick(random).m_213637_(state, side, random);
    }

    @Override
    public boolean m_7547_() {
        return entries.get(0).model().m_7547_();
    }

    @Override
    public ItemOverrides m_7343_() {
        return entries.get(0).model().m_7343_();
    }
}
