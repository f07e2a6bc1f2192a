// Stand-in for Minecraft net.minecraft.client.resources.model.ModelManager: members this mod calls, plain behaviour.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** The published baked models by id; unknown ids give the missing model. */
public class ModelManager {
    private final Map<ResourceLocation, BakedModel> models = new HashMap<>();

    public BakedModel getModel(ResourceLocation id) {
        BakedModel model = models.get(id);
        return model != null ? model : models.get(ModelBakery.f_119230_);
    }

    /** Host: publishes the result of a bake (after ModelEvent.ModifyBakingResult). */
    public void publish(Map<ResourceLocation, BakedModel> baked) {
        models.clear();
        models.putAll(baked);
    }
}
