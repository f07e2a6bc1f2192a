// Stand-in for Forge SimpleChannel: members this mod calls, plain behaviour.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Loopback channel: each message is encoded into a FriendlyByteBuf (index byte + payload), decoded
 * and handled on the other side in this JVM with a NetworkEvent.Context.
 */
public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byClass = new HashMap<>();
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();

    private record Message<M>(int index, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {}

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        registerMessage(index, messageType, encoder, decoder, handler, Optional.empty());
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        if (byIndex.containsKey(index)) throw new IllegalArgumentException("Duplicate message index " + index + " on " + name);
        Message<M> message = new Message<>(index, encoder, decoder, handler, direction);
        byClass.put(messageType, message);
        byIndex.put(index, message);
    }

    /** Sends from the local client player to the server, which handles it with that player as sender. */
    public <M> void sendToServer(M message) {
        if (ModLoader.physicalDist() != Dist.CLIENT) return;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null || client.f_91074_.f_108617_ == null) return;
        ServerPlayer sender = client.f_91074_.f_108617_.serverPlayer(client.f_91074_.m_20148_());
        if (sender == null) return;
        deliver(message, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    /** Sends from the server to the clients of the target players; a player with no connected client gets nothing. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer player : target.players())
            if (player.clientPlayer != null) deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Message<M> registered = (Message<M>) byClass.get(message.getClass());
        if (registered == null) throw new IllegalArgumentException("Unregistered message " + message.getClass() + " on " + name);
        if (registered.direction.isPresent() && registered.direction.get() != direction)
            throw new IllegalStateException("Message " + message.getClass().getSimpleName() + " may only go " + registered.direction.get());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(registered.index);
        registered.encoder.accept(message, buf);
        Message<M> received = (Message<M>) byIndex.get((int) buf.readByte());
        M decoded = received.decoder.apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        // Runs the handler at once on the sending thread, while Forge calls it later on the
        // receiving side's network thread after the bytes cross the connection.
        received.handler.accept(decoded, () -> context);
    }
}
