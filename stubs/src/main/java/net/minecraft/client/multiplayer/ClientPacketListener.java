// Stand-in for Minecraft ClientPacketListener: members this mod calls, plain behaviour.
package net.minecraft.client.multiplayer;

import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.server.ServerLifecycleHooks;

/** The client's end of one connection (a new one for every login), with the registries and recipes the server sent. */
public class ClientPacketListener {
    private final RegistryAccess registryAccess;
    private final RecipeManager recipeManager;

    private final MinecraftServer server;

    public ClientPacketListener(RegistryAccess registryAccess, RecipeManager recipeManager) {
        this.registryAccess = registryAccess;
        this.recipeManager = recipeManager;
        this.server = null;
    }

    /** Loopback to single player's integrated server, with its registries and recipes. */
    public ClientPacketListener(MinecraftServer server) {
        this.registryAccess = server.m_206579_();
        this.recipeManager = server.m_129894_();
        this.server = server;
    }

    public RegistryAccess m_105152_() {
        return registryAccess;
    }

    public RecipeManager m_105141_() {
        return recipeManager;
    }

    /** Loopback: the integrated server's copy of the player with this id, or null. */
    public ServerPlayer serverPlayer(UUID id) {
        MinecraftServer server = this.server != null ? this.server : ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.m_6846_().m_11259_(id);
    }
}
