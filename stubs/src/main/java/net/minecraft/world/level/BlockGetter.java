// Stand-in for Minecraft net.minecraft.world.level.BlockGetter: members this mod calls, plain behaviour.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter extends LevelHeightAccessor {
    BlockState m_8055_(BlockPos pos);

    BlockEntity m_7702_(BlockPos pos);

    default FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    /** Visits the block cells a segment passes through, in order, until hit returns non-null. */
    static <T, C> T m_151361_(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> hit, Function<C, T> miss) {
        if (from.equals(to)) return miss.apply(context);
        double ex = to.f_82479_ + (from.f_82479_ - to.f_82479_) * -1.0E-7, sx = from.f_82479_ + (to.f_82479_ - from.f_82479_) * -1.0E-7;
        double ey = to.f_82480_ + (from.f_82480_ - to.f_82480_) * -1.0E-7, sy = from.f_82480_ + (to.f_82480_ - from.f_82480_) * -1.0E-7;
        double ez = to.f_82481_ + (from.f_82481_ - to.f_82481_) * -1.0E-7, sz = from.f_82481_ + (to.f_82481_ - from.f_82481_) * -1.0E-7;
        int x = (int) Math.floor(sx), y = (int) Math.floor(sy), z = (int) Math.floor(sz);
        T result = hit.apply(context, new BlockPos(x, y, z));
        if (result != null) return result;
        double dx = ex - sx, dy = ey - sy, dz = ez - sz;
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double deltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double tx = deltaX * (stepX > 0 ? 1.0 - (sx - Math.floor(sx)) : sx - Math.floor(sx));
        double ty = deltaY * (stepY > 0 ? 1.0 - (sy - Math.floor(sy)) : sy - Math.floor(sy));
        double tz = deltaZ * (stepZ > 0 ? 1.0 - (sz - Math.floor(sz)) : sz - Math.floor(sz));
        while (tx <= 1.0 || ty <= 1.0 || tz <= 1.0) {
            if (tx < ty && tx < tz) {
                x += stepX;
                tx += deltaX;
            } else if (ty < tz) {
                y += stepY;
                ty += deltaY;
            } else {
                z += stepZ;
                tz += deltaZ;
            }
            result = hit.apply(context, new BlockPos(x, y, z));
            if (result != null) return result;
        }
        return miss.apply(context);
    }
}
