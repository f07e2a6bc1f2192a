// Stand-in for Minecraft ClientLevel: members this mod calls, plain behaviour.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

/**
 * The client's level. Connected to single player's integrated server it mirrors that server's level: block
 * states, loaded chunks and game time are read from it, and block entities are client copies built from
 * their update tags and refreshed by their update packets.
 */
public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final Level mirrored;

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension) {
        this(connection, dimension, null);
    }

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, Level mirrored) {
        super(dimension, true);
        this.connection = connection;
        this.mirrored = mirrored;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return mirrored != null ? mirrored.m_8055_(pos) : super.m_8055_(pos);
    }

    @Override
    public boolean m_46805_(BlockPos pos) {
        return mirrored != null ? mirrored.m_46805_(pos) : super.m_46805_(pos);
    }

    @Override
    public ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean load) {
        // Minecraft's client level holds only chunks sent by packets; this one reads the server's
        // chunk, and asks for it without loading.
        ChunkAccess chunk = mirrored != null ? mirrored.m_6522_(x, z, status, false) : null;
        return chunk != null ? chunk : super.m_6522_(x, z, status, load);
    }

    @Override
    public long m_46467_() {
        return mirrored != null ? mirrored.m_46467_() : super.m_46467_();
    }

    /** The client copy of the server's block entity here, made from its update tag when first seen. */
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        if (mirrored == null) return super.m_7702_(pos);
        BlockEntity original = mirrored.m_7702_(pos);
        BlockEntity copy = super.m_7702_(pos);
        if (original == null) {
            if (copy != null) m_46747_(pos.m_7949_());
            return null;
        }
        if (copy == null || copy.m_58903_() != original.m_58903_()) {
            BlockState state = original.m_58900_();
            if (!(state.m_60734_() instanceof EntityBlock block)) return null;
            copy = block.m_142194_(pos.m_7949_(), state);
            if (copy == null) return null;
            m_151523_(copy);
            CompoundTag tag = original.m_5995_();
            if (!tag.m_128456_()) copy.m_142466_(tag);
        } else if (copy.m_58900_() != original.m_58900_()) {
            copy.m_155250_(original.m_58900_());
        }
        return copy;
    }

    /**
     * Host (the loopback's entity packets, once a client tick): client copies of the server's entities (players
     * aside) with the same id and uuid, their synced data, their moves as interpolation targets (three steps),
     * who rides what (the local player included) and their removal; then the copies tick as the client ticks them.
     */
    public void mirrorEntities(Entity localPlayer) {
        if (mirrored == null) return;
        for (Entity original : mirrored.allEntities()) {
            if (original instanceof Player) continue;
            Entity copy = m_6815_(original.m_19879_());
            double[] at = {original.m_20185_(), original.m_20186_(), original.m_20189_(), original.m_146908_(), original.m_146909_()};
            if (copy == null || copy.m_6095_() != original.m_6095_()) {
                copy = original.m_6095_().m_20615_(this);
                if (copy == null) continue;
                copy.m_20234_(original.m_19879_());
                copy.m_20084_(original.m_20148_());
                copy.m_20088_().mirror(original.m_20088_());
                copy.m_7678_(at[0], at[1], at[2], (float) at[3], (float) at[4]);
                if (!m_7967_(copy)) continue;
            } else {
                copy.m_20088_().mirror(original.m_20088_());
                if (!java.util.Arrays.equals(at, sentMoves.get(copy.m_19879_())))
                    copy.m_6453_(at[0], at[1], at[2], (float) at[3], (float) at[4], 3, false);
            }
            sentMoves.put(copy.m_19879_(), at);
        }
        for (Entity copy : allEntities()) {
            if (copy instanceof Player || mirrored.m_6815_(copy.m_19879_()) != null) continue;
            copy.m_146870_();
            forget(copy);
            sentMoves.remove(copy.m_19879_());
        }
        for (Entity copy : allEntities()) {
            Entity original = copy == localPlayer ? mirrored.m_8791_(copy.m_20148_()) : copy instanceof Player ? null : mirrored.m_6815_(copy.m_19879_());
            if (original == null) continue;
            Entity vehicle = original.m_20202_() == null ? null : m_6815_(original.m_20202_().m_19879_());
            if (copy.m_20202_() == vehicle) continue;
            if (vehicle == null) copy.m_8127_();
            else copy.m_7998_(vehicle, true);
        }
        for (Entity copy : allEntities()) {
            if (copy instanceof Player || copy.m_20202_() != null) continue;
            copy.f_19797_++;
            copy.m_8119_();
        }
    }

    private final java.util.Map<Integer, double[]> sentMoves = new java.util.HashMap<>();

    /** Particles added here go to the client's particle engine. */
    @Override
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        // Unlike Minecraft, which passes particles through the level renderer and its distance and
        // particle-setting checks, this feeds the engine directly.
        Minecraft.m_91087_().f_91061_.m_107370_(particle, x, y, z, dx, dy, dz);
    }

    /** The server sent a block update: the block entity's update packet reaches its client copy. */
    public void blockUpdated(BlockPos pos) {
        BlockEntity original = mirrored == null ? null : mirrored.m_7702_(pos);
        BlockEntity copy = m_7702_(pos);
        if (original == null || copy == null) return;
        if (original.m_58483_() instanceof ClientboundBlockEntityDataPacket packet && packet.m_131708_() != null)
            copy.m_142466_(packet.m_131708_());
    }

    @Override
    public RegistryAccess m_9598_() {
        return connection.m_105152_();
    }

    @Override
    public RecipeManager m_7465_() {
        return connection.m_105141_();
    }

    /** The client copies of the server's block entities. */
    @Override
    public java.util.List<BlockEntity> allBlockEntities() {
        if (mirrored == null) return super.allBlockEntities();
        java.util.List<BlockEntity> list = new java.util.ArrayList<>();
        for (BlockEntity original : mirrored.allBlockEntities()) {
            BlockEntity copy = m_7702_(original.m_58899_());
            if (copy != null) list.add(copy);
        }
        return list;
    }

    public Iterable<Entity> m_104735_() {
        return allEntities();
    }
}
