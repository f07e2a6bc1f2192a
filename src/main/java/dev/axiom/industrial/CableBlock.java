/*
 * Block for a cable that keeps one boolean state property per side, true where it links to a
 * neighbour. Placement computes all six links, while a shape update from a neighbour recomputes
 * only that side. Placement and neighbour changes recompute all six on the server through refresh,
 * and m_213897_ refreshes again. Signal and energy cables never link to each other, and energy
 * cables link only to blocks whose energy capability can receive or extract. The cross-section
 * sets the amp limit, the resistance and the model the shape is built from.
 */
package dev.axiom.industrial;

import dev.axiom.industrial.energy.LinePhysics;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

/** Auto-connecting cable block for energy or signal lines. */
public final class CableBlock extends Block {
  /**
   * All six directions are keys, so CONNECTIONS.get never returns null for a Direction.
   */
  public static final Map<Direction, BooleanProperty> CONNECTIONS = Map.of(
      Direction.NORTH, BlockStateProperties.f_61368_,
      Direction.SOUTH, BlockStateProperties.f_61370_,
      Direction.EAST, BlockStateProperties.f_61369_,
      Direction.WEST, BlockStateProperties.f_61371_,
      Direction.UP, BlockStateProperties.f_61366_,
      Direction.DOWN, BlockStateProperties.f_61367_);
  private final boolean signal;
  private final int crossSection;

  public CableBlock(BlockBehaviour.Properties props, boolean signal) {
    // 16 falls in the lowest class: 80 amps and the energy_cable shape.
    this(props, signal, 16);
  }

  public CableBlock(BlockBehaviour.Properties props, boolean signal, int crossSection) {
    super(props.m_280606_().m_60955_());
    this.signal = signal;
    this.crossSection = crossSection;
    BlockState state = f_49792_.m_61090_();
    // The default state starts with every side unlinked.
    for (BooleanProperty property : CONNECTIONS.values()) state = state.m_61124_(property, false);
    m_49959_(state);
  }

  public boolean isSignal() { return signal; }

  public int crossSection() { return crossSection; }

  /** Line resistance derived from the conductor cross-section. */
  public double resistance() { return LinePhysics.resistance(crossSection); }

  /** Current limit given by the conductor cross-section class. */
  public int ampLimit() {
    // Examples: 16 gives 80, 120 and 999 give 320, 1000 gives 1600; m_5940_ uses the same
    // thresholds to pick the model.
    return crossSection >= 1000 ? 1600 : crossSection >= 120 ? 320 : 80;
  }

  @Override
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    CONNECTIONS.values().forEach(builder::m_61104_);
  }

  private boolean connects(BlockGetter level, BlockPos pos, Direction direction) {
    BlockPos otherPos = pos.m_121945_(direction);
    // Never connect towards unloaded positions.
    if (!ConduitConnections.loaded(level, otherPos)) return false;
    BlockState neighborState = level.m_8055_(otherPos);
    // Cables link whenever their signal flags match, whatever their cross-sections, so a busbar
    // links to a 16 energy cable.
    if (neighborState.m_60734_() instanceof CableBlock other) return other.signal == signal;
    // Signal lines connect only to consoles and reactor controllers.
    if (signal) return neighborState.m_60734_() instanceof ControlConsoleBlock
        || neighborState.m_60734_() instanceof MachineBlock machine && machine.machineId.equals("reactor_controller");
    BlockEntity entity = level.m_7702_(otherPos);
    // A missing block entity, or one for which m_58901_ is true, gives no link.
    if (entity == null || entity.m_58901_()) return false;
    // The capability is asked for on side m_122424_ of direction; an empty result gives false.
    return entity.getCapability(ForgeCapabilities.ENERGY, direction.m_122424_())
        .resolve()
        .map(storage -> storage.canReceive() || storage.canExtract())
        .orElse(false);
  }

  private BlockState connections(BlockState state, BlockGetter level, BlockPos pos) {
    for (Direction direction : Direction.values())
      state = state.m_61124_(CONNECTIONS.get(direction), connects(level, pos, direction));
    return state;
  }

  private void refresh(Level level, BlockPos pos) {
    // Returns early when f_46443_ is set or the block at pos is no longer this cable, for instance
    // when it was replaced before the later refresh ran.
    if (level.f_46443_ || !level.m_8055_(pos).m_60713_(this)) return;
    BlockState current = level.m_8055_(pos);
    BlockState next = connections(current, level, pos);
    // Writes with flag 2, and only when some link changed.
    if (current != next) level.m_7731_(pos, next, 2);
  }

  @Override
  public BlockState m_5573_(BlockPlaceContext context) {
    return connections(m_49966_(), context.m_43725_(), context.m_8083_());
  }

  @Override
  public BlockState m_7417_(
      BlockState state,
      Direction direction,
      BlockState neighborState,
      LevelAccessor level,
      BlockPos pos,
      BlockPos neighborPos) {
    // Only the side facing the changed neighbour is recomputed; the other five keep their stored
    // values.
    return state.m_61124_(CONNECTIONS.get(direction), connects(level, pos, direction));
  }

  @Override
  public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
    super.m_6807_(state, level, pos, oldState, moving);
    // When oldState is already this block (only its link properties changed, as refresh itself
    // does), nothing is rechecked, which keeps refresh from retriggering itself.
    if (level.f_46443_ || oldState.m_60713_(this)) return;
    // Check the connections now.
    refresh(level, pos);
    // Besides the immediate check, m_186460_ is called with a delay of 1 so the links are looked
    // at again.
    level.m_186460_(pos, this, 1);
  }

  @Override
  public void m_6861_(
      BlockState state,
      Level level,
      BlockPos pos,
      Block neighborBlock,
      BlockPos neighborPos,
      boolean moving) {
    refresh(level, pos);
    // refresh already skips the f_46443_ side, but the m_186460_ call needs its own guard.
    if (!level.f_46443_) level.m_186460_(pos, this, 1);
  }

  @Override
  public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    refresh(level, pos);
  }

  @Override
  public BlockState m_6843_(BlockState state, Rotation rotation) {
    return ConduitConnections.rotate(state, rotation);
  }

  @Override
  public BlockState m_6943_(BlockState state, Mirror mirror) {
    return ConduitConnections.mirror(state, mirror);
  }

  /** Shape built from the cable model and the current connection mask. */
  @Override
  @SuppressWarnings("deprecation")
  public VoxelShape m_5940_(
      BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    // Signal cables always use signal_cable; energy cables follow the ampLimit thresholds, e.g.
    // 120 gives heavy_energy_cable.
    String model = signal ? "signal_cable"
        : crossSection >= 1000 ? "busbar_cable"
        : crossSection >= 120 ? "heavy_energy_cable"
        : "energy_cable";
    // NORTH is passed only to fill the wheel argument, which affects nothing unless the model is
    // pressure_valve.
    return BlockModelShapes.connected(model, ConduitConnections.mask(state), Direction.NORTH);
  }
}
