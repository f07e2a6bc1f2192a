/*
 * Builds and caches collision shapes from block model JSON on the classpath. get returns one
 * model's shape turned to a facing: it parses each JSON file once through read and builds each
 * facing once through load. connected assembles a conduit shape from a core, an arm for each set
 * mask bit and, for the pressure valve, a wheel, all fetched through get, and caches the result
 * per mask. Models must list axis-aligned cuboids inside the 0..16 block space, and anything else
 * throws IllegalStateException.
 */
package dev.axiom.industrial;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Solid geometry compiled from JSON block models. */
public final class BlockModelShapes {
  /**
   * Six lazily filled slots per model name, indexed by Direction ordinal.
   */
  private static final Map<String, VoxelShape[]> CACHE = new HashMap<>();
  private static final Map<String, VoxelShape[]> CONNECTED = new HashMap<>();
  /**
   * Parsed JSON per resource name, so a model used for several facings is read only once.
   */
  private static final Map<String, JsonObject> MODELS = new HashMap<>();

  /**
   * The three maps are plain HashMaps guarded by this class lock; connected calls get while
   * already holding the same lock.
   */
  public static synchronized VoxelShape get(String model, Direction facing) {
    VoxelShape[] variants = CACHE.computeIfAbsent(model, ignored -> new VoxelShape[6]);
    // If load throws, the slot stays null and the next call builds it again.
    if (variants[facing.ordinal()] == null) variants[facing.ordinal()] = load(model, facing);
    return variants[facing.ordinal()];
  }

  /** Builds the shape for one connection mask. The pressure valve also gets a wheel turned towards wheelFacing. */
  public static synchronized VoxelShape connected(String model, int mask, Direction wheelFacing) {
    boolean wheeled = model.equals("pressure_valve");
    VoxelShape[] variants =
        CONNECTED.computeIfAbsent(model, ignored -> new VoxelShape[wheeled ? 1024 / 16 * 6 : 1024 / 16]);
    // Example: mask 5 with a wheel facing of ordinal 3 gives 5 + 192 = 197; the index stays in
    // range only while mask is below 64.
    int index = mask + (wheeled ? 64 * wheelFacing.ordinal() : 0);
    if (variants[index] == null) {
      // The core is always taken in its NORTH orientation; only the arms and the wheel are turned.
      VoxelShape composed = get(model + "_core", Direction.NORTH);
      for (Direction side : Direction.values()) {
        // Bit n set means an arm on the side whose ordinal is n, taken from the arm model turned
        // to that side.
        if ((mask & 1 << side.ordinal()) != 0)
          composed = Shapes.m_83148_(composed, get(model + "_arm", side), BooleanOp.f_82695_);
      }
      if (wheeled)
        composed = Shapes.m_83148_(composed, get(model + "_wheel", wheelFacing), BooleanOp.f_82695_);
      // The composed shape passes through m_83296_ once, before caching, so later calls reuse it
      // as is.
      variants[index] = composed.m_83296_();
    }
    return variants[index];
  }

  /**
   * Every failure, including the missing-resource check, leaves as one IllegalStateException
   * naming the model; the missing case arrives wrapped as its cause.
   */
  private static JsonObject read(String name) {
    try (var stream = BlockModelShapes.class.getResourceAsStream("/assets/axiom/models/block/" + name + ".json")) {
      if (stream == null) throw new IllegalStateException("Missing physical block model: " + name);
      return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
    } catch (Exception error) {
      throw new IllegalStateException("Cannot read physical block model " + name, error);
    }
  }

  private static VoxelShape load(String name, Direction facing) {
    // If read throws, computeIfAbsent stores nothing, so a later call tries the file again.
    JsonObject model = MODELS.computeIfAbsent(name, BlockModelShapes::read);
    // An axiom_collision array, when present, replaces elements completely.
    JsonArray elements = model.getAsJsonArray(model.has("axiom_collision") ? "axiom_collision" : "elements");
    if (elements == null || elements.isEmpty())
      throw new IllegalStateException("Explicit solid geometry required: " + name);
    List<VoxelShape> parts = new ArrayList<>();
    for (JsonElement value : elements) {
      JsonObject element = value.getAsJsonObject();
      // Only elements flagged true are left out of the solid shape; false or an absent flag keeps
      // them.
      if (element.has("axiom_surface_fragment") && element.get("axiom_surface_fragment").getAsBoolean()) continue;
      if (element.has("rotation"))
        throw new IllegalStateException("Physical model requires unrotated cuboids: " + name);
      JsonArray from = element.getAsJsonArray("from");
      JsonArray to = element.getAsJsonArray("to");
      double x = from.get(0).getAsDouble();
      double y = from.get(1).getAsDouble();
      double z = from.get(2).getAsDouble();
      double X = to.get(0).getAsDouble();
      double Y = to.get(1).getAsDouble();
      double Z = to.get(2).getAsDouble();
      // Coordinates are in 0..16 units, and each from value must be strictly below its to value,
      // so no cuboid is empty or inverted.
      if (x < 0 || y < 0 || z < 0 || X > 16 || Y > 16 || Z > 16 || x >= X || y >= Y || z >= Z)
        throw new IllegalStateException("Invalid model bounds: " + name);
      // Example for EAST: from (2,0,0) to (14,4,6) becomes x 10..16, y 0..4, z 2..14.
      VoxelShape shape = switch (facing) {
        case NORTH -> Block.m_49796_(x, y, z, X, Y, Z);
        case EAST -> Block.m_49796_(16 - Z, y, x, 16 - z, Y, X);
        case SOUTH -> Block.m_49796_(16 - X, y, 16 - Z, 16 - x, Y, 16 - z);
        case WEST -> Block.m_49796_(z, y, 16 - X, Z, Y, 16 - x);
        // UP and DOWN tip the model, so model z becomes height; for UP, z 0..6 maps to y 10..16.
        case UP -> Block.m_49796_(x, 16 - Z, y, X, 16 - z, Y);
        case DOWN -> Block.m_49796_(x, z, 16 - Y, X, Z, 16 - y);
      };
      parts.add(shape);
    }
    VoxelShape joined = Shapes.m_83040_();
    for (VoxelShape part : parts) joined = Shapes.m_83148_(joined, part, BooleanOp.f_82695_);
    return joined.m_83296_();
  }

  private BlockModelShapes() {}
}
