// Stand-in for Minecraft net.minecraft.client.renderer.block.BlockRenderDispatcher: members this mod calls, plain behaviour.
package net.minecraft.client.renderer.block;

import java.util.Comparator;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockRenderDispatcher {
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    /** The baked model the client's model manager published for the state's block-state variant ("facing=north,lit=false"). */
    public BakedModel m_110910_(BlockState state) {
        return Minecraft.m_91087_().m_91304_().getModel(location(state));
    }

    public ModelBlockRenderer m_110937_() {
        return modelRenderer;
    }

    public static ModelResourceLocation location(BlockState state) {
        String variant = state.m_61148_().entrySet().stream()
            .sorted(Comparator.comparing(entry -> entry.getKey().m_61708_()))
            .map(BlockRenderDispatcher::property)
            .collect(Collectors.joining(","));
        return new ModelResourceLocation(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()), variant);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String property(Map.Entry<Property<?>, Comparable<?>> entry) {
        Property property = entry.getKey();
        return property.m_61708_() + "=" + property.m_6940_(entry.getValue());
    }
}
