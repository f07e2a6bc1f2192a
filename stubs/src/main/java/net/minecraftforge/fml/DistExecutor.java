// Stand-in for Forge DistExecutor: members this mod calls, plain behaviour.
package net.minecraftforge.fml;

import java.util.function.Supplier;
import net.minecraftforge.api.distmarker.Dist;

public final class DistExecutor {
    private DistExecutor() {}

    /** Runs the supplied runnable only when this JVM is the given physical side. */
    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        // The side here follows the ModLoader.load calls made so far; Forge checks the side fixed
        // at launch.
        if (ModLoader.physicalDist() == dist) toRun.get().run();
    }
}
