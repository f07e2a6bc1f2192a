/*
 * Keeps a heat duct's six side flags in step with what it can pass heat to. connects judges one
 * side: a neighbour that ConduitConnections.loaded rejects never joins; another duct or the
 * reactor heat exchanger always joins; otherwise the neighbour's block entity must be a
 * MachineEntity that is not removed and is engineering-enabled or a reactor. connections rewrites
 * all six flags from connects, and placement, neighbour changes and scheduled ticks all lead to
 * it. Shape updates rewrite only the side that changed. Chunk loads and placement schedule a tick
 * one later, because a machine's block entity may not exist yet when the duct first looks.
 */
package dev.axiom.industrial;

import dev.axiom.industrial.logistics.ConduitConnections;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Heat pipe. Its six side flags follow the neighbours it can carry heat to: other ducts, reactor
 * heat exchangers and the machines engineering.ThermalNetwork treats as endpoints.
 */
@Mod.EventBusSubscriber(modid = Axiom.ID)
public final class ThermalDuctBlock extends Block {
    /** The conduit side table, so ConduitConnections.mask, rotate and mirror read these flags. */
    public static final Map<Direction, BooleanProperty> CONNECTIONS = ConduitConnections.PROPERTIES;

    /**
     * Every flag starts false, so the default state is a lone duct; placement and refresh then
     * fill in the real sides.
     */
    public ThermalDuctBlock(BlockBehaviour.Properties properties) {
        super(properties.m_60955_());
        BlockState state = m_49966_();
        for (BooleanProperty property : CONNECTIONS.values()) state = state.m_61124_(property, false);
        m_49959_(state);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Registers the same property objects that CONNECTIONS maps, so rotate, mirror and mask
        // find the flags this block owns.
        CONNECTIONS.values().forEach(builder::m_61104_);
    }

    /**
     * A removed machine entity does not join, and neither does a machine with engineering off
     * unless it is a reactor; plain blocks such as stone fall through to false.
     */
    private static boolean connects(BlockGetter level, BlockPos position, Direction direction) {
        BlockPos next = position.m_121945_(direction);
        if (!ConduitConnections.loaded(level, next)) return false;
        BlockState state = level.m_8055_(next);
        if (state.m_60734_() instanceof ThermalDuctBlock || state.m_60713_(Axiom.BLOCK_MAP.get("reactor_heat_exchanger").get())) return true;
        return level.m_7702_(next) instanceof MachineEntity machine && !machine.m_58901_()
                && (machine.engineering.enabled() || machine.isReactor());
    }

    /**
     * Each side is overwritten, so stale flags are cleared too; a duct with only another duct to
     * the east ends with EAST true and the other five false.
     */
    private static BlockState connections(BlockState state, BlockGetter level, BlockPos position) {
        for (Direction direction : Direction.values()) state = state.m_61124_(CONNECTIONS.get(direction), connects(level, position, direction));
        return state;
    }

    /**
     * Does nothing on the client, or when the block here is no longer this duct, as when it was
     * replaced before a scheduled tick fired. A state with equal flags is the same shared
     * instance, so the write with flag 2 (send to clients) happens only when a side really
     * changed.
     */
    private void refresh(Level level, BlockPos position) {
        BlockState current = level.m_8055_(position);
        if (level.f_46443_ || !current.m_60713_(this)) return;
        BlockState updated = connections(current, level, position);
        if (current != updated) level.m_7731_(position, updated, 2);
    }

    /** Ducts saved before their connections were worked out reconnect one tick after their chunk loads. */
    public static void refreshLoadedChunk(ServerLevel level, LevelChunk chunk) {
        // Walks every column of the chunk over the level's whole build height and gives each duct
        // found a tick one later; the tick handler then calls refresh.
        var origin = chunk.m_7697_();
        for (int x = origin.m_45604_(); x <= origin.m_45608_(); x++) for (int z = origin.m_45605_(); z <= origin.m_45609_(); z++)
            for (int y = level.m_141937_(); y < level.m_151558_(); y++) {
                BlockPos pos = new BlockPos(x, y, z);
                if (chunk.m_8055_(pos).m_60734_() instanceof ThermalDuctBlock duct) level.m_186460_(pos, duct, 1);
            }
    }

    @SubscribeEvent
    public static void chunkLoaded(ChunkEvent.Load event) {
        // Client levels and chunks that are not full LevelChunks are skipped, so only server
        // chunks holding real blocks are scanned.
        if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk chunk) refreshLoadedChunk(level, chunk);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Flags are worked out from the world around the target position before the duct is there.
        return connections(m_49966_(), context.m_43725_(), context.m_8083_());
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour,
            LevelAccessor level, BlockPos position, BlockPos neighbourPosition) {
        // Only the side facing the changed neighbour is recomputed here.
        return state.m_61124_(CONNECTIONS.get(direction), connects(level, position, direction));
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos position, BlockState oldState, boolean moving) {
        // Skipped when the old state was already this duct, so the duct's own flag changes do not
        // schedule more ticks.
        if (!level.f_46443_ && !oldState.m_60713_(this)) {
            refresh(level, position);
            // Machines may gain their block entity only after this block is placed.
            level.m_186460_(position, this, 1);
        }
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos position, Block changedBlock, BlockPos changedPosition, boolean moving) {
        // Any neighbour change recomputes all six sides, which catches a machine whose block
        // entity appears later.
        refresh(level, position);
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
        // Runs the tick scheduled by placement or by refreshLoadedChunk.
        refresh(level, position);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Rotating moves the side flags with the block through the shared conduit table.
        return ConduitConnections.rotate(state, rotation);
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring swaps the side flags through the shared conduit table.
        return ConduitConnections.mirror(state, mirror);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        // The outline follows the flag mask, so arms appear only on joined sides.
        return BlockModelShapes.connected("thermal_duct", ConduitConnections.mask(state), Direction.NORTH);
    }
}
