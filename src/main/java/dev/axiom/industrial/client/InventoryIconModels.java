/*
 * Gives every mod item and block a separate GUI icon model while keeping its normal model in every
 * other display context. registerAdditional asks the game to load an item/inventory/<id> model for
 * each id. After baking, modifyBakingResult replaces each id's inventory model with a GuiIconModel
 * that draws the icon in the GUI and the original elsewhere. Ids lacking either model keep their
 * original and are reported in the BakeStats that stats returns.
 */
package dev.axiom.industrial.client;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import dev.axiom.industrial.Content;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "axiom", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class InventoryIconModels {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Built once from item and block ids; the TreeSet sorts them and keeps an id shared by an item
     * and a block only once.
     */
    private static final List<String> IDS = ids();
    /**
     * volatile so a caller of stats() sees the whole latest record once a bake replaces it;
     * generation starts at 0.
     */
    private static volatile BakeStats lastBake = new BakeStats(0, IDS.size(), 0, List.of());

    private InventoryIconModels() {
    }

    /** Result of the most recent model bake. */
    public record BakeStats(long generation, int expected, int wrapped, List<String> missing) {
        public BakeStats {
            // The copy stops later changes to the event's ArrayList from reaching the record.
            missing = List.copyOf(missing);
        }
    }

    private static List<String> ids() {
        TreeSet<String> ids = new TreeSet<>();
        Content.ITEMS.forEach(item -> ids.add(item.id()));
        Content.BLOCKS.forEach(block -> ids.add(block.id()));
        return List.copyOf(ids);
    }

    /** Axiom item and block IDs whose `item/inventory/<id>` models are registered. */
    public static List<String> catalogueIds() {
        return IDS;
    }

    public static ResourceLocation iconLocation(String id) {
        return new ResourceLocation("axiom", "item/inventory/" + id);
    }

    public static ModelResourceLocation inventoryLocation(String id) {
        return new ModelResourceLocation(new ResourceLocation("axiom", id), "inventory");
    }

    public static BakeStats stats() {
        return lastBake;
    }

    @SubscribeEvent
    public static void registerAdditional(ModelEvent.RegisterAdditional event) {
        for (String id : IDS) event.register(iconLocation(id));
    }

    /**
     * LOWEST priority means the wrapping sees the models as left by handlers at higher priorities.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void modifyBakingResult(ModelEvent.ModifyBakingResult event) {
        Map<ResourceLocation, BakedModel> models = event.getModels();
        BakedModel missingModel = models.get(ModelBakery.f_119230_);
        ArrayList<String> missing = new ArrayList<>();
        int wrapped = 0;
        for (String id : IDS) {
            ModelResourceLocation location = inventoryLocation(id);
            BakedModel original = models.get(location);
            BakedModel icon = models.get(iconLocation(id));
            // Both models must exist and differ from the bakery's f_119230_ model; otherwise the
            // id counts as missing and its inventory model is left untouched.
            if (original == null || icon == null || original == missingModel || icon == missingModel) {
                missing.add(id);
                continue;
            }
            models.put(location, wrap(id, original, icon));
            wrapped++;
        }
        // generation rises by one per bake, counted from the previous record.
        lastBake = new BakeStats(lastBake.generation() + 1, IDS.size(), wrapped, missing);
        // Only the first eight missing ids are logged, along with the total count.
        if (!missing.isEmpty())
            LOGGER.warn("AXIOM inventory icons unavailable for {} items; preserving their original models. First IDs: {}",
                    missing.size(), missing.stream().limit(8).toList());
    }

    public static GuiIconModel wrap(String id, BakedModel original, BakedModel icon) {
        return new GuiIconModel(id, original, icon);
    }

    /**
     * Delegates everything to the original model except overrides, transforms and m_7547_.
     */
    public static final class GuiIconModel extends BakedModelWrapper<BakedModel> {
        private static final int MAX_VARIANTS = 16;
        private final String itemId;
        private final BakedModel icon;
        private final ItemOverrides overrides;
        /**
         * Wrappers for models picked by overrides, keyed by identity rather than equals; guarded
         * by variant's lock.
         */
        private final IdentityHashMap<BakedModel, GuiIconModel> variants = new IdentityHashMap<>();

        private GuiIconModel(String id, BakedModel original, BakedModel icon) {
            super(Objects.requireNonNull(original));
            this.itemId = Objects.requireNonNull(id);
            this.icon = Objects.requireNonNull(icon);
            // Wrapping the original's overrides means any model an override selects is wrapped
            // too, so it keeps the GUI icon.
            ItemOverrides delegate = original.m_7343_();
            this.overrides = new ItemOverrides() {
                @Override
                public ImmutableList<BakedOverride> getOverrides() {
                    return delegate.getOverrides();
                }

                @Override
                @Nullable
                public BakedModel m_173464_(BakedModel model, ItemStack stack,
                                            @Nullable ClientLevel level, @Nullable LivingEntity entity, int seed) {
                    // Overrides resolve against originalModel, not this wrapper. A null result
                    // passes through, and a result equal to the original or this wrapper maps back
                    // to this wrapper.
                    BakedModel selected = delegate.m_173464_(originalModel, stack, level, entity, seed);
                    if (selected == null) return null;
                    if (selected == originalModel || selected == GuiIconModel.this) return GuiIconModel.this;
                    // An override picked a different baked model; wrap it so it keeps the GUI icon.
                    return variant(selected);
                }
            };
        }

        public String itemId() { return itemId; }
        public BakedModel original() { return originalModel; }
        public BakedModel icon() { return icon; }

        /**
         * A model that already wraps the same id and icon is returned as is, so wrappers never
         * nest. At 16 cached entries the map is cleared before the new one is added, so it never
         * holds more than 16; earlier variants then get fresh wrappers.
         */
        private synchronized GuiIconModel variant(BakedModel selected) {
            if (selected instanceof GuiIconModel wrapped
                    && wrapped.itemId.equals(itemId) && wrapped.icon == icon) return wrapped;
            GuiIconModel cached = variants.get(selected);
            if (cached != null) return cached;
            if (variants.size() >= MAX_VARIANTS) variants.clear();
            cached = new GuiIconModel(itemId, selected, icon);
            variants.put(selected, cached);
            return cached;
        }

        @Override
        public ItemOverrides m_7343_() {
            return overrides;
        }

        @Override
        public net.minecraft.client.resources.model.BakedModel applyTransform(
                ItemDisplayContext context, PoseStack pose, boolean leftHand) {
            // GUI rendering uses the icon model; every other context uses the original.
            return (context == ItemDisplayContext.GUI ? icon : originalModel)
                    .applyTransform(context, pose, leftHand);
        }

        @Override
        public boolean m_7547_() {
            // Returns false whatever the original model returns.
            return false;
        }
    }
}
