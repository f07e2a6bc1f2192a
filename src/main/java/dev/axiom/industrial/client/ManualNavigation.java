package dev.axiom.industrial.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Client-session navigation bookmark for the nested Manual ({@link GuideScreen}) and Atlas
 * ({@link PlantScreen}) screens. It remembers the chain of open pages so that reopening the Manual
 * restores it in the same order.
 */
final class ManualNavigation {
    interface PageState {
        Screen restore(Screen parent);
    }

    private enum GuideRoot implements PageState {
        INSTANCE;

        @Override
        public Screen restore(Screen parent) {
            return new GuideScreen(parent);
        }
    }

    /**
     * Stored root first; an empty list means no saved chain.
     */
    private static List<PageState> bookmark = List.of();

    static Screen resume(Screen parent) {
        if (bookmark.isEmpty()) return new GuideScreen(parent);
        Screen screen = parent;
        // Each saved page is rebuilt on top of the previous screen, so the last one becomes the
        // screen shown.
        for (PageState state : bookmark) screen = state.restore(screen);
        return screen;
    }

    static boolean isManual(Screen screen) {
        return screen instanceof GuideScreen || screen instanceof PlantScreen;
    }

    private static Screen parent(Screen screen) {
        return screen instanceof GuideScreen guide
                ? guide.manualParent()
                : ((PlantScreen) screen).manualParent();
    }

    /** Remember the Manual/Atlas chain passing through {@code screen} before it opens another UI. */
    static void remember(Screen screen) {
        List<PageState> trail = new ArrayList<>();
        boolean rootIsAtlas = false;
        // The depth limit of 32 stops the walk on a parent cycle or an over-long chain.
        for (int depth = 0; isManual(screen) && depth < 32;
             screen = parent(screen), depth++) {
            rootIsAtlas = screen instanceof PlantScreen;
            trail.add(screen instanceof GuideScreen guide ? guide.bookmark()
                    : ((PlantScreen) screen).bookmark());
        }
        // An empty walk keeps the earlier bookmark instead of erasing it.
        if (!trail.isEmpty()) {
            // A chain rooted in an Atlas page gets the Manual home page below it, so resuming
            // starts from the Manual.
            if (rootIsAtlas) trail.add(GuideRoot.INSTANCE);
            // The walk collects pages leaf first; reversing puts them root first for resume().
            Collections.reverse(trail);
            bookmark = List.copyOf(trail);
        }
    }

    /** Remember the reachable chain and leave the whole Manual session instead of its source page. */
    static void close(Screen screen) {
        remember(screen);
        while (isManual(screen)) screen = parent(screen);
        Minecraft.m_91087_().m_91152_(screen);
    }

    /** Return to {@code parent}; without one, an Atlas page opens the Manual and any other page closes it. */
    static void back(Screen screen, Screen parent) {
        if (parent == null && screen instanceof PlantScreen) {
            Minecraft.m_91087_().m_91152_(new GuideScreen(null));
        } else if (parent == null) {
            close(screen);
        } else {
            Minecraft.m_91087_().m_91152_(parent);
        }
    }

    private ManualNavigation() {}
}
