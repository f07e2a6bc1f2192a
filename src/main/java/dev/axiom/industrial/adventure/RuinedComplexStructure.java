/*
 * Decides whether a ruined complex may generate in a chunk, and if the site passes, returns a
 * single RuinedComplexPiece anchored at the chunk's minimum corner. It picks a random facing and
 * builds the same 15 by 8 by 21 footprint the piece uses. It then reads generator heightmaps at
 * the footprint centre and at a 3 by 3 grid of sample points. A site is rejected if it lies too
 * close to the height limits, sits over water deeper than two blocks, or has more than six blocks
 * of floor variation.
 */
package dev.axiom.industrial.adventure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class RuinedComplexStructure extends Structure {
        /**
         * Encodes the shared structure settings plus a required boolean laboratory field, which is
         * passed on to each piece.
         */
        public static final Codec<RuinedComplexStructure> CODEC = RecordCodecBuilder.create(i -> i.group(
                        m_226567_(i), Codec.BOOL.fieldOf("laboratory").forGetter(s -> s.laboratory)
        ).apply(i, RuinedComplexStructure::new));

    public final boolean laboratory;

    public RuinedComplexStructure(StructureSettings settings, boolean laboratory) {
        super(settings);
        this.laboratory = laboratory;
    }

        @Override
        protected Optional<GenerationStub> m_214086_(GenerationContext context) {
                int x = context.f_226628_().m_45604_();
                int z = context.f_226628_().m_45605_();
                // Facing is drawn from the structure random as one of four values.
                Direction facing = Direction.m_122407_(context.f_226626_().m_188503_(4));
                BoundingBox pad = BoundingBox.m_71031_(x, 0, z, 0, 0, 0, 15, 8, 21, facing);
                // These are the centre of the rotated footprint; base is the world-surface height
                // at that point.
                int cx = (pad.m_162395_() + pad.m_162399_()) / 2, cz = (pad.m_162398_() + pad.m_162401_()) / 2;
                int base = context.f_226622_().m_214096_(cx, cz, Heightmap.Types.WORLD_SURFACE_WG,
                                        context.f_226629_(), context.f_226624_());
                // Requires base to be at least 4 above the level's minimum height and base + 9 to
                // be below its upper bound, which leaves room for the piece starting at base - 1
                // and standing 8 cells tall.
                if (base < context.f_226629_().m_141937_() + 4
                                || base + 9 >= context.f_226629_().m_151558_()) return Optional.empty();
                int min = base, max = base;
                // Reject footprints over water or on slopes by sampling corners, edges and centre.
                for (int sx : new int[]{pad.m_162395_(), cx, pad.m_162399_()})
                        for (int sz : new int[]{pad.m_162398_(), cz, pad.m_162401_()}) {
                                int floor = context.f_226622_().m_214096_(sx, sz,
                                                        Heightmap.Types.OCEAN_FLOOR_WG,
                                                        context.f_226629_(), context.f_226624_());
                                int surface = context.f_226622_().m_214096_(sx, sz,
                                                        Heightmap.Types.WORLD_SURFACE_WG,
                                                        context.f_226629_(), context.f_226624_());
                                // A gap of more than 2 between surface and ocean floor means some
                                // cover, such as water, sits over the ground at that sample.
                                if (surface - floor > 2) return Optional.empty();
                                min = Math.min(min, floor); max = Math.max(max, floor);
                        }
                // Measures the spread of the sampled floors, with the centre height included:
                // floors ranging from 64 to 71 give a spread of 7, so the site is rejected.
                if (max - min > 6) return Optional.empty();
                // The floor layer sits one block below the sampled surface.
                BlockPos origin = new BlockPos(x, base - 1, z);
                // The builder callback adds one piece with the same origin, facing and laboratory
                // flag used above.
                return Optional.of(new GenerationStub(origin, builder -> builder.m_142679_(
                                new RuinedComplexPiece(origin, facing, laboratory))));
        }

    @Override
        public StructureType<?> m_213658_() {
                return AdventureRegistry.COMPLEX.get();
        }
}
