/*
 * Carries driver input from client to server over one channel whose version string must equal "1"
 * on both sides. Each Input is written field by field and read back in the same order. The vehicle
 * id is written with a variable-length int and the other ints as single bytes, so values outside
 * -128 to 127 wrap. The handler runs on the server work queue and drops input unless the sender is
 * riding the vehicle with the named id.
 */
package dev.axiom.industrial.vehicle;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/** Compact control packet; the server accepts input only for the vehicle the sender is riding. */
public final class VehicleNetwork {
    private VehicleNetwork() {}

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("axiom", "vehicle_control"), () -> "1", "1"::equals, "1"::equals);

    public record Input(int vehicle, int forward, int turn, int vertical, boolean brake, int action) {}

    public static void register() {
        CHANNEL.registerMessage(0, Input.class, (m, b) -> {
            b.m_130130_(m.vehicle()); b.writeByte(m.forward()); b.writeByte(m.turn()); b.writeByte(m.vertical());
            b.writeBoolean(m.brake()); b.writeByte(m.action());
        }, b -> new Input(b.m_130242_(), b.readByte(), b.readByte(), b.readByte(), b.readBoolean(), b.readByte()), (m, s) -> {
            NetworkEvent.Context context = s.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null) return;
                Entity mounted = player.m_20202_();
                // The id check stops a rider from steering or firing some other vehicle by naming
                // its id. Action 1 fires, 2 opens cargo, and any other value only applies
                // movement.
                if (mounted instanceof VehicleEntity vehicle && vehicle.m_19879_() == m.vehicle()) {
                    vehicle.acceptInput(player, m.forward(), m.turn(), m.vertical(), m.brake());
                    if (m.action() == 1) vehicle.fire(player);
                    else if (m.action() == 2) vehicle.openCargo(player);
                }
            });
            context.setPacketHandled(true);
        }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }
}
