/*
 * Tracks, per server connection, a client-side welcome sequence and opens its screens only when
 * the player is idle in the world: first a welcome screen, then, after the player continues and
 * the server answers, a model preference screen. All state is static and is wiped whenever the
 * connection object changes, which observe() checks on login, logout, every client tick and before
 * packet handlers record flags. Packet handlers set the entry, mode and readiness flags, and the
 * end-of-tick handler turns them into screen openings.
 */
package dev.axiom.industrial.client;

import dev.axiom.industrial.AxiomNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "axiom", value = Dist.CLIENT)
public final class WelcomeClient {
    public record Status(
            long sessions,
            long openings,
            boolean pending,
            boolean modeKnown,
            boolean shown,
            String stage
    ) {}

    /**
     * pending stays true while a connection exists and modelsChosen() has not yet run.
     */
    public static Status status() {
        return new Status(
                sessions,
                openings,
                connection != null && !complete,
                modeKnown,
                shown,
                stage
        );
    }

    private static ClientPacketListener connection;
    private static boolean entryKnown;
    private static boolean modeKnown;
    private static boolean shown;
    private static boolean continued;
    private static boolean acknowledged;
    private static boolean awaitingDifficulty;
    private static boolean modelsShown;
    private static boolean complete;
    private static int settledTicks;
    private static long sessions;
    private static long openings;
    private static String stage = "disconnected";

    /**
     * Compares by identity: the same listener keeps progress, while a new one or null resets
     * everything; sessions counts only non-null connections.
     */
    private static void observe(ClientPacketListener next) {
        if (next == connection) return;
        connection = next;
        entryKnown = false;
        modeKnown = false;
        shown = false;
        continued = false;
        acknowledged = false;
        awaitingDifficulty = false;
        modelsShown = false;
        complete = false;
        settledTicks = 0;
        stage = next == null ? "disconnected" : "waiting_entry";
        if (next != null) sessions++;
    }

    public static void worldModeReceived() {
        // Observing first lets a packet handled before the next tick land in the new connection's
        // state instead of being wiped by a later reset.
        observe(Minecraft.m_91087_().m_91403_());
        modeKnown = true;
    }

    public static void entryReceived() {
        observe(Minecraft.m_91087_().m_91403_());
        entryKnown = true;
    }

    public static void entryReady(boolean waiting) {
        acknowledged = true;
        awaitingDifficulty = waiting;
    }

    public static void continueWelcome() {
        // Only once per shown welcome; repeated calls send nothing more.
        if (connection != null && shown && !continued) {
            continued = true;
            stage = "waiting_server";
            AxiomNetwork.CHANNEL.sendToServer(new AxiomNetwork.EntryContinueMessage());
        }
    }

    public static void modelsChosen() {
        complete = true;
        stage = "complete";
    }

    @SubscribeEvent
    public static void login(ClientPlayerNetworkEvent.LoggingIn event) {
        observe(Minecraft.m_91087_().m_91403_());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        observe(null);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        observe(mc.m_91403_());
        if (connection == null || !entryKnown || complete
                || mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91072_ == null) return;
        if (shown && !continued) return;
        // After continuing, waits for entryReady and, if it asked to wait, also for
        // worldModeReceived.
        if (continued && (!acknowledged || awaitingDifficulty && !modeKnown)) {
            stage = "waiting_difficulty";
            return;
        }
        // Settled means no screen or overlay, a living player and only the player's own inventory
        // menu open; any interruption restarts the count.
        if (mc.f_91080_ != null || mc.m_91265_() != null
                || !mc.f_91074_.m_6084_() || mc.f_91074_.f_36096_ != mc.f_91074_.f_36095_) {
            settledTicks = 0;
            return;
        }
        // Ten consecutive settled end-phase ticks, half a second at the usual 20 ticks per second,
        // must pass before a screen opens.
        if (++settledTicks < 10) return;
        settledTicks = 0;
        if (!shown) {
            shown = true;
            openings++;
            stage = "welcome";
            mc.m_91152_(new WelcomeScreen());
        } else if (!modelsShown) {
            modelsShown = true;
            stage = "models";
            mc.m_91152_(new ModelPreferenceScreen());
        }
    }

    private WelcomeClient() {}
}
