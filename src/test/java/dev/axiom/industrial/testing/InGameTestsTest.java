/*
 * Starts a server and runs four named GameTests from two holder classes in turn, each at its own
 * origin, failing on the first that reports an error. The helper run looks a test method up by
 * name and hands it to GameTestRunner with the server's level and the origin. The GameTestInfo
 * that comes back carries that test's error and tick count. The last one is kept for the final
 * check.
 */
package dev.axiom.industrial.testing;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** The author's GameTests compile and run through the host's GameTest runner on a fresh level. */
class InGameTestsTest {

    private static GameTestInfo run(MinecraftServer server, Class<?> holder, String name, BlockPos origin) {
        // orElseThrow makes a misspelt or missing test name fail with NoSuchElementException
        // before anything runs.
        Method test = GameTestRunner.tests(holder).stream().filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        return GameTestRunner.run(server.m_129783_(), test, origin);
    }

    @Test
    void authorsDifficultyAndStationGameTestsPassOnAFreshLevel() {
        MinecraftServer server = Main.start();
        String[][] tests = {
            {"CasualActivitiesGameTests", "casualAppendsWithoutReinterpretingOldSaves"},
            {"FrontierSystemsGameTests", "difficultyChoiceIsImmutableAndReloadsEveryMode"},
            {"FrontierSystemsGameTests", "missingAndMalformedDifficultyNbtDoesNotLockTheWorld"},
            {"CasualActivitiesGameTests", "sampleExerciseUsesSequenceAndPersistsCooldown"},
        };
        // Origins step 64 along x: 200, 264, 328, 392. Test areas less than 64 blocks wide
        // therefore never overlap.
        int x = 200;
        GameTestInfo info = null;
        for (String[] t : tests) {
            // Any holder name other than CasualActivitiesGameTests falls back to
            // FrontierSystemsGameTests.
            Class<?> holder = t[0].equals("CasualActivitiesGameTests") ? CasualActivitiesGameTests.class : FrontierSystemsGameTests.class;
            GameTestInfo ran = run(server, holder, t[1], new BlockPos(x, -60, 200));
            x += 64;
            assertNull(ran.error(), () -> t[0] + "." + t[1] + ": " + ran.error());
            info = ran;
        }
        // The station exercise succeeds only in callbacks scheduled for later ticks, so the server really ticked.
        assertTrue(info.tick() > 0);
    }
}
