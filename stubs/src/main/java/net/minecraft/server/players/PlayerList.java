// Stand-in for Minecraft net.minecraft.server.players.PlayerList: members this mod calls, plain behaviour.
package net.minecraft.server.players;

import java.util.function.Consumer;
import net.minecraft.client.player.LocalPlayer;
import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** Players logged in; a player who logs out is saved by UUID and loaded back on the next login. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, CompoundTag> playerData = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();

    /** Single player's own client: connects a logging-in player before the login event, as its login packet comes first. */
    public Consumer<ServerPlayer> localClient;

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** Logs in a player with the offline-mode UUID for the name, at the overworld's spawn point. */
    public ServerPlayer login(String name) {
        UUID id = offlineId(name);
        ServerLevel level = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, name));
        CompoundTag saved = playerData.get(id);
        if (saved != null) player.m_20258_(saved);
        else player.m_6034_(0.5, level.spawnHeight(0, 0), 0.5);
        players.add(player);
        level.m_7967_(player);
        if (localClient != null) localClient.accept(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void logout(ServerPlayer player) {
        // No PlayerLoggedOutEvent is posted; with Forge the real list posts it when a player is
        // removed.
        playerData.put(player.m_20148_(), player.m_20240_(new CompoundTag()));
        players.remove(player);
        if (player.clientPlayer instanceof LocalPlayer local) local.disconnected();
        player.m_146870_();
    }

    /** Respawns a player (after death, or when leaving the End) as a new player at the spawn; Forge posts PlayerEvent.Clone. */
    public ServerPlayer m_11236_(ServerPlayer player, boolean keepEverything) {
        players.remove(player);
        if (player.clientPlayer instanceof LocalPlayer local) local.disconnected();
        player.m_146870_();
        ServerLevel level = server.m_129783_();
        ServerPlayer respawned = new ServerPlayer(server, level, player.m_36316_());
        // Always the overworld spawn; the real list uses the player's respawn position, such as a
        // bed, when one is set.
        respawned.m_6034_(0.5, level.spawnHeight(0, 0), 0.5);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, player, !keepEverything));
        players.add(respawned);
        level.m_7967_(respawned);
        // Forge's PlayerRespawnEvent is not posted here, unlike the real respawn.
        return respawned;
    }

    public void m_5749_(GameProfile profile) { ops.add(profile.getId()); }

    public boolean m_11303_(GameProfile profile) { return ops.contains(profile.getId()); }

    public List<ServerPlayer> m_11314_() { return players; }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer player : players) {
            if (overlay) player.m_5661_(message, true);
            else player.m_213846_(message);
        }
    }
}
