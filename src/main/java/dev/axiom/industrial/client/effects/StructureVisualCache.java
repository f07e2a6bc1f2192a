/*
 * Keeps the client's structure visual states for the level now loaded and answers render-time
 * queries about them. States enter through accept into one shared ledger, stamped with a tick
 * clock. Every query first calls context, which empties the ledger and restarts the clock when the
 * client level object changes, and then prunes entries that fail valid before reading. The clock
 * advances once per end-phase client tick unless m_91104_ returns true.
 */
package dev.axiom.industrial.client.effects;

import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.effects.AssemblyStateLedger;
import dev.axiom.industrial.effects.StructureVisualState;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "axiom", value = Dist.CLIENT)
public final class StructureVisualCache {
    /**
     * The ledger receives clock as its time on both accept and prune, so this limit is counted in
     * clock ticks.
     */
    public static final int TTL_TICKS = 60;
    public static final int MAX_ENTRIES = 1024;

    private static final AssemblyStateLedger STATES = new AssemblyStateLedger(MAX_ENTRIES, TTL_TICKS);
    private static ClientLevel owner;
    private static long clock;

    private StructureVisualCache() {}

    // Drops all cached states whenever the client level changes.
    private static void context() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (owner != current) {
            STATES.clear();
            owner = current;
            clock = 0L;
        }
    }

    public static void accept(StructureVisualState state) {
        context();
        // States for another dimension are dropped, as is everything while no level is loaded.
        if (owner == null || !owner.m_46472_().m_135782_().equals(state.dimension())) return;
        STATES.accept(state, clock);
    }

    /**
     * Used as the prune predicate: an entry stays only while its chunk is loaded and the block
     * there is still a machine with the same id and facing.
     */
    private static boolean valid(StructureVisualState state) {
        if (owner == null || !loaded(state.pos())) return false;
        BlockState block = owner.m_8055_(state.pos());
        if (!(block.m_60734_() instanceof MachineBlock machine)
                || !machine.machineId.equals(state.machineId())
                || block.m_61143_(MachineBlock.FACING) != state.facing()) return false;
        if (state.assembled()) {
            // Every chunk covered by the assembled bounds has to be loaded.
            AABB box = state.bounds();
            // Chunk range per axis runs from floor(min)>>4 to (ceil(max)-1)>>4, so an exact
            // boundary does not reach into the next chunk: x bounds -3.0..17.0 give chunks -1 to
            // 1.
            for (int x = (int) Math.floor(box.f_82288_) >> 4; x <= (int) Math.ceil(box.f_82291_) - 1 >> 4; x++)
                for (int z = (int) Math.floor(box.f_82290_) >> 4; z <= (int) Math.ceil(box.f_82293_) - 1 >> 4; z++)
                    if (!loaded(new BlockPos(x << 4, state.pos().m_123342_(), z << 4))) return false;
        }
        return true;
    }

    private static List<StructureVisualState> visible() {
        context();
        STATES.prune(clock, StructureVisualCache::valid);
        return STATES.visible();
    }

    public static List<StructureVisualState> entries() { return visible().stream().filter(StructureVisualState::active).toList(); }
    public static List<StructureVisualState> assemblies() { return visible().stream().filter(StructureVisualState::assembled).toList(); }
    public static StructureVisualState assembly(BlockPos pos) {
        return assemblies().stream().filter(s -> s.pos().equals(pos)).findFirst().orElse(null);
    }
    /**
     * visible() runs first so the revision reflects this call's pruning.
     */
    public static long revision() { visible(); return STATES.revision(); }

    public static boolean loaded(BlockPos pos) {
        context();
        // The shift rounds negative coordinates down, so x -1 lies in chunk -1; a non-null chunk
        // counts as loaded.
        return owner != null && owner.m_7726_()
                .m_7587_(pos.m_123341_() >> 4, pos.m_123343_() >> 4, ChunkStatus.f_62326_, false) != null;
    }
    public static StructureVisualState state(BlockPos pos) {
        return entries().stream().filter(s -> s.pos().equals(pos)).findFirst().orElse(null);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        context();
        if (!Minecraft.m_91087_().m_91104_()) clock++;
        visible();
    }
}
