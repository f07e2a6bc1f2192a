package dev.axiom.industrial.client.effects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.resources.model.MultiPartBakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.client.resources.model.WeightedBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.data.ModelProperty;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only correction of the block models beneath a complete assembly.
 *
 * <p>At bake time block models are wrapped in a {@link BakedModelWrapper}.
 * A cell masked by the published snapshot renders no quads ({@link #COVERED});
 * an unmasked neighbour gets back the faces that would otherwise be culled
 * against a masked cell ({@link #REEXPOSED}), regenerated with the same
 * position seed.</p>
 */
@Mod.EventBusSubscriber(modid = "axiom", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class AssemblyBlockModels {
    /** Set on ModelData of a cell that must render no base quads. */
    private static final ModelProperty<Boolean> COVERED = new ModelProperty<>();

    /** Direction bitmask of faces to restore when a boundary is exposed. */
    private static final ModelProperty<Integer> REEXPOSED = new ModelProperty<>();

    /** Position seed used to regenerate restored faces. */
    private static final ModelProperty<Long> POSITION_SEED = new ModelProperty<>();

    @SubscribeEvent
    public static void bake(final ModelEvent.ModifyBakingResult event) {
        // Inventory variants are left unwrapped because item rendering never uses the block mask.
        event.getModels().replaceAll((id, model) -> id instanceof ModelResourceLocation location
                && !location.m_119448_().equals("inventory")
                // Wrap the mod's own models and vanilla models of the plain
                // baked model types only.
                && (location.m_135827_().equals("axiom")
                || location.m_135827_().equals("minecraft")
                && vanillaModel(model))
                && !(model instanceof CoveredModel)
                ? new CoveredModel(model) : model);
    }

    /** True only for vanilla's plain baked model classes, not subclasses. */
    private static boolean vanillaModel(final BakedModel model) {
        final Class<?> type = model.getClass();
        // Exact class comparison leaves vanilla subclasses from other mods unwrapped.
        return type == SimpleBakedModel.class
                || type == WeightedBakedModel.class
                || type == MultiPartBakedModel.class;
    }

    /** Whether the model is wrapped by this class. */
    public static boolean canSuppress(final BakedModel model) {
        return model instanceof CoveredModel;
    }

    /** Bitmask of directions whose faces are restored. */
    public static int restoredDirections(final ModelData data) {
        final Integer directions = data.get(REEXPOSED);
        return directions == null ? 0 : directions;
    }

    /** Unwraps a wrapped model; other models are returned unchanged. */
    public static BakedModel originalModel(final BakedModel model) {
        return model instanceof CoveredModel covered
                ? covered.delegate() : model;
    }

    private static final class CoveredModel
            extends BakedModelWrapper<BakedModel> {
        CoveredModel(final BakedModel original) {
            super(original);
        }

        BakedModel delegate() {
            return originalModel;
        }

        @Override
        public ModelData getModelData(
                final BlockAndTintGetter level, final BlockPos position,
                final BlockState state, final ModelData data) {
            final ModelData original =
                    super.getModelData(level, position, state, data);
            final AssembledStructureRenderer.MaskSnapshot snapshot =
                    AssembledStructureRenderer.maskSnapshot();
            final boolean hidden = snapshot.covers(position, state);
            int restore = 0;
            if (!hidden) {
                int neighbours = snapshot.neighbourDirections(position);
                // Takes the lowest set bit each pass and clears it with n & (n - 1), so each
                // marked direction is checked once.
                while (neighbours != 0) {
                    // Restore a face that would be culled against a hidden
                    // neighbour.
                    final int ordinal =
                            Integer.numberOfTrailingZeros(neighbours);
                    neighbours &= neighbours - 1;
                    final Direction direction = Direction.values()[ordinal];
                    final BlockPos neighbour = position.m_121945_(direction);
                    // A face is restored only if the neighbour is really hidden now and the face
                    // would otherwise be culled against it.
                    if (snapshot.covers(neighbour, level.m_8055_(neighbour))
                            && !Block
                                    .m_152444_(
                                    state, level, position, direction, neighbour)) {
                        restore |= 1 << ordinal;
                    }
                }
            }
            // A stale COVERED or REEXPOSED from earlier data must be overwritten, so such input
            // falls through to derive.
            if (!hidden && restore == 0
                    && !original.has(COVERED) && !original.has(REEXPOSED)) {
                // Not masked, nothing restored, and nothing stale to clear: the
                // common case stays the exact input, zero allocation.
                return original;
            }
            return original.derive()
                    .with(COVERED, hidden)
                    .with(REEXPOSED, restore)
                    .with(POSITION_SEED, state.m_60726_(position))
                    .build();
        }

        @Override
        public List<BakedQuad> getQuads(
                final BlockState state, final Direction side,
                final RandomSource random, final ModelData data,
                final RenderType type) {
            if (Boolean.TRUE.equals(data.get(COVERED))) {
                return List.of();
            }
            final List<BakedQuad> ordinary =
                    super.getQuads(state, side, random, data, type);
            final int restore = restoredDirections(data);
            if (side != null) {
                // Restored faces are returned with the unculled quads below,
                // so their culled query stays empty.
                return (restore & (1 << side.ordinal())) != 0
                        ? List.of() : ordinary;
            }
            // Without a block state there is nothing to restore, so the ordinary quads are
            // returned.
            if (restore == 0 || state == null) {
                return ordinary;
            }
            final ArrayList<BakedQuad> result = new ArrayList<>(ordinary);
            final Long seed = data.get(POSITION_SEED);
            if (seed == null) {
                return ordinary;
            }
            final RandomSource faceRandom = RandomSource.m_216335_(seed);
            for (final Direction direction : Direction.values()) {
                if ((restore & (1 << direction.ordinal())) == 0) {
                    continue;
                }
                // The random source is reset to the seed for every face, matching how each face is
                // drawn on its own during normal rendering.
                faceRandom.m_188584_(seed);
                for (final BakedQuad quad : super.getQuads(
                        state, direction, faceRandom, data, type)) {
                    // Never add the same quad twice.
                    if (!result.contains(quad)) {
                        result.add(quad);
                    }
                }
            }
            return List.copyOf(result);
        }
    }

    private AssemblyBlockModels() {
    }
}
