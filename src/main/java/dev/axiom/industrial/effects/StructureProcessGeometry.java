/*
 * Builds, once per machine id, the window cells of its plant layout, each with a box and a bitmask
 * of the sides that touch another window. Results are cached in a concurrent map, so repeat calls
 * return the same unmodifiable list. An id without a layout caches an empty list.
 */
package dev.axiom.industrial.effects;

import dev.axiom.industrial.PlantLayouts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** Window cells of plant layouts, with bounds that merge across shared faces. */
public final class StructureProcessGeometry {
  /**
   * Cell ids treated as windows; other cells are ignored, including when working out which faces
   * are shared.
   */
  private static final Set<String> WINDOWS = Set.of(
      "sterile_glass", "aquarium_glass", "reinforced_window");
  private static final Map<String, List<Window>> CACHE = new ConcurrentHashMap<>();

  /**
   * Bit side.ordinal() of joinedFaces is set when the neighbour on that side is also a window.
   */
  public record Window(PlantLayouts.Cell cell, AABB bounds, int joinedFaces) {
    /**
     * For example, if only the cell above is a window, only the UP bit is set: exposed(UP) is
     * false and the other five sides are true.
     */
    public boolean exposed(Direction side) {
      return (joinedFaces & (1 << side.ordinal())) == 0;
    }
  }

  public static List<Window> windows(String machineId) {
    return CACHE.computeIfAbsent(machineId, id -> {
      PlantLayouts.Plant plant = PlantLayouts.get(id);
      if (plant == null) return List.of();
      List<PlantLayouts.Cell> cells = plant.cells().stream()
          .filter(c -> WINDOWS.contains(c.id()))
          .toList();
      // All window positions are collected first so that each cell's neighbours can be looked up
      // during the single pass below.
      Set<BlockPos> occupied = new HashSet<>();
      for (PlantLayouts.Cell c : cells) occupied.add(new BlockPos(c.x(), c.y(), c.z()));
      List<Window> result = new ArrayList<>();
      for (PlantLayouts.Cell c : cells) {
        BlockPos pos = new BlockPos(c.x(), c.y(), c.z());
        int joined = 0;
        for (Direction side : Direction.values()) {
          if (occupied.contains(pos.m_121945_(side))) joined |= 1 << side.ordinal();
        }
        // Each face is inset unless a neighbouring window shares it; shared faces reach the cell
        // edge, so joined panes form one continuous viewport.
        double x1 = c.x() - (occupied.contains(pos.m_122024_()) ? 0.50 : 0.40);
        // Example: a lone window at x = 3 spans 2.60 to 3.40; if the m_122024_() neighbour is also
        // a window, x1 becomes 2.50 and the box meets that neighbour's box.
        double x2 = c.x() + (occupied.contains(pos.m_122029_()) ? 0.50 : 0.40);
        double y1 = c.y() + (occupied.contains(pos.m_7495_()) ? 0.00 : 0.08);
        double y2 = c.y() + (occupied.contains(pos.m_7494_()) ? 1.00 : 0.89);
        double z1 = c.z() - (occupied.contains(pos.m_122012_()) ? 0.50 : 0.40);
        double z2 = c.z() + (occupied.contains(pos.m_122019_()) ? 0.50 : 0.40);
        result.add(new Window(c, new AABB(x1, y1, z1, x2, y2, z2), joined));
      }
      // Copied so that callers cannot change the cached list.
      return List.copyOf(result);
    });
  }

  private StructureProcessGeometry() {}
}
