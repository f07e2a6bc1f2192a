package dev.axiom.industrial.client.effects;

import dev.axiom.industrial.effects.StructureVisualState;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Samples packed light for one assembly model, caching each position. */
public final class AssemblyModelLighting {
    private final AABB bounds;
    /**
     * One instance serves one model draw, so cached light values never outlive that draw.
     */
    private final Map<BlockPos, Integer> samples =
            new HashMap<>();

    public AssemblyModelLighting(
            final StructureVisualState state) {
        bounds = state.bounds();
    }

    /** Brightest light around a face, with sky light taken from above the structure. */
    public int sample(
            final Vec3 visualCenter,
            final Vec3 outward) {
        final BlockPos visual = BlockPos.m_274446_(visualCenter);
        // Offsets of 0.56 and 1.06 along the normal reach just past the face and one block
        // further, for example into an air pocket next to the shell.
        final BlockPos shell = BlockPos.m_274446_(
                visualCenter.m_82549_(outward.m_82490_(0.56D)));
        final BlockPos pocket = BlockPos.m_274446_(
                visualCenter.m_82549_(outward.m_82490_(1.06D)));
        // Brightest of the cell itself and the cells 0.56 and 1.06 blocks
        // outward along the normal.
        int packed = at(visual);
        packed = combine(packed, at(shell));
        packed = combine(packed, at(pocket));
        // Sky light only, from the cell at the top of the structure bounds.
        final BlockPos shaft = BlockPos.m_274561_(
                visualCenter.f_82479_,
                Math.ceil(bounds.f_82292_),
                visualCenter.f_82481_);
        // The mask keeps only the sky channel from this sample, so block light from above is
        // ignored.
        return combine(packed, at(shaft) & 0xffff0000);
    }

    private int at(
            final BlockPos position) {
        return samples.computeIfAbsent(position, ignored -> {
            final ClientLevel level =
                    Minecraft.m_91087_().f_91073_;
            // Unloaded or absent positions read as zero light, which combine() treats as darkest.
            return level != null
                    && StructureVisualCache.loaded(position)
                    ? LevelRenderer.m_109541_(
                            level, position)
                    : 0;
        });
    }

    /** Per-channel maximum: block light in the low 16 bits, sky light in the high 16 bits. */
    public static int combine(
            final int first,
            final int second) {
        final int block = Math.max(
                first & 0xffff, second & 0xffff);
        final int sky = Math.max(
                first >>> 16 & 0xffff,
                second >>> 16 & 0xffff);
        // For example, combine(0x000F0003, 0x00050008) gives 0x000F0008.
        return block | sky << 16;
    }
}
