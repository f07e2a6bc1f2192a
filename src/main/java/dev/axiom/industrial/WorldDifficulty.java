package dev.axiom.industrial;

import dev.axiom.industrial.core.Difficulty;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

/**
 * The world's difficulty, chosen once and then locked. A new world is unlocked with mode -1; the
 * lock is saved on the overworld under "Mode".
 */
public final class WorldDifficulty extends SavedData {
    /**
     * -1 means unlocked. Any value of 0 or more locks the world, see locked().
     */
    private int mode = -1;

    public static WorldDifficulty get(MinecraftServer server) {
        // The data is always stored on the overworld, so every dimension shares one lock.
        return server.m_129783_().m_8895_().m_164861_(WorldDifficulty::load, WorldDifficulty::new, "axiom_world_difficulty");
    }

    /**
     * Only an int Mode naming one of the four difficulties locks the world; anything else loads
     * unlocked so the choice can still be made.
     */
    public static WorldDifficulty load(CompoundTag tag) {
        var w = new WorldDifficulty();
        if (tag.m_128425_("Mode", Tag.f_178196_) && Difficulty.validId(tag.m_128451_("Mode"))) w.mode = tag.m_128451_("Mode");
        return w;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // An unlocked world writes no Mode, so it loads unlocked again.
        if (locked()) tag.m_128405_("Mode", mode);
        return tag;
    }

    public boolean choose(int id) {
        // The lock is permanent. Once a mode is set, every later choice is refused.
        if (locked() || !Difficulty.validId(id)) return false;
        mode = id;
        m_77762_();
        return true;
    }

    public int mode() { return mode; }
    public boolean locked() { return mode >= 0; }
    public Difficulty difficulty() { return Difficulty.byId(mode); }

    /** Operators choose, and only while the world is still unlocked. */
    public static boolean canChoose(ServerPlayer player) {
        // Permission level 2 is the operator level.
        return !get(player.m_20194_()).locked() && player.m_20310_(2);
    }

    public static void sync(ServerPlayer player, int mode) {
        AxiomNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new AxiomNetwork.ModeMessage(mode));
    }

    /** On login the client learns that entry has begun and, on a locked world, its mode. */
    public static void arrived(ServerPlayer player) {
        AxiomNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new AxiomNetwork.EntryMessage());
        var w = get(player.m_20194_());
        // An unlocked world sends no mode, since there is none yet.
        if (w.locked()) sync(player, w.mode());
    }

    /** After the welcome screen: opens the choice when this player may make it. */
    public static void entryReady(ServerPlayer player) {
        boolean awaiting = canChoose(player);
        AxiomNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new AxiomNetwork.EntryReadyMessage(awaiting));
        // A player who cannot choose still receives the mode once the world is locked.
        if (awaiting) NetworkHooks.openScreen(player, new SimpleMenuProvider((id, inv, p) -> new DifficultyMenu(id, inv), Component.m_237115_("ui.axiom.difficulty.title")));
        else if (get(player.m_20194_()).locked()) sync(player, get(player.m_20194_()).mode());
    }

    /**
     * /axiom setup: the welcome starts again for this player, and the choice opens again while this
     * player may make it.
     */
    public static void joined(ServerPlayer player) {
        arrived(player);
        // arrived alone restarts the welcome. The choice opens again right away only if this
        // player could make it.
        if (canChoose(player)) entryReady(player);
    }
}
