// Stand-in for Minecraft net.minecraft.gametest.framework.GameTestRunner: members this mod calls, plain behaviour.
package net.minecraft.gametest.framework;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkStatus;

/** The host's test runner: finds a holder's tests and runs one at an origin while the server ticks. */
public final class GameTestRunner {
    private GameTestRunner() {
    }

    /** The public static {@code @GameTest} methods of a holder class, found by reflection as Forge's scan does. */
    public static List<Method> tests(Class<?> holder) {
        List<Method> tests = new ArrayList<>();
        for (Method m : holder.getDeclaredMethods()) {
            if (m.isAnnotationPresent(GameTest.class) && Modifier.isStatic(m.getModifiers())) tests.add(m);
        }
        return tests;
    }

    /** Loads the template's area (all air here: the templates are empty), starts the test and ticks the server until it ends. */
    public static GameTestInfo run(ServerLevel level, Method test, BlockPos origin) {
        int size = test.getAnnotation(GameTest.class).m_177046_().endsWith("test_plant") ? 96 : 32;
        for (int cx = (origin.m_123341_() - 16) >> 4; cx <= (origin.m_123341_() + size + 16) >> 4; cx++) {
            for (int cz = (origin.m_123343_() - 16) >> 4; cz <= (origin.m_123343_() + size + 16) >> 4; cz++) level.m_6522_(cx, cz, ChunkStatus.f_62326_, true);
        }
        GameTestInfo info = new GameTestInfo(test, level, origin);
        info.startTest();
        // Runs the test to its end on the calling thread; in Minecraft the server's own tick loop
        // advances running tests.
        while (!info.isDone()) {
            level.m_7654_().tickServer();
            info.tickTest();
        }
        return info;
    }
}
