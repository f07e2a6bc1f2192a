/*
 * Defines the client-to-server purchase message and the channel that carries it. The client
 * encodes a Purchase as three ints. On the server the handler checks that message against the
 * sender's open trade menu before passing offer and count to that menu's terminal. register() must
 * run once, before any message is sent.
 */
package dev.axiom.industrial.commerce;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class CommerceNetwork {
    /**
     * Both sides report protocol "1" and accept only "1", so a peer with a different channel
     * version is refused.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("axiom", "commerce"), () -> "1", version -> "1".equals(version), version -> "1".equals(version));

    public record Purchase(int container, int offer, int count) {
        public void encode(FriendlyByteBuf buffer) {
            // Writes container, offer and count in that order. decode reads them back in the same
            // order, so the two must change together.
            buffer.m_130130_(container); buffer.m_130130_(offer); buffer.m_130130_(count);
        }
        public static Purchase decode(FriendlyByteBuf buffer) {
            return new Purchase(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
        }
    }

    public static void register() {
        CHANNEL.registerMessage(0, Purchase.class, Purchase::encode, Purchase::decode, (message, supplier) -> {
            NetworkEvent.Context context = supplier.get();
            // Messages arriving in the other direction are ignored. The accepted ones are queued
            // to run on the main server thread, not on the network thread.
            if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                // A purchase goes through only if the open menu is a TradeMenu with the same
                // container id as the message, that menu is still valid for this player, and it is
                // not a meter menu. Stale or mismatched packets do nothing.
                if (player != null && player.f_36096_ instanceof TradeMenu menu
                    && menu.f_38840_ == message.container() && menu.m_6875_(player) && !menu.meter) {
                    menu.terminal.buy(message.offer(), message.count());
                }
            });
            // Marked handled outside the queued task, so rejected packets are consumed as well.
            context.setPacketHandled(true);
        });
    }

    private CommerceNetwork() {}
}
