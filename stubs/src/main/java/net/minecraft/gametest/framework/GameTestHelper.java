// Stand-in for Minecraft net.minecraft.gametest.framework.GameTestHelper: members this mod calls, plain behaviour.
package net.minecraft.gametest.framework;

import java.util.stream.LongStream;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** What a test sees of its run: the level, its origin, its tick, and the ways to pass or fail. */
public class GameTestHelper {
    private final GameTestInfo info;

    public GameTestHelper(GameTestInfo info) {
        this.info = info;
    }

    public ServerLevel m_177100_() { return info.level(); }

    /** A position relative to the test's origin, in the world. */
    public BlockPos m_177449_(BlockPos relative) { return info.origin().m_7918_(relative.m_123341_(), relative.m_123342_(), relative.m_123343_()); }

    public void m_246336_(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void m_177412_() { info.succeed(); }

    /** Ticks since the test started. */
    public long m_177436_() { return info.tick(); }

    /** Runs the action when the test's tick reaches {@code tick}. */
    public void m_177127_(long tick, Runnable action) { info.runAt(tick, action); }

    public void m_177306_(long delay, Runnable action) { m_177127_(info.tick() + delay, action); }

    /** Runs the action on every tick from now until the timeout. */
    public void m_177423_(Runnable action) {
        LongStream.range(info.tick(), info.timeout()).forEach(t -> info.runAt(t, action));
    }

    /** Retries the check each tick; the test succeeds the first time it throws nothing. */
    public void m_177361_(Runnable check) { info.succeedWhen(check); }
}
