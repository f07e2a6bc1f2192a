/*
 * Classifies one layout cell of a plant against the live world so a construction preview can tell
 * which cells are already correct, still empty, occupied by the wrong block, or not checkable
 * because their chunk is not loaded.
 */
package dev.axiom.industrial.construction;

import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.core.Difficulty;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;

public final class BlueprintGuide {
    public enum Match { CORRECT, MISSING, WRONG, UNLOADED }

    /**
     * Hints are available only in difficulty modes whose constructionHints flag is set.
     */
    public static boolean allowed(Difficulty mode) { return mode.constructionHints(); }

    /** Compares one layout cell with the block currently in the world, without loading chunks. */
    public static Match match(Level level, PlantLayouts.Plant plant, BlockPos origin,
            Direction rotation, PlantLayouts.Cell cell) {
        BlockPos pos = PlantLayouts.world(origin, rotation, cell);
        // Shifting by 4 turns block coordinates into chunk coordinates, flooring negatives: x = 37
        // gives chunk 2 and x = -1 gives chunk -1. The final false asks for an already-present
        // chunk only, so a null result means unloaded.
        if (level.m_7726_().m_7587_(pos.m_123341_() >> 4, pos.m_123343_() >> 4,
                ChunkStatus.f_62326_, false) == null) return Match.UNLOADED;
        BlockState actual = level.m_8055_(pos);
        if (PlantLayouts.matchesCell(plant.id(), cell, actual)) return Match.CORRECT;
        // A cell meant to hold air that did not match is occupied by something, so it can never be
        // MISSING.
        if (cell.id().equals("air")) return Match.WRONG;
        return actual.m_60795_() ? Match.MISSING : Match.WRONG;
    }

    private BlueprintGuide() {}
}
