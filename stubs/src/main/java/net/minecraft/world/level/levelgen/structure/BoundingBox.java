// Stand-in for Minecraft net.minecraft.world.level.levelgen.structure.BoundingBox: members this mod calls, plain behaviour.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;

public class BoundingBox {
    private final int minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // Inverted bounds are swapped silently here; Minecraft logs an error first, or throws when
        // running in its development environment.
        this.minX = Math.min(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
        this.maxZ = Math.max(minZ, maxZ);
    }

    /** A box of the given size at (x, y, z) offset by (ox, oy, oz), its depth running along the facing. */
    public static BoundingBox m_71031_(int x, int y, int z, int ox, int oy, int oz, int sizeX, int sizeY, int sizeZ, Direction facing) {
        int y0 = y + oy, y1 = y + oy + sizeY - 1;
        return switch (facing) {
            case NORTH -> new BoundingBox(x + ox, y0, z - sizeZ + 1 + oz, x + ox + sizeX - 1, y1, z + oz);
            case WEST -> new BoundingBox(x - sizeZ + 1 + oz, y0, z + ox, x + oz, y1, z + ox + sizeX - 1);
            case EAST -> new BoundingBox(x + oz, y0, z + ox, x + oz + sizeZ - 1, y1, z + ox + sizeX - 1);
            default -> new BoundingBox(x + ox, y0, z + oz, x + ox + sizeX - 1, y1, z + oz + sizeZ - 1);
        };
    }

    public int m_162395_() { return minX; }

    public int m_162396_() { return minY; }

    public int m_162398_() { return minZ; }

    public int m_162399_() { return maxX; }

    public int m_162400_() { return maxY; }

    public int m_162401_() { return maxZ; }

    public BlockPos m_162394_() {
        return new BlockPos(minX + (maxX - minX + 1) / 2, minY + (maxY - minY + 1) / 2, minZ + (maxZ - minZ + 1) / 2);
    }

    public boolean m_71051_(Vec3i pos) {
        return pos.m_123341_() >= minX && pos.m_123341_() <= maxX && pos.m_123342_() >= minY && pos.m_123342_() <= maxY
                && pos.m_123343_() >= minZ && pos.m_123343_() <= maxZ;
    }

    int[] toArray() { return new int[]{minX, minY, minZ, maxX, maxY, maxZ}; }

    static BoundingBox fromArray(int[] a) { return new BoundingBox(a[0], a[1], a[2], a[3], a[4], a[5]); }

    @Override
    public String toString() { return "BoundingBox[" + minX + "," + minY + "," + minZ + " -> " + maxX + "," + maxY + "," + maxZ + "]"; }
}
