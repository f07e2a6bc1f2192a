/*
 * Decorative block with a facing whose collision shape comes from the cuboids of its JSON model.
 * The constructor reads the model once and precomputes four shapes, one per quarter turn, so
 * m_5940_ only has to pick an array slot. Every element counts and is turned as a whole, with the
 * same bounds rule as the physical models; any failure stops construction with
 * IllegalStateException. For the factory_window id, m_6104_ also returns true against the same
 * block.
 */
package dev.axiom.industrial;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Rotatable decorative block whose shape is read from its block model. */
public final class CommerceDecorBlock extends Block {
  public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

  /**
   * Slot n holds the model turned n quarter turns, matching the indices chosen in m_5940_.
   */
  private final VoxelShape[] shapes = new VoxelShape[4];
  private final boolean transparentWindow;

  public CommerceDecorBlock(BlockBehaviour.Properties properties, String id) {
    super(properties.m_60955_());
    this.transparentWindow = id.equals("factory_window");
    m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    // The resource path is built from id, so each id needs a model file of that name.
    try (var stream = CommerceDecorBlock.class.getResourceAsStream("/assets/axiom/models/block/" + id + ".json")) {
      if (stream == null) throw new IllegalStateException("Missing decor model " + id);
      JsonArray elements = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
          .getAsJsonObject()
          .getAsJsonArray("elements");
      // An absent elements array fails here; an empty one yields four shapes with no pieces.
      if (elements == null) throw new IllegalStateException("Decor model requires explicit elements: " + id);
      // The same elements are turned and validated again on every turn.
      for (int turn = 0; turn < 4; turn++) {
        ArrayList<VoxelShape> pieces = new ArrayList<>();
        for (var entry : elements) {
          JsonObject element = entry.getAsJsonObject();
          JsonArray from = element.getAsJsonArray("from");
          JsonArray to = element.getAsJsonArray("to");
          double x0 = from.get(0).getAsDouble();
          double y0 = from.get(1).getAsDouble();
          double z0 = from.get(2).getAsDouble();
          double x1 = to.get(0).getAsDouble();
          double y1 = to.get(1).getAsDouble();
          double z1 = to.get(2).getAsDouble();
          if (x0 < 0 || y0 < 0 || z0 < 0 || x1 > 16 || y1 > 16 || z1 > 16 || x0 >= x1 || y0 >= y1 || z0 >= z1)
            throw new IllegalStateException("Invalid decor cuboid: " + id);
          // Rotate the cuboid a quarter turn around the vertical axis per step.
          for (int i = 0; i < turn; i++) {
            // Example of one turn: x 0..4, z 2..16 becomes x 0..14, z 0..4.
            double nx0 = 16 - z1;
            double nx1 = 16 - z0;
            z0 = x0;
            z1 = x1;
            x0 = nx0;
            x1 = nx1;
          }
          pieces.add(Block.m_49796_(x0, y0, z0, x1, y1, z1));
        }
        // All pieces of this turn are joined in one call, starting from m_83040_.
        shapes[turn] = Shapes.m_83124_(Shapes.m_83040_(), pieces.toArray(VoxelShape[]::new));
      }
    } catch (Exception exception) {
      // The missing-model and invalid-cuboid exceptions also land here and come out wrapped.
      throw new IllegalStateException("Unable to load decor shape: " + id, exception);
    }
  }

  @Override
  public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
    // EAST, SOUTH and WEST map to 1, 2 and 3; NORTH and any other value fall back to 0, the
    // unturned model.
    return shapes[switch (state.m_61143_(FACING)) {
      case EAST -> 1;
      case SOUTH -> 2;
      case WEST -> 3;
      default -> 0;
    }];
  }

  @Override
  @SuppressWarnings("deprecation")
  public boolean m_6104_(BlockState state, BlockState adjacent, Direction side) {
    // && binds tighter than ||, so the window returns true against its own block on any side, and
    // otherwise super decides.
    return transparentWindow && adjacent.m_60713_(this) || super.m_6104_(state, adjacent, side);
  }

  @Override
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    builder.m_61104_(FACING);
  }

  @Override
  public BlockState m_5573_(BlockPlaceContext context) {
    // The facing is m_122424_ applied to the context's m_8125_ result.
    return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
  }

  @Override
  public BlockState m_6843_(BlockState state, Rotation rotation) {
    return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
  }

  @Override
  public BlockState m_6943_(BlockState state, Mirror mirror) {
    return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
  }
}
