/*
 * Registers a channel with two client-to-server messages for the construction tool: picking a
 * plant, rotation and replace mode, and undoing the last build. Both handlers queue their work for
 * the server thread and mark the packet handled at once. Selection messages go through
 * applySelection, which checks them before anything is written to the held item. Undo messages go
 * to ConstructionService.undo.
 */
package dev.axiom.industrial.construction;

import dev.axiom.industrial.PlantLayouts;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ConstructionNetwork {
    /**
     * Client and server must both report version "1", or the channel is rejected.
     */
    public static final SimpleChannel CHANNEL =
            NetworkRegistry.newSimpleChannel(new ResourceLocation("axiom", "construction"),
                    () -> "1", version -> "1".equals(version), version -> "1".equals(version));

    public record Selection(String id, int rotation, boolean replace, InteractionHand hand) {}
    public record Undo(InteractionHand hand) {}

    public static void register() {
        CHANNEL.registerMessage(0, Selection.class, (message, buf) -> {
            // The rotation goes over the wire as one signed byte, so applySelection must still
            // check the range 0 to 3.
            buf.m_130072_(message.id(), 128); buf.writeByte(message.rotation());
            buf.writeBoolean(message.replace()); buf.m_130068_(message.hand());
        }, buf -> new Selection(buf.m_130136_(128), buf.readByte(), buf.readBoolean(),
                buf.m_130066_(InteractionHand.class)), (message, ctx) -> {
            var context = ctx.get(); context.enqueueWork(() ->
                    applySelection(context.getSender(), message)); context.setPacketHandled(true);
        }, Optional.of(NetworkDirection.PLAY_TO_SERVER));

        CHANNEL.registerMessage(1, Undo.class, (message, buf) -> buf.m_130068_(message.hand()),
                buf -> new Undo(buf.m_130066_(InteractionHand.class)), (message, ctx) -> {
            var context = ctx.get();
            context.enqueueWork(() -> {
                if (context.getSender() != null) ConstructionService.undo(
                        context.getSender(), message.hand());
            });
            context.setPacketHandled(true);
        }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    public static void select(InteractionHand hand, String id, int rotation, boolean replace) {
        CHANNEL.sendToServer(new Selection(id, rotation, replace, hand));
    }

    public static void undo(InteractionHand hand) { CHANNEL.sendToServer(new Undo(hand)); }

    /**
     * Refuses null input, ids over 128 characters, rotations outside 0 to 3 and players
     * ConstructionService does not authorise for that hand. The authorisation check runs last, so
     * it only sees messages that passed the cheaper checks.
     */
    public static boolean applySelection(ServerPlayer player, Selection message) {
        if (player == null || message == null || message.id() == null
                || message.id().length() > 128 || message.rotation() < 0 || message.rotation() > 3
                || !ConstructionService.authorized(player, message.hand())) return false;
        // An optional "axiom:" namespace is stripped, so "axiom:foo" and "foo" select the same
        // layout key.
        String id = message.id().startsWith("axiom:") ? message.id().substring(6) : message.id();
        if (!PlantLayouts.ALL.containsKey(id)) return false;
        CreativeStructureGunItem.select(player.m_21120_(message.hand()), id, message.rotation(),
                message.replace());
        // Both the inventory menu and any other open menu are refreshed, so the client sees the
        // new item tag whichever screen is open.
        player.f_36095_.m_38946_();
        if (player.f_36096_ != player.f_36095_) player.f_36096_.m_38946_();
        return true;
    }

    private ConstructionNetwork() {}
}
