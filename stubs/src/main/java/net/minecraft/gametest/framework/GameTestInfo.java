// Stand-in for Minecraft net.minecraft.gametest.framework.GameTestInfo: members this mod calls, plain behaviour.
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** One run of one test: its tick count, the actions due at later ticks, and how it ended. */
public class GameTestInfo {
    private final Method function;
    private final ServerLevel level;
    private final BlockPos origin;
    private final int timeout;
    private final TreeMap<Long, List<Runnable>> due = new TreeMap<>();
    private final List<Runnable> conditions = new ArrayList<>();
    private Throwable lastConditionError;
    private long tick;
    private boolean done;
    private Throwable error;

    public GameTestInfo(Method function, ServerLevel level, BlockPos origin) {
        this.function = function;
        this.level = level;
        this.origin = origin;
        this.timeout = function.getAnnotation(GameTest.class).m_177042_();
    }

    public ServerLevel level() { return level; }

    public BlockPos origin() { return origin; }

    public long tick() { return tick; }

    public int timeout() { return timeout; }

    public boolean isDone() { return done; }

    /** Null when the test passed. */
    public Throwable error() { return error; }

    void runAt(long at, Runnable action) {
        due.computeIfAbsent(at, t -> new ArrayList<>()).add(action);
    }

    void succeedWhen(Runnable condition) { conditions.add(condition); }

    void succeed() {
        if (!done && error == null) done = true;
    }

    void fail(Throwable cause) {
        if (done) return;
        error = cause;
        done = true;
    }

    /** Calls the test method at tick 0; an exception it throws fails the test. */
    public void startTest() {
        try {
            function.invoke(null, new GameTestHelper(this));
        } catch (InvocationTargetException e) {
            fail(e.getCause());
        } catch (IllegalAccessException e) {
            fail(e);
        }
    }

    /** One tick after the level's: due actions, then the succeed-when conditions; past the timeout the test fails. */
    public void tickTest() {
        if (done) return;
        tick++;
        while (!done && !due.isEmpty() && due.firstKey() <= tick) {
            Map.Entry<Long, List<Runnable>> next = due.pollFirstEntry();
            for (Runnable action : next.getValue()) {
                if (done) break;
                try {
                    action.run();
                } catch (Throwable t) {
                    fail(t);
                }
            }
        }
        for (Iterator<Runnable> it = conditions.iterator(); !done && it.hasNext(); ) {
            Runnable condition = it.next();
            try {
                condition.run();
                it.remove();
                succeed();
            } catch (GameTestAssertException e) {
                lastConditionError = e;
            } catch (Throwable t) {
                fail(t);
            }
        }
        if (!done && tick > timeout) {
            fail(lastConditionError != null ? lastConditionError : new GameTestAssertException("Didn't succeed or fail within " + timeout + " ticks"));
        }
    }
}
