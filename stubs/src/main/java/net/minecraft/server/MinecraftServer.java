// Stand-in for Minecraft net.minecraft.server.MinecraftServer: members this mod calls, plain behaviour.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/** An in-memory server: its levels, players, commands and loot data; the host calls tickServer(). */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final LootDataManager lootData = new LootDataManager();
    private final RecipeManager recipes = new RecipeManager();
    private final RegistryAccess registryAccess = RegistryAccess.builtIn();
    private final PrimaryLevelData worldData = new PrimaryLevelData();
    private final ResourceManager resources = new ResourceManager();

    public MinecraftServer() {
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_));
    }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }

    public Iterable<ServerLevel> m_129785_() { return levels.values(); }

    /** The level of a dimension; the Nether and the End are made when first asked for. */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        if (dimension.equals(Level.f_46429_) || dimension.equals(Level.f_46430_))
            return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
        return levels.get(dimension);
    }

    public PlayerList m_6846_() { return playerList; }

    public Commands m_129892_() { return commands; }

    public LootDataManager m_278653_() { return lootData; }

    public RecipeManager m_129894_() { return recipes; }

    public ResourceManager m_177941_() { return resources; }

    public RegistryAccess m_206579_() { return registryAccess; }

    public WorldData m_129910_() { return worldData; }

    /**
     * The force flag is ignored in this stub; Minecraft leaves a locked difficulty alone unless
     * forced and keeps hardcore worlds on hard.
     */
    public void m_129827_(Difficulty difficulty, boolean force) { worldData.m_6166_(difficulty); }

    public boolean m_129799_() { return true; }

    /** Operators have permission level 4, everyone else 0. */
    public int m_129944_(GameProfile profile) { return playerList.m_11303_(profile) ? 4 : 0; }

    /** One server tick: every level ticks between the START and END tick events. */
    public void tickServer() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : levels.values()) level.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Saves every level's data, then Forge posts ServerStoppedEvent and forgets the server. */
    public void m_7041_() {
        for (ServerPlayer player : playerList.m_11314_())
            if (player.clientPlayer instanceof LocalPlayer local) local.disconnected();
        for (ServerLevel level : levels.values()) level.m_8895_().m_78151_();
        ServerLifecycleHooks.handleServerStopped(this);
    }
}
