/*
 * Game tests that build small logistics layouts in an empty structure and drive them by calling
 * the logistics tick by hand. Each test places blocks through the place and chest helpers, with
 * logistics blocks facing east so material runs along x from a source at x=1 toward sinks at
 * higher x. It then ticks the extractor or pump a fixed number of times and checks counts with
 * items and buffered. The checks cover filtering, round-robin splitting, conservation when a sink
 * is blocked, saving and loading of buffers, redstone stops, renewable water intake and a double
 * chest feeding itself.
 */
package dev.axiom.industrial.testing;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.logistics.LogisticsBlock;
import dev.axiom.industrial.logistics.LogisticsEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class LogisticsGameTests {
  /**
   * Sets the block registered under id in Axiom.BLOCK_MAP at the position m_177449_ gives for x,
   * y, z, with FACING east, then casts the block entity found there; an id whose block entity is
   * not a LogisticsEntity fails at the cast.
   */
  private static LogisticsEntity place(GameTestHelper h, String id, int x, int y, int z) {
    BlockPos p = h.m_177449_(new BlockPos(x, y, z));
    h.m_177100_().m_46597_(p, Axiom.BLOCK_MAP.get(id).get().m_49966_().m_61124_(LogisticsBlock.FACING, Direction.EAST));
    return (LogisticsEntity) h.m_177100_().m_7702_(p);
  }
  /**
   * Places the chest block at the same kind of position, replacing whatever was there, and returns
   * its ChestBlockEntity.
   */
  private static ChestBlockEntity chest(GameTestHelper h, int x, int y, int z) {
    BlockPos p = h.m_177449_(new BlockPos(x, y, z));
    h.m_177100_().m_46597_(p, Blocks.f_50087_.m_49966_());
    return (ChestBlockEntity) h.m_177100_().m_7702_(p);
  }
  /**
   * Calls the static LogisticsEntity.tick n times with the entity's own level, position and state,
   * so a test advances one machine a known number of steps; only e is ticked by this loop.
   */
  private static void tick(LogisticsEntity e, int n) {
    for (int i = 0; i < n; i++) LogisticsEntity.tick(e.m_58904_(), e.m_58899_(), e.m_58900_(), e);
  }
  /**
   * Sums stack sizes over every slot holding item, so an item split across slots is counted in
   * total; an empty chest gives 0.
   */
  private static int items(ChestBlockEntity chest, Item item) {
    int count = 0;
    for (int i = 0; i < chest.m_6643_(); i++) if (chest.m_8020_(i).m_150930_(item)) count += chest.m_8020_(i).m_41613_();
    return count;
  }
  /**
   * Same sum over the entity's itemBuffer, used to account for items held inside the extractor in
   * transit.
   */
  private static int buffered(LogisticsEntity entity, Item item) {
    int count = 0;
    for (int i = 0; i < entity.itemBuffer.getSlots(); i++) if (entity.itemBuffer.getStackInSlot(i).m_150930_(item)) {
      count += entity.itemBuffer.getStackInSlot(i).m_41613_();
    }
    return count;
  }

  @GameTest(m_177046_ = "test_empty")
  public static void itemNetworkFiltersAndDistributes(GameTestHelper h) {
    // The pipe at x=4 touches both the chest at x=5 and the one at z=3, so the network has two
    // sinks.
    ChestBlockEntity source = chest(h, 1, 2, 2);
    LogisticsEntity extractor = place(h, "item_extractor", 2, 2, 2);
    place(h, "item_pipe", 3, 2, 2);
    place(h, "item_pipe", 4, 2, 2);
    ChestBlockEntity first = chest(h, 5, 2, 2);
    ChestBlockEntity second = chest(h, 4, 2, 3);
    // Slot 0 holds 32 items that pass the filter and slot 1 holds 16 that do not.
    source.m_6836_(0, new ItemStack(Items.f_42416_, 32));
    source.m_6836_(1, new ItemStack(Items.f_42413_, 16));
    extractor.setFilter(new ItemStack(Items.f_42416_));
    tick(extractor, 32);
    // Equal halves of 16 show delivery alternates between the two sinks rather than filling one
    // first; the 32 ticks match the 32 items.
    h.m_246336_(items(first, Items.f_42416_) == 16 && items(second, Items.f_42416_) == 16,
        "Round-robin delivery did not divide 32 items equally");
    h.m_246336_(items(source, Items.f_42413_) == 16 && items(source, Items.f_42416_) == 0
        && buffered(extractor, Items.f_42416_) == 0, "Filter or item ownership failed");
    // An empty stack clears the filter; 16 more ticks must carry the 16 other items, counted over
    // both sinks because their split is not checked.
    extractor.setFilter(ItemStack.f_41583_);
    tick(extractor, 16);
    h.m_246336_(items(first, Items.f_42413_) + items(second, Items.f_42413_) == 16,
        "Clearing filter did not resume other items");
    h.m_177412_();
  }

  @GameTest(m_177046_ = "test_empty")
  public static void blockedItemSinkPreservesBufferAndReload(GameTestHelper h) {
    ChestBlockEntity source = chest(h, 1, 2, 2);
    LogisticsEntity extractor = place(h, "item_extractor", 2, 2, 2);
    place(h, "item_pipe", 3, 2, 2);
    ChestBlockEntity sink = chest(h, 4, 2, 2);
    source.m_6836_(0, new ItemStack(Items.f_42416_, 64));
    // Every sink slot holds a full stack of a different item, so nothing can be delivered and the
    // extractor must keep what it already pulled.
    for (int i = 0; i < sink.m_6643_(); i++) sink.m_6836_(i, new ItemStack(Items.f_42329_, 64));
    extractor.setFilter(new ItemStack(Items.f_42416_));
    tick(extractor, 80);
    // Whatever left the source must sit in the buffer, with nothing lost or duplicated.
    h.m_246336_(items(source, Items.f_42416_) + buffered(extractor, Items.f_42416_) == 64,
        "Blocked output lost or duplicated an item");
    // Round-trips the extractor's tag through a new entity at the same position and state, showing
    // both the buffer and the filter id are written and read back.
    CompoundTag saved = extractor.m_187482_();
    LogisticsEntity copy = new LogisticsEntity(extractor.m_58899_(), extractor.m_58900_());
    copy.m_142466_(saved);
    h.m_246336_(buffered(copy, Items.f_42416_) == buffered(extractor, Items.f_42416_)
        && copy.filterId().equals("minecraft:iron_ingot"), "Buffer/filter did not survive saving");
    // Freeing slot 0 makes room for exactly one stack of 64, which the next 64 ticks must fill
    // from source and buffer together.
    sink.m_6836_(0, ItemStack.f_41583_);
    tick(extractor, 64);
    h.m_246336_(items(sink, Items.f_42416_) == 64 && buffered(extractor, Items.f_42416_) == 0,
        "Buffered delivery did not recover after unblocking");
    h.m_177412_();
  }

  @GameTest(m_177046_ = "test_empty")
  public static void machineOutputAndRedstoneWork(GameTestHelper h) {
    BlockPos mpos = h.m_177449_(new BlockPos(1, 2, 2));
    h.m_177100_().m_46597_(mpos, Axiom.BLOCK_MAP.get("crusher").get().m_49966_());
    MachineEntity machine = (MachineEntity) h.m_177100_().m_7702_(mpos);
    // Slot 0 holds 8 input items and the OUTPUT slot 8 output items; only the output may leave the
    // machine.
    machine.inventory.setStackInSlot(0, new ItemStack(Items.f_42417_, 8));
    machine.inventory.setStackInSlot(MachineEntity.OUTPUT, new ItemStack(Items.f_42416_, 8));
    LogisticsEntity extractor = place(h, "item_extractor", 2, 2, 2);
    place(h, "item_pipe", 3, 2, 2);
    ChestBlockEntity sink = chest(h, 4, 2, 2);
    // A block placed directly above the extractor, which the assertion message treats as a
    // redstone stop, must keep all 8 outputs in place for 16 ticks.
    h.m_177100_().m_46597_(extractor.m_58899_().m_7494_(), Blocks.f_50330_.m_49966_());
    tick(extractor, 16);
    h.m_246336_(machine.inventory.getStackInSlot(MachineEntity.OUTPUT).m_41613_() == 8 && items(sink, Items.f_42416_) == 0,
        "Redstone failed to stop extractor");
    // Replacing that block lets the next 16 ticks move the 8 outputs to the sink, while slot 0
    // must still hold its 8 inputs.
    h.m_177100_().m_46597_(extractor.m_58899_().m_7494_(), Blocks.f_50016_.m_49966_());
    tick(extractor, 16);
    h.m_246336_(items(sink, Items.f_42416_) == 8 && machine.inventory.getStackInSlot(MachineEntity.OUTPUT).m_41619_(),
        "Machine output did not traverse pipe");
    h.m_246336_(machine.inventory.getStackInSlot(0).m_41613_() == 8, "Extractor stole machine input ingredients");
    h.m_177412_();
  }

  @GameTest(m_177046_ = "test_empty")
  public static void fluidNetworkConservesExactVolume(GameTestHelper h) {
    LogisticsEntity source = place(h, "fluid_tank", 1, 2, 2);
    LogisticsEntity pump = place(h, "fluid_pump", 2, 2, 2);
    place(h, "fluid_pipe", 3, 2, 2);
    LogisticsEntity sink = place(h, "fluid_tank", 4, 2, 2);
    // 4000 mB in the tank at x=1, which the pump draws through the pipe into the tank at x=4.
    source.fluidBuffer.fill(new FluidStack(Fluids.f_76193_, 4_000),
        IFluidHandler.FluidAction.EXECUTE);
    tick(pump, 20);
    // 20 ticks at 250 mB per five ticks is four transfers, so exactly 1000 mB must have arrived
    // and none remain inside the pump.
    h.m_246336_(source.fluidBuffer.getFluidAmount() == 3_000 && sink.fluidBuffer.getFluidAmount() == 1_000
        && pump.fluidBuffer.isEmpty(), "Pump did not transfer exactly 250 mB per five ticks");
    // 100 more ticks allow 20 transfers, 5000 mB, more than the 3000 mB left, so the source must
    // end empty with all 4000 in the sink.
    tick(pump, 100);
    h.m_246336_(source.fluidBuffer.isEmpty() && pump.fluidBuffer.isEmpty() && sink.fluidBuffer.getFluidAmount() == 4_000,
        "Liquid was lost or duplicated");
    h.m_177412_();
  }

  @GameTest(m_177046_ = "test_empty")
  public static void blockedFluidSinkDoesNotMixAndTankMiningPreservesLiquid(GameTestHelper h) {
    LogisticsEntity source = place(h, "fluid_tank", 1, 2, 2);
    LogisticsEntity pump = place(h, "fluid_pump", 2, 2, 2);
    place(h, "fluid_pipe", 3, 2, 2);
    LogisticsEntity sink = place(h, "fluid_tank", 4, 2, 2);
    source.fluidBuffer.fill(new FluidStack(Fluids.f_76193_, 12_000),
        IFluidHandler.FluidAction.EXECUTE);
    // The sink is pre-filled with 32000 mB of a different fluid, so it cannot accept what the pump
    // carries.
    sink.fluidBuffer.fill(new FluidStack(Fluids.f_76195_, 32_000),
        IFluidHandler.FluidAction.EXECUTE);
    tick(pump, 200);
    // Of 12000 mB, 8000 must wait in the pump and 4000 stay in the source, the message treating
    // 8000 as the pump's buffer limit.
    h.m_246336_(source.fluidBuffer.getFluidAmount() == 4_000 && pump.fluidBuffer.getFluidAmount() == 8_000,
        "Blocked pump did not preserve water within its buffer capacity");
    h.m_246336_(sink.fluidBuffer.getFluid().getFluid() == Fluids.f_76195_
        && sink.fluidBuffer.getFluidAmount() == 32_000, "Incompatible liquids mixed");
    // Asks for the pump block's drops with its block entity; the single drop's BlockEntityTag is
    // loaded into a new entity to show 8000 mB of the same fluid survive breaking and placing.
    List<ItemStack> drops = Block.m_49869_(pump.m_58900_(), h.m_177100_(), pump.m_58899_(), pump);
    h.m_246336_(drops.size() == 1 && drops.get(0).m_41737_("BlockEntityTag") != null,
        "Pump drop did not retain fluid NBT");
    LogisticsEntity restored = new LogisticsEntity(pump.m_58899_(), pump.m_58900_());
    restored.m_142466_(drops.get(0).m_41737_("BlockEntityTag"));
    h.m_246336_(restored.fluidBuffer.getFluidAmount() == 8_000
        && restored.fluidBuffer.getFluid().getFluid() == Fluids.f_76193_,
        "Stored liquid lost across mining and placement");
    // Draining the sink unblocks it; 240 ticks at 250 mB per five ticks is 48 transfers, 12000 mB,
    // the whole volume.
    sink.fluidBuffer.drain(32_000, IFluidHandler.FluidAction.EXECUTE);
    tick(pump, 240);
    h.m_246336_(source.fluidBuffer.isEmpty() && pump.fluidBuffer.isEmpty()
        && sink.fluidBuffer.getFluidAmount() == 12_000, "Unblocked pump failed to recover entire volume");
    h.m_177412_();
  }

  @GameTest(m_177046_ = "test_empty")
  public static void renewableWaterRequiresTwoSourcesAndSolidFloor(GameTestHelper h) {
    LogisticsEntity pump = place(h, "fluid_pump", 2, 2, 3);
    place(h, "fluid_pipe", 3, 2, 3);
    LogisticsEntity sink = place(h, "fluid_tank", 4, 2, 3);
    // One fluid block on a floor beside the pump comes first, and 5 ticks must give the sink
    // nothing.
    BlockPos source = h.m_177449_(new BlockPos(1, 2, 3));
    h.m_177100_().m_46597_(source.m_7495_(), Blocks.f_50069_.m_49966_());
    h.m_177100_().m_46597_(source, Blocks.f_49990_.m_49966_());
    tick(pump, 5);
    h.m_246336_(sink.fluidBuffer.isEmpty(), "Finite water source was treated as renewable");
    // Adds fluid blocks at the m_122012_ and m_122019_ offsets of the source, each on its own
    // floor; 5 ticks must then yield one 250 mB intake while the fluid state at source still
    // passes m_76170_.
    h.m_177100_().m_46597_(source.m_122012_().m_7495_(), Blocks.f_50069_.m_49966_());
    h.m_177100_().m_46597_(source.m_122019_().m_7495_(), Blocks.f_50069_.m_49966_());
    h.m_177100_().m_46597_(source.m_122012_(), Blocks.f_49990_.m_49966_());
    h.m_177100_().m_46597_(source.m_122019_(), Blocks.f_49990_.m_49966_());
    tick(pump, 5);
    h.m_246336_(sink.fluidBuffer.getFluidAmount() == 250 && h.m_177100_().m_6425_(source).m_76170_(),
        "Renewable intake failed or removed water source");
    // With a block above the pump, 10 ticks must add nothing.
    h.m_177100_().m_46597_(pump.m_58899_().m_7494_(), Blocks.f_50330_.m_49966_());
    tick(pump, 10);
    h.m_246336_(sink.fluidBuffer.getFluidAmount() == 250, "Redstone failed to stop water pump");
    h.m_177100_().m_46597_(pump.m_58899_().m_7494_(), Blocks.f_50016_.m_49966_());
    // With the block above gone, removing only the floor under the centre source must stop intake,
    // leaving 250.
    h.m_177100_().m_46597_(source.m_7495_(), Blocks.f_50016_.m_49966_());
    tick(pump, 5);
    h.m_246336_(sink.fluidBuffer.getFluidAmount() == 250, "Unsupported source was pumped as renewable");
    h.m_177412_();
  }

  @GameTest(m_177046_ = "test_empty")
  public static void doubleChestCannotRouteBackIntoItself(GameTestHelper h) {
    // Builds a two-block chest by hand: left gets a facing and type LEFT, right sits at the offset
    // ChestBlock.m_51584_ gives for left with type RIGHT, and left is set again once right exists.
    BlockPos leftPos = h.m_177449_(new BlockPos(2, 2, 3));
    BlockState left = Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.WEST)
        .m_61124_(ChestBlock.f_51479_, ChestType.LEFT);
    BlockPos rightPos = leftPos.m_121945_(ChestBlock.m_51584_(left));
    BlockState right = left.m_61124_(ChestBlock.f_51479_, ChestType.RIGHT);
    h.m_177100_().m_7731_(leftPos, left, 2);
    h.m_177100_().m_7731_(rightPos, right, 2);
    h.m_177100_().m_7731_(leftPos, left, 2);
    ChestBlockEntity source = (ChestBlockEntity) h.m_177100_().m_7702_(leftPos);
    source.m_6836_(0, new ItemStack(Items.f_42416_, 32));

    // The extractor touches the left half; the pipes run from z=3 over to row z and back toward
    // the right half, giving a route into the same chest.
    LogisticsEntity extractor = place(h, "item_extractor", 3, 2, 3);
    place(h, "item_pipe", 4, 2, 3);
    // Subtracts the z that m_177449_ gives for BlockPos.f_121853_ from rightPos, so the value can
    // be passed to place like the other coordinates.
    int z = rightPos.m_123343_() - h.m_177449_(BlockPos.f_121853_).m_123343_();
    place(h, "item_pipe", 4, 2, z);
    place(h, "item_pipe", 3, 2, z);

    // With the same chest as the only reachable sink, all 32 items must stay in it and none in the
    // buffer after 80 ticks, so the extractor must pull nothing at all.
    tick(extractor, 80);
    h.m_246336_(items(source, Items.f_42416_) == 32 && buffered(extractor, Items.f_42416_) == 0,
        "Double-chest route extracted into its own second half");
    h.m_177412_();
  }
}
