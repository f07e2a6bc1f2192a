// Stand-in for Forge ServerLifecycleHooks: members this mod calls, plain behaviour.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppedEvent;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    public static void handleServerStarted(MinecraftServer server) {
        // Forge posts ServerStartedEvent here; this stub posts nothing.
        currentServer = server;
    }

    /** Posts ServerStoppedEvent and forgets the server. */
    public static void handleServerStopped(MinecraftServer server) {
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        if (currentServer == server) currentServer = null;
    }
}
