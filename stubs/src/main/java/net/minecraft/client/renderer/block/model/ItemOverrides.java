// Stand-in for Minecraft net.minecraft.client.renderer.block.model.ItemOverrides: members this mod calls, plain behaviour.
package net.minecraft.client.renderer.block.model;

import com.google.common.collect.ImmutableList;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Item model overrides; the plain set has none, so every stack keeps the model it is asked about. */
public class ItemOverrides {
    public ItemOverrides() {
    }

    public BakedModel m_173464_(BakedModel model, ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
        return model;
    }

    public ImmutableList<BakedOverride> getOverrides() {
        return ImmutableList.of();
    }

    public static class BakedOverride {
    }
}
