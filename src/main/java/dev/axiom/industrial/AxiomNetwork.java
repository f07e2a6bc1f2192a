/*
 * Opens the mod's "world_state" network channel and registers four message types that carry the
 * world difficulty mode and the entry handshake. ModeMessage, EntryMessage and EntryReadyMessage
 * are acted on only when received on the client, where they update Axiom.clientMode or call
 * WelcomeClient. EntryContinueMessage is acted on only on the server and calls
 * WorldDifficulty.entryReady for the sender. Every handler does its work on the main thread
 * through enqueueWork and marks the packet handled, whether or not it acted.
 */
package dev.axiom.industrial;

import dev.axiom.industrial.client.WelcomeClient;
import dev.axiom.industrial.core.Difficulty;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class AxiomNetwork {
    /**
     * The supplier offers "3" and both predicates accept only "3", so each side must carry the
     * same protocol string.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation(Axiom.ID, "world_state"), () -> "3", "3"::equals, "3"::equals);
    public record ModeMessage(int mode) {}
    public record EntryMessage() {}
    public record EntryContinueMessage() {}
    public record EntryReadyMessage(boolean awaitingDifficulty) {}
    public static void register() {
        // Discriminators 0 to 3 identify the messages on the wire and must be the same on both
        // sides. Out-of-range modes are dropped silently. DistExecutor keeps the WelcomeClient
        // reference from running on a dedicated server.
        CHANNEL.registerMessage(0, ModeMessage.class, (m, b) -> b.m_130130_(m.mode()), b -> new ModeMessage(b.m_130242_()), (m, s) -> { var c = s.get(); if (c.getDirection().getReceptionSide().isClient()) c.enqueueWork(() -> { if (Difficulty.validId(m.mode())) { Axiom.clientMode = m.mode(); DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> WelcomeClient::worldModeReceived); } }); c.setPacketHandled(true); });
        CHANNEL.registerMessage(1, EntryMessage.class, (m,b)->{}, b->new EntryMessage(), (m,s)->{var c=s.get(); if(c.getDirection().getReceptionSide().isClient()) c.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->WelcomeClient::entryReceived)); c.setPacketHandled(true);});
        // A null sender means the packet has no player to act on, so nothing is queued.
        CHANNEL.registerMessage(2, EntryContinueMessage.class, (m,b)->{}, b->new EntryContinueMessage(), (m,s)->{var c=s.get(); if(c.getDirection().getReceptionSide().isServer()&&c.getSender()!=null) c.enqueueWork(()->WorldDifficulty.entryReady(c.getSender())); c.setPacketHandled(true);});
        CHANNEL.registerMessage(3, EntryReadyMessage.class, (m,b)->b.writeBoolean(m.awaitingDifficulty()), b->new EntryReadyMessage(b.readBoolean()), (m,s)->{var c=s.get(); if(c.getDirection().getReceptionSide().isClient()) c.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->WelcomeClient.entryReady(m.awaitingDifficulty()))); c.setPacketHandled(true);});
    }
    private AxiomNetwork() {}
}
