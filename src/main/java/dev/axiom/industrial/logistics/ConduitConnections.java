/*
 * Decides whether a conduit at a position links to the neighbour on a given side, and converts the
 * six per-side connection flags of a block state into a bit mask or into their rotated or mirrored
 * layout. The connects check first rejects neighbours whose position is not loaded. It then
 * applies fixed rules for known logistics block ids, and otherwise asks the neighbour's block
 * entity for an item or fluid handler capability on the facing side.
 */
package dev.axiom.industrial.logistics;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

/** Shared item and fluid block connection discovery for conduits. */
public final class ConduitConnections {
    /**
     * One boolean state property per direction; Map.of makes the table immutable, and all six
     * directions are present, so lookups by any Direction never return null.
     */
    public static final Map<Direction, BooleanProperty> PROPERTIES = Map.of(
            Direction.NORTH, BlockStateProperties.f_61368_,
            Direction.SOUTH, BlockStateProperties.f_61370_,
            Direction.EAST, BlockStateProperties.f_61369_,
            Direction.WEST, BlockStateProperties.f_61371_,
            Direction.UP, BlockStateProperties.f_61366_,
            Direction.DOWN, BlockStateProperties.f_61367_);

    private ConduitConnections() {
    }

    public static boolean loaded(BlockGetter level, BlockPos position) {
        // A getter that is not a Level is always treated as loaded; only a real Level is asked
        // about the position.
        return !(level instanceof Level world) || world.m_46805_(position);
    }

    public static boolean connects(BlockGetter level, BlockPos position,
            Direction direction, boolean fluid) {
        BlockPos neighbour = position.m_121945_(direction);
        if (!loaded(level, neighbour)) {
            return false;
        }
        BlockState state = level.m_8055_(neighbour);
        // side, derived from direction, is the neighbour's face that is compared with its facing
        // and passed to the capability lookup.
        Direction side = direction.m_122424_();
        if (state.m_60734_() instanceof LogisticsBlock machine) {
            String id = machine.logisticsId;
            if (PipeBlock.isConduit(id)) {
                // item_pipe links only on item searches and every other conduit id only on fluid
                // searches: fluid_pipe with fluid true gives true == true.
                return fluid == !id.equals("item_pipe");
            }
            if (id.equals("item_extractor")) {
                // An extractor accepts items only through the single face matching its FACING.
                return !fluid && state.m_61143_(LogisticsBlock.FACING) == side;
            }
            if (id.equals("fluid_pump")) {
                if (!fluid) {
                    return false;
                }
                Direction outlet = state.m_61143_(LogisticsBlock.FACING);
                // A pump links on both its facing side and the side derived from it, so fluid can
                // enter and leave along one axis.
                return side == outlet || side == outlet.m_122424_();
            }
        }
        // Logistics blocks with other ids fall through to the same capability test as foreign
        // blocks.
        BlockEntity entity = level.m_7702_(neighbour);
        if (entity == null || entity.m_58901_()) {
            return false;
        }
        return fluid
                ? entity.getCapability(ForgeCapabilities.FLUID_HANDLER, side).isPresent()
                : entity.getCapability(ForgeCapabilities.ITEM_HANDLER, side).isPresent();
    }

    public static int mask(BlockState state) {
        int mask = 0;
        for (Direction direction : Direction.values()) {
            if (state.m_61143_(PROPERTIES.get(direction))) {
                // Bits follow Direction ordinals, so a state connected only DOWN (0) and UP (1)
                // gives mask 3.
                mask |= 1 << direction.ordinal();
            }
        }
        return mask;
    }

    public static BlockState rotate(BlockState source, Rotation rotation) {
        BlockState result = source;
        for (Direction direction : Direction.values()) {
            // Values are always read from source, not result, so a flag already moved by an
            // earlier step is never read again and moved twice.
            result = result.m_61124_(PROPERTIES.get(rotation.m_55954_(direction)),
                    source.m_61143_(PROPERTIES.get(direction)));
        }
        return result;
    }

    public static BlockState mirror(BlockState source, Mirror mirror) {
        BlockState result = source;
        for (Direction direction : Direction.values()) {
            result = result.m_61124_(PROPERTIES.get(mirror.m_54848_(direction)),
                    source.m_61143_(PROPERTIES.get(direction)));
        }
        return result;
    }
}
