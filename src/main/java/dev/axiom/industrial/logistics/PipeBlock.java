/*
 * Conduit block that adds six per-side connection flags to the logistics block and keeps them in
 * step with neighbours. Placement computes all six from ConduitConnections, and a neighbour shape
 * update recomputes just the side that changed. Neighbour changes, first placement, a scheduled
 * tick one step later, and a periodic check in the ticker all run refresh, which rewrites the
 * state only when a flag differs. The flags feed the bit mask used to pick the collision shape,
 * and rotation and mirroring move them along with FACING.
 */
package dev.axiom.industrial.logistics;

import dev.axiom.industrial.BlockModelShapes;

import java.util.Map;
import java.util.Set;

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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Shared placement and silhouette logic for item and fluid conduits. */
public final class PipeBlock extends LogisticsBlock {
    public static final Map<Direction, BooleanProperty> CONNECTIONS = ConduitConnections.PROPERTIES;
    /**
     * The four conduit ids; ConduitConnections uses isConduit to treat these blocks as plain
     * pipes.
     */
    private static final Set<String> IDS = Set.of(
            "item_pipe", "fluid_pipe", "pressure_pipe", "pressure_valve");

    public PipeBlock(BlockBehaviour.Properties properties, String id) {
        super(properties.m_280606_(), id);
        BlockState state = m_49966_();
        // Every connection flag starts false, so an unplaced pipe shows no arms.
        for (BooleanProperty property : CONNECTIONS.values()) {
            state = state.m_61124_(property, false);
        }
        m_49959_(state);
    }

    public static boolean isConduit(String id) {
        return IDS.contains(id);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // super registers FACING first; the constructor's default state needs both FACING and the
        // six flags to exist.
        super.m_7926_(builder);
        CONNECTIONS.values().forEach(builder::m_61104_);
    }

    private boolean fluid() {
        // Every id other than item_pipe, valves included, searches for fluid connections.
        return !logisticsId.equals("item_pipe");
    }

    private BlockState connections(BlockState state, BlockGetter level, BlockPos position) {
        for (Direction direction : Direction.values()) {
            state = state.m_61124_(CONNECTIONS.get(direction),
                    ConduitConnections.connects(level, position, direction, fluid()));
        }
        return state;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockState state = super.m_5573_(context);
        return connections(state, context.m_43725_(), context.m_8083_());
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour,
            LevelAccessor level, BlockPos position, BlockPos neighbourPosition) {
        // Only the side of the changed neighbour is recomputed; the other five flags are kept as
        // they are.
        return state.m_61124_(CONNECTIONS.get(direction),
                ConduitConnections.connects(level, position, direction, fluid()));
    }

    private void refresh(Level level, BlockPos position) {
        // refresh does nothing when f_46443_ is set or the position no longer holds this block,
        // such as after removal.
        if (level.f_46443_ || !level.m_8055_(position).m_60713_(this)) {
            return;
        }
        BlockState current = level.m_8055_(position);
        BlockState updated = connections(current, level, position);
        // States are compared by reference; m_61124_ returns the same instance when no value
        // changes, so an unchanged pipe skips the write.
        if (current != updated) {
            level.m_7731_(position, updated, 2);
        }
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos position, BlockState oldState, boolean moving) {
        super.m_6807_(state, level, position, oldState, moving);
        // Only a fresh placement, not a state change of this same block, triggers the refresh and
        // the follow-up tick.
        if (!level.f_46443_ && !oldState.m_60713_(this)) {
            refresh(level, position);
            level.m_186460_(position, this, 1);
        }
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos position,
            Block changedBlock, BlockPos changedPosition, boolean moving) {
        refresh(level, position);
        if (!level.f_46443_) {
            // The tick one step later rechecks after neighbouring block entities or capabilities
            // settle.
            level.m_186460_(position, this, 1);
        }
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
        refresh(level, position);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level,
            BlockState state, BlockEntityType<T> type) {
        BlockEntityTicker<T> original = super.m_142354_(level, state, type);
        // When the parent returns no ticker, for another type or with the flag set, the pipe adds
        // none.
        if (original == null) {
            return null;
        }
        return (world, position, current, entity) -> {
            original.m_155252_(world, position, current, entity);
            // Offsetting game time by the position's long spreads pipes over a 20-step cycle: time
            // 37 plus 3 is 40, so that pipe refreshes; floorMod keeps negative sums in 0 to 19.
            if (Math.floorMod(world.m_46467_() + position.m_121878_(), 20L) == 0L) {
                refresh(world, position);
            }
        };
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        BlockState rotated = ConduitConnections.rotate(state, rotation);
        // FACING is read from the original state, since the connection flags were already moved in
        // rotated.
        return rotated.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        BlockState mirrored = ConduitConnections.mirror(state, mirror);
        return mirrored.m_61124_(FACING, mirror.m_54848_(state.m_61143_(FACING)));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level,
            BlockPos position, CollisionContext context) {
        // The shape depends on the id, the six-bit connection mask and FACING together.
        return BlockModelShapes.connected(logisticsId,
                ConduitConnections.mask(state), state.m_61143_(FACING));
    }
}
