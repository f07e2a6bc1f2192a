/*
 * Exercises cable connection flags in the level HostTest supplies. Blocks are set next to the
 * player, a cable is placed through the player's item use, and the test reads its side flags after
 * placement, neighbour changes and one server tick. Signal cables are checked separately.
 */
package dev.axiom.industrial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Cables join their own kind and energy blocks, and follow their neighbours. */
class CablesTest extends HostTest {
    private BlockPos at;

    @BeforeEach
    void start() {
        // One block up and two east of the player, so the test blocks sit on a clear row.
        at = player.m_20183_().m_7918_(2, 1, 0);
    }

    private void set(BlockPos pos, String id) { level.m_46597_(pos, Axiom.BLOCK_MAP.get(id).get().m_49966_()); }

    private boolean joined(BlockPos cable, Direction side) { return level.m_8055_(cable).m_61143_(CableBlock.CONNECTIONS.get(side)); }

    @Test
    void placedCableJoinsEnergyBlocksAndCablesOfItsKindAndFollowsNeighbourChanges() {
        set(at, "coal_generator");
        set(at.m_122030_(2), "crusher");
        // Stone north of where the cable will land, as a neighbour that must not join.
        level.m_46597_(at.m_122030_(1).m_122012_(), Blocks.f_50069_.m_49966_());
        // The player places the cable against the crusher's west face.
        ItemStack cable = new ItemStack(Axiom.ITEM_MAP.get("energy_cable").get());
        player.m_21008_(InteractionHand.MAIN_HAND, cable);
        // Clicking the crusher's west face puts the cable one block east of at, between the
        // generator and the crusher.
        player.f_8941_.m_7179_(player, level, cable, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(at.m_122030_(2)), Direction.WEST, at.m_122030_(2), false));
        BlockPos placed = at.m_122030_(1);
        assertTrue(level.m_8055_(placed).m_60734_() instanceof CableBlock);
        assertTrue(joined(placed, Direction.WEST), "generator");
        assertTrue(joined(placed, Direction.EAST), "crusher");
        assertFalse(joined(placed, Direction.NORTH), "stone");
        // A minimum x of 0 means the shape's west arm runs to the block edge.
        assertEquals(0.0, level.m_8055_(placed).m_60808_(level, placed).m_83215_().f_82288_, 1e-9, "the west arm reaches the face");
        // Another power cable joins, a signal cable does not.
        set(placed.m_122019_(), "heavy_energy_cable");
        set(placed.m_7494_(), "signal_cable");
        assertTrue(joined(placed, Direction.SOUTH));
        assertTrue(joined(placed.m_122019_(), Direction.NORTH));
        assertFalse(joined(placed, Direction.UP));
        assertFalse(joined(placed.m_7494_(), Direction.DOWN));
        // Removing the crusher drops that side.
        level.m_46597_(at.m_122030_(2), Blocks.f_50016_.m_49966_());
        assertFalse(joined(placed, Direction.EAST));
        // A machine set without neighbour or shape updates right after a cable was placed is picked up by
        // the cable's scheduled check one tick later.
        set(at.m_122030_(4), "energy_cable");
        level.m_7731_(at.m_122030_(5), Axiom.BLOCK_MAP.get("crusher").get().m_49966_(), 2 | 16);
        // Still false here, which proves no update reached the cable; the one server tick then
        // runs the check the cable scheduled when it was placed.
        assertFalse(joined(at.m_122030_(4), Direction.EAST));
        server.tickServer();
        assertTrue(joined(at.m_122030_(4), Direction.EAST));
    }

    @Test
    void signalCablesJoinConsolesButNotMachines() {
        set(at.m_122029_(), "control_console");
        set(at.m_122024_(), "crusher");
        set(at, "signal_cable");
        // The console to the east joins, and the crusher to the west does not.
        assertTrue(joined(at, Direction.EAST));
        assertFalse(joined(at, Direction.WEST));
    }
}
