/*
 * Sends StructureVisualState snapshots to nearby clients over a versioned SimpleChannel and passes
 * received packets to the client StructureVisualCache. publish runs from MachineWorkEffects.tick:
 * it updates AssemblyPresentation, takes a snapshot, stores it in LAST and sends it only when
 * shouldPublish allows. removed sends a final dismantled snapshot. Nothing is sent until register
 * has run. encode and decode must keep the same field order, and decode refuses snapshots that
 * disagree with the local profile and layout tables.
 */
package dev.axiom.industrial.effects;

import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.client.effects.StructureVisualCache;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Coalesced, distance-scoped projection of server-authored assembly presentation facts. */
public final class StructureVisualNetwork {
  public static final int HEARTBEAT_TICKS = 20; // One second repairs any missed client packet.
  /**
   * Client and server each accept only protocol version "2".
   */
  private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
      new ResourceLocation("axiom", "structure_visuals"),
      () -> "2", value -> "2".equals(value), value -> "2".equals(value));
  /**
   * Latest snapshot per machine, compared by shouldPublish; weak keys let entries go with their
   * machine objects.
   */
  private static final Map<MachineEntity, StructureVisualState> LAST = new WeakHashMap<>();
  /**
   * Guards against double registration and against sending before the message type exists.
   */
  private static boolean registered;

  public static void register() {
    if (registered) return;
    registered = true;
    // Message index 0, client-bound only. The handler queues the cache update with enqueueWork,
    // runs it only on the client dist, and marks the packet handled.
    CHANNEL.registerMessage(0, StructureVisualState.class, StructureVisualNetwork::encode,
        StructureVisualNetwork::decode, (message, supplier) -> {
          var context = supplier.get();
          context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
              () -> () -> StructureVisualCache.accept(message)));
          context.setPacketHandled(true);
        }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
  }

  public static void encode(StructureVisualState state, FriendlyByteBuf buf) {
    buf.m_130085_(state.dimension());
    buf.m_130064_(state.pos());
    // The 96 limit matches the one used by decode.
    buf.m_130072_(state.machineId(), 96);
    buf.m_130068_(state.facing());
    buf.m_130068_(state.profile());
    buf.writeBoolean(state.active());
    buf.writeFloat(state.intensity());
    buf.writeLong(state.serverTick());
    buf.writeBoolean(state.assembled());
    buf.writeDouble(state.motionTurns());
    buf.m_130130_(state.progress());
    buf.m_130130_(state.targetTicks());
  }

  public static StructureVisualState decode(FriendlyByteBuf buf) {
    ResourceLocation dimension = new ResourceLocation(buf.m_130136_(256));
    BlockPos pos = buf.m_130135_();
    String id = buf.m_130136_(96);
    Direction facing = buf.m_130066_(Direction.class);
    MachineWorkEffects.Profile profile = buf.m_130066_(MachineWorkEffects.Profile.class);
    boolean active = buf.readBoolean();
    float intensity = buf.readFloat();
    long tick = buf.readLong();
    boolean assembled = buf.readBoolean();
    double turns = buf.readDouble();
    int progress = buf.m_130242_();
    int target = buf.m_130242_();
    // Reject snapshots with a vertical facing, a malformed id, a mismatched profile or an
    // assembled plant that has no layout.
    if (facing.m_122434_().m_122478_() || !id.matches("[a-z0-9_]+")
        || profile != MachineWorkEffects.profile(id)
        || assembled && PlantLayouts.get(id) == null) {
      throw new IllegalArgumentException("Invalid structure visual snapshot");
    }
    return new StructureVisualState(dimension, pos, id, facing, profile, active,
        intensity, tick, assembled, turns, progress, target);
  }

  public static void publish(ServerLevel level, MachineEntity machine) {
    AssemblyPresentation.observePaidTick(machine);
    StructureVisualState now = StructureVisualState.snapshot(machine);
    // put returns the previous snapshot, so old is null on a machine's first publish.
    StructureVisualState old = LAST.put(machine, now);
    // Send on state changes and on the periodic heartbeat.
    if (shouldPublish(old, now)) {
      send(level, now);
    }
  }

  public static boolean shouldPublish(StructureVisualState old, StructureVisualState now) {
    // A change in active, assembled, facing or id sends at once. Otherwise only active or
    // assembled snapshots are sent, either the first one (old is null) or when (serverTick +
    // m_121878_()) mod 20 is 0. Example: serverTick 40 and m_121878_() 5 give 45 mod 20 = 5, so
    // nothing is sent. An idle, unassembled machine that does not change is never sent, even the
    // first time.
    boolean changed = old != null && (old.active() != now.active()
        || old.assembled() != now.assembled() || old.facing() != now.facing()
        || !old.machineId().equals(now.machineId()));
    return changed || (now.active() || now.assembled())
        && (old == null || Math.floorMod(now.serverTick() + now.pos().m_121878_(), HEARTBEAT_TICKS) == 0L);
  }

  public static void removed(ServerLevel level, MachineEntity machine) {
    // Dropping the entry first means a later publish for the same object is treated as a first
    // snapshot.
    LAST.remove(machine);
    StructureVisualState gone = StructureVisualState.snapshot(machine).dismantled();
    AssemblyPresentation.removed(machine);
    // Always send the dismantled state so nearby clients drop the structure.
    send(level, gone);
  }

  private static void send(ServerLevel level, StructureVisualState state) {
    if (!registered) return;
    for (ServerPlayer player : level.m_6907_()) {
      // 16384 is 128 squared, measured from the structure's whole bounds rather than from the
      // controller block.
      if (state.distanceToSqr(player.m_20182_()) <= 16384.0) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), state);
      }
    }
  }

  private StructureVisualNetwork() {}
}
