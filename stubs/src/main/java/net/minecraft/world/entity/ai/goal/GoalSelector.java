// Stand-in for Minecraft GoalSelector: members this mod calls, plain behaviour.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Runs goals by priority: a goal starts when it can be used and its flags are free or held by an interruptible goal of a later priority. */
public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();
    private final Map<Goal.Flag, Entry> locks = new EnumMap<>(Goal.Flag.class);

    public void m_25352_(int priority, Goal goal) { goals.add(new Entry(priority, goal)); }

    public void m_25373_() {
        for (Entry entry : goals) {
            if (entry.running && !entry.goal.m_8045_()) stop(entry);
        }
        locks.values().removeIf(entry -> !entry.running);
        List<Entry> ordered = new ArrayList<>(goals);
        ordered.sort((a, b) -> Integer.compare(a.priority, b.priority));
        for (Entry entry : ordered) {
            if (entry.running || !free(entry) || !entry.goal.m_8036_()) continue;
            for (Goal.Flag flag : entry.goal.m_7684_()) {
                Entry holder = locks.get(flag);
                if (holder != null && holder.running) stop(holder);
                locks.put(flag, entry);
            }
            entry.running = true;
            entry.goal.m_8056_();
        }
        for (Entry entry : ordered) if (entry.running) entry.goal.m_8037_();
    }

    private boolean free(Entry entry) {
        for (Goal.Flag flag : entry.goal.m_7684_()) {
            Entry holder = locks.get(flag);
            if (holder != null && holder.running && (holder.priority <= entry.priority || !holder.goal.m_6767_())) return false;
        }
        return true;
    }

    private void stop(Entry entry) {
        entry.running = false;
        entry.goal.m_8041_();
        locks.values().removeIf(holder -> holder == entry);
    }

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
