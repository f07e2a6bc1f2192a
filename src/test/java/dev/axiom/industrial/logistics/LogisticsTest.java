/*
 * Tests the logistics blocks on a host server. Item extractors and pipes move items between
 * chests, and pumps, valves and tanks move fluid. Other tests cover conduit masks and shapes,
 * container exchange and status messages from right clicks, what a broken pump drops and carries,
 * and cargo docks. Most blocks are set directly by state through set, and the player's click is
 * used only where placement or use must go through the game. ticks then lets transfers run. The
 * anchor at sits two blocks from the player and most layouts run east from it. Messages are read
 * from the list of components the test player keeps.
 */
package dev.axiom.industrial.logistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.HostTest;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Extractor, pump, conduits, right click, drops and docks, through the host. */
class LogisticsTest extends HostTest {
    /**
     * Anchor for every layout, taken from the player's position before each test.
     */
    private BlockPos at;

    @BeforeEach
    void start() {
        at = player.m_20183_().m_7918_(2, 0, 0);
    }

    private void set(BlockPos pos, String id) { set(pos, id, Direction.NORTH); }

    /**
     * Applies the facing only to states that have FACING, so one helper places pipes and tanks as
     * well as extractors and pumps. The overload without a facing uses north.
     */
    private void set(BlockPos pos, String id, Direction facing) {
        BlockState state = Axiom.BLOCK_MAP.get(id).get().m_49966_();
        level.m_46597_(pos, state.m_61138_(LogisticsBlock.FACING) ? state.m_61124_(LogisticsBlock.FACING, facing) : state);
    }

    private void ticks(int n) { for (int i = 0; i < n; i++) server.tickServer(); }

    private LogisticsEntity entity(BlockPos pos) { return (LogisticsEntity) level.m_7702_(pos); }

    private ChestBlockEntity chest(BlockPos pos) {
        level.m_46597_(pos, Blocks.f_50087_.m_49966_());
        return (ChestBlockEntity) level.m_7702_(pos);
    }

    /**
     * Sums stack sizes of the item over every slot, so items split across slots still count
     * together.
     */
    private static int count(ChestBlockEntity chest, Item item) {
        int n = 0;
        for (int i = 0; i < chest.m_6643_(); i++) if (chest.m_8020_(i).m_150930_(item)) n += chest.m_8020_(i).m_41613_();
        return n;
    }

    private IFluidHandler fluids(BlockPos pos, Direction side) {
        // Fails the test when the block has no fluid handler on that side.
        return level.m_7702_(pos).getCapability(ForgeCapabilities.FLUID_HANDLER, side).resolve().orElseThrow();
    }

    /**
     * Reads the buffer directly, past any side rules, so it shows what a block holds even where
     * its ports would refuse a drain.
     */
    private int stored(BlockPos pos) { return entity(pos).fluidBuffer.getFluidAmount(); }

    /** The player right-clicks the block face with the stack in the main hand. */
    private ItemStack use(BlockPos pos, ItemStack stack) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        player.f_8941_.m_7179_(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        // Returns what is in the hand after the click, which is how tests see a bucket or cell
        // swapped by the use.
        return player.m_21120_(InteractionHand.MAIN_HAND);
    }

    private String lastMessage() { return player.received.get(player.received.size() - 1).getString(); }

    @Test
    void extractorPullsFilteredItemsRoundRobinAndStopsUnderRedstone() {
        ChestBlockEntity source = chest(at);
        set(at.m_122030_(1), "item_extractor", Direction.EAST);
        set(at.m_122030_(2), "item_pipe");
        set(at.m_122030_(3), "item_pipe");
        ChestBlockEntity first = chest(at.m_122030_(4));
        ChestBlockEntity second = chest(at.m_122030_(3).m_122019_());
        source.m_6836_(0, new ItemStack(Items.f_42416_, 32));
        source.m_6836_(1, new ItemStack(Items.f_42413_, 16));
        ItemStack iron = new ItemStack(Items.f_42416_);
        // Clicking with an iron ingot sets the filter to that item, and the stack count stays 1.
        assertEquals(1, use(at.m_122030_(1), iron).m_41613_(), "the filter item is not used up");
        assertEquals("minecraft:iron_ingot", entity(at.m_122030_(1)).filterId());
        assertTrue(lastMessage().startsWith("AXIOM: фильтр — "));
        // In 32 ticks all 32 iron leave the source and split 16 and 16 between the two chests on
        // the line, showing round-robin delivery.
        ticks(32);
        assertEquals(16, count(first, Items.f_42416_));
        assertEquals(16, count(second, Items.f_42416_));
        assertEquals(16, count(source, Items.f_42413_), "the filter holds the coal back");
        // An empty-hand click with this player flag turned on, then off again, clears the filter
        // to an empty id.
        player.m_20260_(true);
        use(at.m_122030_(1), ItemStack.f_41583_);
        player.m_20260_(false);
        assertEquals("", entity(at.m_122030_(1)).filterId());
        ticks(8);
        // With the filter gone, coal moves at one item per tick: 8 in 8 ticks.
        assertEquals(8, count(first, Items.f_42413_) + count(second, Items.f_42413_), "8 items per 8 ticks");
        // The block set above the extractor powers it. After 16 more ticks the source still holds
        // 16 − 8 = 8 coal.
        level.m_46597_(at.m_122030_(1).m_7494_(), Blocks.f_50330_.m_49966_());
        ticks(16);
        assertEquals(8, count(source, Items.f_42413_), "a powered extractor stops");
    }

    @Test
    void aFullDestinationLeavesItemsInTheExtractorBufferWhichIsSaved() {
        ChestBlockEntity source = chest(at);
        set(at.m_122030_(1), "item_extractor", Direction.EAST);
        set(at.m_122030_(2), "item_pipe");
        ChestBlockEntity sink = chest(at.m_122030_(3));
        // Every sink slot is filled with a full stack, so nothing the extractor pulls can be
        // delivered.
        for (int i = 0; i < sink.m_6643_(); i++) sink.m_6836_(i, new ItemStack(Items.f_42594_, 64));
        source.m_6836_(0, new ItemStack(Items.f_42416_, 16));
        // All 16 iron leave the source but none reach the sink, so they must be held in the
        // extractor's buffer slot 0.
        ticks(16);
        assertEquals(0, count(source, Items.f_42416_));
        assertEquals(0, count(sink, Items.f_42416_));
        LogisticsEntity extractor = entity(at.m_122030_(1));
        assertEquals(16, extractor.itemBuffer.getStackInSlot(0).m_41613_(), "nothing is lost");
        // A new entity that loads what the first one saves still holds the 16 items, showing the
        // buffer is part of the saved data.
        LogisticsEntity reloaded = new LogisticsEntity(at.m_122030_(1), level.m_8055_(at.m_122030_(1)));
        reloaded.m_142466_(extractor.m_187482_());
        assertEquals(16, reloaded.itemBuffer.getStackInSlot(0).m_41613_());
        // Freeing one slot is enough: all 16 buffered items fit in it over the next 16 ticks.
        sink.m_6836_(0, ItemStack.f_41583_);
        ticks(16);
        assertEquals(16, count(sink, Items.f_42416_), "the buffer drains once there is room");
    }

    @Test
    void doubleChestSourceIsNeverRefilledThroughItsOtherHalf() {
        // The two halves of one double chest face east and the iron starts in the right half. The
        // pipes run past the extractor back alongside the chest, which gives items a path into the
        // other half. Both halves ending at 0 shows the extractor never delivers into its own
        // source inventory.
        BlockState left = Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.EAST).m_61124_(ChestBlock.f_51479_, ChestType.LEFT);
        level.m_46597_(at, left);
        level.m_46597_(at.m_122019_(), left.m_61124_(ChestBlock.f_51479_, ChestType.RIGHT));
        ((ChestBlockEntity) level.m_7702_(at.m_122019_())).m_6836_(0, new ItemStack(Items.f_42416_, 16));
        set(at.m_122030_(1), "item_extractor", Direction.EAST);
        set(at.m_122030_(2), "item_pipe");
        set(at.m_122030_(2).m_122019_(), "item_pipe");
        set(at.m_122030_(1).m_122019_(), "item_pipe");
        ChestBlockEntity sink = chest(at.m_122030_(3));
        ticks(16);
        assertEquals(16, count(sink, Items.f_42416_));
        assertEquals(0, count((ChestBlockEntity) level.m_7702_(at), Items.f_42416_) + count((ChestBlockEntity) level.m_7702_(at.m_122019_()), Items.f_42416_));
    }

    @Test
    void pumpMovesFluidFromTheTankBehindItUntilAPoweredValveClosesTheLine() {
        set(at, "fluid_tank");
        set(at.m_122030_(1), "fluid_pump", Direction.EAST);
        set(at.m_122030_(2), "fluid_pipe");
        set(at.m_122030_(3), "pressure_valve");
        set(at.m_122030_(4), "fluid_tank");
        assertEquals(4_000, fluids(at, Direction.EAST).fill(new FluidStack(Fluids.f_76193_, 4_000), IFluidHandler.FluidAction.EXECUTE));
        // In 20 ticks at 250 mB per 5 ticks, 4 × 250 = 1000 mB moves. The pump's own buffer ends
        // empty, so it passes on what it takes.
        ticks(20);
        assertEquals(3_000, stored(at));
        assertEquals(1_000, stored(at.m_122030_(4)), "250 mB per 5 ticks");
        assertEquals(0, stored(at.m_122030_(1)));
        // Once the block above the valve powers it, the next 20 ticks move nothing further.
        level.m_46597_(at.m_122030_(3).m_7494_(), Blocks.f_50330_.m_49966_());
        ticks(20);
        assertEquals(1_000, stored(at.m_122030_(4)), "a powered valve closes the line");
    }

    @Test
    void pumpDrawsRenewableWaterFromASourceWithTwoSourceNeighbours() {
        BlockPos back = at.m_6630_(1);
        // Three water sources in a row, each standing on a solid block, so the back source has two
        // source neighbours.
        for (BlockPos p : List.of(back, back.m_122012_(), back.m_122019_())) {
            level.m_46597_(p.m_7495_(), Blocks.f_50069_.m_49966_());
            level.m_46597_(p, Blocks.f_49990_.m_49966_());
        }
        set(back.m_122030_(1), "fluid_pump", Direction.EAST);
        set(back.m_122030_(2), "fluid_pipe");
        set(back.m_122030_(3), "fluid_tank");
        ticks(5);
        // One pump transfer in 5 ticks is 250 mB, and the source block is not consumed.
        assertEquals(250, stored(back.m_122030_(3)));
        assertTrue(level.m_6425_(back).m_76170_(), "the source stays");
        // Removing one neighbouring source leaves only one, and 10 more ticks add nothing to the
        // tank.
        level.m_46597_(back.m_122019_(), Blocks.f_50016_.m_49966_());
        ticks(10);
        assertEquals(250, stored(back.m_122030_(3)), "one neighbour is not enough");
    }

    @Test
    void conduitsConnectToWhatTheyCarryAndTakeTheirShapeFromTheMask() {
        BlockPos centre = at.m_6630_(2);
        // Solid stone beside the centre tests that plain blocks do not make a pipe connect.
        level.m_46597_(centre.m_122029_(), Blocks.f_50069_.m_49966_());
        set(centre, "item_pipe");
        BlockState alone = level.m_8055_(centre);
        // A pipe with nothing to join has mask 0 and only its core shape.
        assertEquals(0, ConduitConnections.mask(alone));
        set(centre.m_122012_(), "item_pipe");
        set(centre.m_122019_(), "fluid_pipe");
        chest(centre.m_7494_());
        BlockState joined = level.m_8055_(centre);
        assertTrue(joined.m_61143_(PipeBlock.CONNECTIONS.get(Direction.NORTH)));
        assertTrue(joined.m_61143_(PipeBlock.CONNECTIONS.get(Direction.UP)), "a chest offers an item handler");
        assertFalse(joined.m_61143_(PipeBlock.CONNECTIONS.get(Direction.SOUTH)), "fluid pipes do not join item pipes");
        assertFalse(joined.m_61143_(PipeBlock.CONNECTIONS.get(Direction.EAST)), "stone has nothing to carry");
        AABB shape = joined.m_60808_(level, centre).m_83215_();
        assertEquals(0.0, shape.f_82290_, 1e-9, "the north arm reaches the face");
        assertTrue(alone.m_60808_(level, centre).m_83215_().f_82290_ > 0.03, "the core alone stays off the faces");
        level.m_46597_(centre.m_122012_(), Blocks.f_50016_.m_49966_());
        assertFalse(level.m_8055_(centre).m_61143_(PipeBlock.CONNECTIONS.get(Direction.NORTH)));
        // An extractor joins item pipes only on its output side.
        set(centre.m_122029_().m_6630_(3), "item_pipe");
        set(centre.m_6630_(3), "item_extractor", Direction.NORTH);
        assertFalse(level.m_8055_(centre.m_122029_().m_6630_(3)).m_61143_(PipeBlock.CONNECTIONS.get(Direction.WEST)));
    }

    @Test
    void rightClickExchangesBucketsAndReportsStatus() {
        set(at, "fluid_pump", Direction.EAST);
        // A water bucket on the pump adds 1000 mB to its 8000 mB buffer and comes back empty; the
        // status line reports 1000 / 8000 mB.
        ItemStack empty = use(at, new ItemStack(Items.f_42447_));
        assertTrue(empty.m_150930_(Items.f_42446_));
        assertEquals(1_000, stored(at));
        assertTrue(player.received.stream().map(Component::getString).anyMatch(s -> s.endsWith(" | 1000 / 8000 mB")));
        set(at.m_122030_(3), "fluid_tank");
        fluids(at.m_122030_(3), null).fill(new FluidStack(Fluids.f_76193_, 1_500), IFluidHandler.FluidAction.EXECUTE);
        // An empty bucket takes 1000 of the tank's 1500 mB, leaving 500.
        assertTrue(use(at.m_122030_(3), new ItemStack(Items.f_42446_)).m_150930_(Items.f_42447_));
        assertEquals(500, stored(at.m_122030_(3)));
        // A process fluid cell empties 1,000 mB into a drum and comes back empty, and refills from it.
        set(at.m_122030_(4), "industrial_drum");
        ItemStack cell = use(at.m_122030_(4), new ItemStack(Axiom.ITEM_MAP.get("oxygen_fluid_cell").get()));
        assertTrue(cell.m_150930_(Axiom.ITEM_MAP.get("empty_fluid_cell").get()));
        assertEquals(1_000, stored(at.m_122030_(4)));
        assertTrue(use(at.m_122030_(4), cell).m_150930_(Axiom.ITEM_MAP.get("oxygen_fluid_cell").get()));
        assertEquals(0, stored(at.m_122030_(4)));
        set(at.m_122030_(5), "item_pipe");
        int before = player.received.size();
        // An empty-hand click on an item pipe sends exactly one status message.
        use(at.m_122030_(5), ItemStack.f_41583_);
        assertEquals(before + 1, player.received.size());
        assertTrue(lastMessage().startsWith("Предметная магистраль"));
    }

    @Test
    void brokenPumpKeepsItsFluidAndSpillsItsItemBuffer() {
        set(at, "fluid_pump", Direction.EAST);
        entity(at).fluidBuffer.fill(new FluidStack(Fluids.f_76193_, 8_000), IFluidHandler.FluidAction.EXECUTE);
        entity(at).itemBuffer.insertItem(0, new ItemStack(Items.f_42416_, 5), false);
        // Breaking the pump with drops turns it into an item and spills its buffered items as
        // separate entities.
        assertTrue(level.m_46961_(at, true));
        List<ItemEntity> drops = level.m_45976_(ItemEntity.class, new AABB(at).m_82400_(1));
        ItemStack pump = drops.stream().map(ItemEntity::m_32055_).filter(s -> s.m_150930_(Axiom.ITEM_MAP.get("fluid_pump").get())).findFirst().orElseThrow();
        // The dropped pump item keeps its 8000 mB under BlockEntityTag, Fluid, Amount, while the 5
        // buffered items drop as separate entities.
        assertEquals(8_000, pump.m_41737_("BlockEntityTag").m_128469_("Fluid").m_128451_("Amount"));
        assertEquals(5, drops.stream().map(ItemEntity::m_32055_).filter(s -> s.m_150930_(Items.f_42416_)).mapToInt(ItemStack::m_41613_).sum());
        level.m_46597_(at, Blocks.f_50069_.m_49966_());
        // Placing that item back, by clicking the stone set in its old spot, restores the full
        // 8000 mB in the new pump.
        use(at, pump);
        assertEquals(8_000, stored(at.m_7494_()));
        // A tank's 32,000 mB loaded into an 8,000 mB pump is cut to its capacity.
        set(at.m_122030_(2), "fluid_tank");
        entity(at.m_122030_(2)).fluidBuffer.fill(new FluidStack(Fluids.f_76193_, 32_000), IFluidHandler.FluidAction.EXECUTE);
        // Loading a tank's 32,000 mB of portable data into the 8,000 mB pump leaves exactly its
        // capacity.
        entity(at.m_7494_()).m_142466_(entity(at.m_122030_(2)).portableFluidData());
        assertEquals(8_000, stored(at.m_7494_()));
    }

    @Test
    void cargoDocksAreNineSlotBuffersWithLargeTanksFedByPipes() {
        ChestBlockEntity source = chest(at);
        set(at.m_122030_(1), "item_extractor", Direction.EAST);
        set(at.m_122030_(2), "item_pipe");
        set(at.m_122030_(3), "cargo_loading_dock");
        source.m_6836_(0, new ItemStack(Items.f_42416_, 16));
        // The extractor's 16 ticks move all 16 iron into the dock's first slot through the pipe.
        ticks(16);
        IItemHandler dock = level.m_7702_(at.m_122030_(3)).getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).resolve().orElseThrow();
        assertEquals(9, dock.getSlots());
        assertEquals(16, dock.getStackInSlot(0).m_41613_());
        // Of the 40,000 mB offered from below, only the 32,000 mB capacity is accepted.
        assertEquals(32_000, fluids(at.m_122030_(3), Direction.DOWN).fill(new FluidStack(Fluids.f_76193_, 40_000), IFluidHandler.FluidAction.EXECUTE));
        // An empty-hand click reports the dock's buffer, and the message counts the 16 items held.
        use(at.m_122030_(3), ItemStack.f_41583_);
        assertTrue(player.received.stream().map(Component::getString).anyMatch(s -> s.startsWith("Погрузка: 16 предметов в буфере.")));
    }
}
