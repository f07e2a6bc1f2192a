/*
 * Places machines the way a player does, then checks their block, menu, processing, power and
 * tuning as the server ticks. Setup takes the block under the player as ground and ticks once.
 * place uses a machine item on the ground so the machine stands one block above it, and open uses
 * an empty hand on it to get its MachineMenu. Tests feed machines through per-side item and energy
 * capabilities, advance time with tick, and read MachineEntity fields such as progress, energy,
 * burn and tuning. In each menu the 86 machine slots come before the player's 36.
 */
package dev.axiom.industrial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.axiom.industrial.core.Difficulty;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The machines: block, menu, generic processing, coal generator, automation, tuning and commissioning. */
class MachinesTest extends HostTest {
    private BlockPos ground;

    @BeforeEach
    void start() {
        ground = player.m_20183_().m_7495_();
        server.tickServer(); // loads the chunks around the player
    }

    private static ItemStack item(String id, int count) {
        // MachineEntity.stack takes bare mod ids and namespaced ids such as minecraft:redstone, as
        // the workbench test shows.
        return MachineEntity.stack(id, count);
    }

    /** The player right-clicks the given face of a block with the item put in the main hand. */
    private InteractionResult use(ItemStack held, BlockPos pos, Direction face) {
        // The held stack is set first because the click uses the main hand; the hit aims at the
        // block's centre on the given face.
        player.m_21008_(InteractionHand.MAIN_HAND, held);
        return player.f_8941_.m_7179_(player, level, held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), face, pos, false));
    }

    /** Places a machine as the player does: its item used on the top of the ground, {@code dz} blocks north. */
    private MachineEntity place(String id, int dx, int dz) {
        // Offsets are taken from the ground under the player. The block entity is read one block
        // above the block that was clicked.
        BlockPos below = ground.m_7918_(dx, 0, dz);
        use(item(id, 1), below, Direction.UP);
        return (MachineEntity) level.m_7702_(below.m_7494_());
    }

    /**
     * Places a chosen stack, such as a dropped machine carrying block entity data, above a given
     * block.
     */
    private MachineEntity place(ItemStack stack, BlockPos below) {
        use(stack, below, Direction.UP);
        return (MachineEntity) level.m_7702_(below.m_7494_());
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    private static IItemHandler items(MachineEntity machine, Direction side) {
        // A side with no handler throws, so a missing capability fails the test; the energy lookup
        // asks with a null side.
        return machine.getCapability(ForgeCapabilities.ITEM_HANDLER, side).orElseThrow(IllegalStateException::new);
    }

    private static IEnergyStorage energy(MachineEntity machine) {
        return machine.getCapability(ForgeCapabilities.ENERGY, null).orElseThrow(IllegalStateException::new);
    }

    /**
     * An empty hand on the top face opens the menu, and the assertion returns it already typed.
     */
    private MachineMenu open(MachineEntity machine) {
        use(ItemStack.f_41583_, machine.m_58899_(), Direction.UP);
        return assertInstanceOf(MachineMenu.class, player.f_36096_);
    }

    @Test
    void machineBlockFacesThePlayerOpensItsMenuAndDropsWhatItKeeps() {
        // Looking north, the lab placed at dz -3 faces SOUTH, back at the player. A clockwise
        // quarter turn gives WEST, and a left-right mirror gives NORTH.
        player.m_146922_(180F); // looking north
        MachineEntity lab = place("research_lab", 0, -3);
        BlockPos pos = lab.m_58899_();
        BlockState state = level.m_8055_(pos);
        assertEquals(Direction.SOUTH, state.m_61143_(MachineBlock.FACING));
        assertEquals(Direction.WEST, state.m_60717_(Rotation.CLOCKWISE_90).m_61143_(MachineBlock.FACING));
        assertEquals(Direction.NORTH, state.m_60715_(Mirror.LEFT_RIGHT).m_61143_(MachineBlock.FACING));
        // research_lab.json: one element from (1,0,1) to (15,14,15).
        assertEquals(new AABB(1 / 16D, 0, 1 / 16D, 15 / 16D, 14 / 16D, 15 / 16D), state.m_60812_(level, pos).m_83215_());

        // A block item and the wrench pass: the block item is placed against the machine, no menu opens.
        use(new ItemStack(Items.f_42594_), pos, Direction.EAST);
        // Stone used on the east face is placed one block east and no menu opens; the wrench
        // returns PASS and opens nothing either.
        assertTrue(level.m_8055_(pos.m_122029_()).m_60713_(Blocks.f_50652_));
        assertSame(player.f_36095_, player.f_36096_);
        assertEquals(InteractionResult.PASS, use(item("engineering_wrench", 1), pos, Direction.UP));
        assertSame(player.f_36095_, player.f_36096_);

        MachineMenu menu = open(lab);
        assertSame(lab, menu.machine);
        // Distance decides the menu: at 8.4 blocks it stays open after a tick, at 9.5 it closes.
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 8.4);
        tick(1);
        assertSame(menu, player.f_36096_);
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 9.5);
        tick(1);
        assertSame(player.f_36095_, player.f_36096_);

        // Mined with a pickaxe: the machine drops itself with its practice deadlines; its inventory spills.
        lab.practiceNext = 500;
        lab.practiceUntil = 900;
        items(lab, Direction.UP).insertItem(0, new ItemStack(Items.f_42416_, 9), false);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        assertTrue(player.f_8941_.m_9280_(pos));
        assertTrue(level.m_46859_(pos));
        List<ItemStack> drops = level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(2)).stream().map(ItemEntity::m_32055_).toList();
        ItemStack machine = drops.stream().filter(s -> s.m_150930_(Axiom.ITEM_MAP.get("research_lab").get())).findFirst().orElseThrow();
        assertEquals(500, machine.m_41737_("BlockEntityTag").m_128454_("PracticeNext"));
        assertEquals(900, machine.m_41737_("BlockEntityTag").m_128454_("PracticeUntil"));
        assertFalse(machine.m_41737_("BlockEntityTag").m_128441_("Inventory"));
        assertEquals(9, drops.stream().filter(s -> s.m_150930_(Items.f_42416_)).mapToInt(ItemStack::m_41613_).sum());
        // Placed again, the machine keeps the deadlines it carried.
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 3.5);
        // A copy of the dropped stack is placed back at the same spot, and the new block entity
        // reads both deadlines from it.
        MachineEntity again = place(machine.m_41777_(), pos.m_7495_());
        assertEquals(500, again.practiceNext);
        assertEquals(900, again.practiceUntil);
    }

    /**
     * Breaks with a fresh pickaxe, asserts the break succeeded, and returns every item within two
     * blocks.
     */
    private List<ItemStack> mine(BlockPos pos) {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        assertTrue(player.f_8941_.m_9280_(pos));
        return level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(2)).stream().map(ItemEntity::m_32055_).toList();
    }

    @Test
    void reactorControllerDropsItsSettingsOnlyWhenCold() {
        MachineEntity reactor = place("reactor_controller", 0, -3);
        MachineMenu menu = open(reactor);
        menu.m_6366_(player, 3); // rods 100 -> 90
        // Two rods are loaded so that spilled contents can be told apart from data kept on the
        // item.
        items(reactor, Direction.UP).insertItem(0, item("fuel_rod", 2), false);
        List<ItemStack> drops = mine(reactor.m_58899_());
        ItemStack controller = drops.stream().filter(s -> s.m_150930_(Axiom.ITEM_MAP.get("reactor_controller").get())).findFirst().orElseThrow();
        var tag = controller.m_41737_("BlockEntityTag");
        // A cold controller keeps only its rod setting of 90; the tag has no inventory, energy or
        // running flag.
        assertEquals(90, tag.m_128451_("Rods"));
        assertFalse(tag.m_128441_("Inventory") || tag.m_128441_("Energy") || tag.m_128471_("Running"));
        assertEquals(2, drops.stream().filter(s -> s.m_150930_(Axiom.ITEM_MAP.get("fuel_rod").get())).mapToInt(ItemStack::m_41613_).sum());

        MachineEntity hot = place("reactor_controller", 3, -3);
        // At 300 the reactor is hot: mining drops no controller and marks it melted.
        hot.reactor.temperature = 300;
        assertTrue(mine(hot.m_58899_()).stream().noneMatch(s -> s.m_150930_(Axiom.ITEM_MAP.get("reactor_controller").get())));
        assertTrue(hot.reactor.melted);
    }

    @Test
    void menuHoldsTheMachineSlotsAndRoutesButtonsAndShiftClicks() {
        MachineEntity matrix = place("assembly_matrix", 0, -3);
        MachineMenu menu = open(matrix);
        // The matrix lacks the engineering layout, so slot 83 is inactive there but active on the
        // crusher.
        assertEquals(81 + 1 + 1 + 3 + 36, menu.f_38839_.size());
        assertFalse(menu.engineeringLayout);
        assertFalse(menu.m_38853_(83).m_6659_()); // slots 83-85 belong to the engineering layout
        assertTrue(open(place("crusher", 4, -3)).m_38853_(83).m_6659_());
        // Opened again because opening the crusher replaced the current menu.
        menu = open(matrix);
        // Recipe buttons: 1 next, 0 previous, wrapping both ways and restarting the progress.
        matrix.progress = 40;
        // Next goes 0 to 1, and next again wraps to 0, so the matrix has two recipes. Previous
        // from 0 wraps to the End key recipe. Each change resets progress from 40 to 0, and id 50
        // is refused.
        assertTrue(menu.m_6366_(player, 1));
        assertEquals(1, matrix.selected);
        assertEquals(0, matrix.progress);
        assertTrue(menu.m_6366_(player, 1));
        assertEquals(0, matrix.selected);
        assertTrue(menu.m_6366_(player, 0));
        assertEquals("assemble_end_access_key", menu.selectedRecipe().id());
        assertFalse(menu.m_6366_(player, 50));

        // Shift-click: player items go into the inputs (the fuel slot takes nothing here); the output only goes out.
        player.m_150109_().m_6836_(9, new ItemStack(Items.f_42413_, 5));
        // Menu slot 86 is player inventory slot 9, so its five coal go into input 0.
        menu.m_7648_(player, 86);
        assertEquals(5, matrix.inventory.getStackInSlot(0).m_41613_());
        assertTrue(matrix.inventory.getStackInSlot(MachineEntity.FUEL).m_41619_());
        // The output takes nothing inserted, yet a shift-click moves all three rods out into the
        // player inventory, counted across every slot.
        assertFalse(menu.m_38853_(MachineEntity.OUTPUT).m_5857_(new ItemStack(Items.f_42413_)));
        matrix.inventory.setStackInSlot(MachineEntity.OUTPUT, item("fuel_rod", 3));
        menu.m_7648_(player, MachineEntity.OUTPUT);
        assertTrue(matrix.inventory.getStackInSlot(MachineEntity.OUTPUT).m_41619_());
        int rods = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) if (player.m_150109_().m_8020_(i).m_150930_(Axiom.ITEM_MAP.get("fuel_rod").get())) rods += player.m_150109_().m_8020_(i).m_41613_();
        assertEquals(3, rods);
        // A burner's fuel slot takes the fuel first.
        player.m_150109_().m_6836_(9, new ItemStack(Items.f_42413_, 5));
        MachineEntity generator = place("coal_generator", 2, -3);
        MachineMenu generatorMenu = open(generator);
        // For the coal generator, the same shift-click puts the coal in the fuel slot instead of
        // an input.
        generatorMenu.m_7648_(player, 86);
        assertEquals(5, generator.inventory.getStackInSlot(MachineEntity.FUEL).m_41613_());

        // Removing the machine closes the menu.
        level.m_7471_(generator.m_58899_(), false);
        // The close is checked after one tick, not at the moment of removal.
        tick(1);
        assertSame(player.f_36095_, player.f_36096_);
    }

    @Test
    void genericProcessRunsItsTicksChargesItsEnergyAndFillsTheOutput() {
        MachineEntity matrix = place("assembly_matrix", 0, -3);
        assertNull(PlantLayouts.get("assembly_matrix")); // a single block is the whole machine
        ProcessRecipe recipe = matrix.recipe(); // assemble_fuel_rod: 200 ticks, 128 FE, 1 steel + 2 raw uranium
        assertEquals("assemble_fuel_rod", recipe.id());
        IItemHandler top = items(matrix, Direction.UP);
        assertTrue(top.insertItem(0, item("steel_ingot", 1), false).m_41619_());
        assertTrue(top.insertItem(1, item("raw_uranium", 1), false).m_41619_());
        // One uranium of two does not meet the recipe, so status stays 0 and no energy is drawn.
        tick(5); // short of uranium: nothing runs, no energy is asked for
        assertEquals(0, matrix.progress);
        assertEquals(0, matrix.processStatus);
        assertTrue(top.insertItem(1, item("raw_uranium", 1), false).m_41619_());
        // The inputs are complete but there is no energy: progress stays 0 and status is 1.
        tick(5); // no energy stalls it
        assertEquals(0, matrix.progress);
        assertEquals(1, matrix.processStatus);
        // Only 2,000,000 of the 3,000,000 offered is taken.
        assertEquals(2_000_000, energy(matrix).receiveEnergy(3_000_000, false));
        // At 199 of 200 ticks the output is still empty. The next tick outputs one rod, takes the
        // inputs and resets progress. The whole run costs 200 x 128 = 25,600 FE.
        tick(199);
        assertEquals(199, matrix.progress);
        assertTrue(matrix.inventory.getStackInSlot(MachineEntity.OUTPUT).m_41619_());
        tick(1);
        assertEquals(0, matrix.progress);
        assertTrue(ItemStack.m_41728_(item("fuel_rod", 1), matrix.inventory.getStackInSlot(MachineEntity.OUTPUT)));
        assertTrue(matrix.inventory.getStackInSlot(0).m_41619_() && matrix.inventory.getStackInSlot(1).m_41619_());
        assertEquals(2_000_000 - 200 * 128, matrix.energy);

        // Taking an input out part-way resets the progress.
        top.insertItem(0, item("steel_ingot", 1), false);
        top.insertItem(1, item("raw_uranium", 2), false);
        tick(50);
        assertEquals(50, matrix.progress);
        MachineMenu menu = open(matrix);
        // Shift-clicking menu slot 1 takes the uranium out, and on the next tick the incomplete
        // inputs reset progress from 50 to 0.
        menu.m_7648_(player, 1);
        tick(1);
        assertEquals(0, matrix.progress);

        // A full output stops the process before it charges anything.
        matrix.inventory.setStackInSlot(MachineEntity.OUTPUT, item("fuel_rod", 64));
        top.insertItem(1, item("raw_uranium", 2), false);
        int energy = matrix.energy;
        tick(3);
        assertEquals(3, matrix.processStatus);
        assertEquals(energy, matrix.energy);
    }

    @Test
    void zeroEnergyResearchWorkbenchRunsFree() {
        MachineEntity bench = place("research_workbench", 0, -3);
        // With fe 0, exactly 100 ticks produce the chip while energy and burn stay 0.
        assertEquals(0, bench.recipe().fe()); // assemble_calibration_chip: 100 ticks, 2 redstone + 1 copper ingot
        IItemHandler top = items(bench, Direction.UP);
        top.insertItem(0, item("minecraft:redstone", 2), false);
        top.insertItem(1, new ItemStack(Items.f_151052_), false);
        tick(100);
        assertTrue(ItemStack.m_41728_(item("calibration_chip", 1), bench.inventory.getStackInSlot(MachineEntity.OUTPUT)));
        assertEquals(0, bench.energy);
        assertEquals(0, bench.burn);
    }

    @Test
    void coalGeneratorBurnsFuelIntoItsBufferAndPushesItEveryTenTicks() {
        MachineEntity generator = place("coal_generator", 0, -3);
        // Every side, and the null side, exposes only the fuel slot.
        for (Direction side : new Direction[]{null, Direction.UP, Direction.DOWN, Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST})
            assertEquals(1, items(generator, side).getSlots());
        assertTrue(items(generator, Direction.NORTH).insertItem(0, new ItemStack(Items.f_42413_), false).m_41619_());
        assertEquals(1, generator.inventory.getStackInSlot(MachineEntity.FUEL).m_41613_());
        // The first tick takes the coal, starts a 1600-tick burn and makes 80 FE, leaving 1599 and
        // 80. After 102 more ticks, 80 x 103 = 8240 is capped at 8192, with 1600 - 103 = 1497 burn
        // left.
        tick(1);
        assertEquals(80, generator.energy);
        assertEquals(1599, generator.burn);
        assertTrue(generator.inventory.getStackInSlot(MachineEntity.FUEL).m_41619_());
        tick(102);
        assertEquals(8192, generator.energy);
        assertEquals(1497, generator.burn);
        tick(20); // full: it burns nothing more
        assertEquals(8192, generator.energy);
        assertEquals(1497, generator.burn);

        // The lab placed east gets the whole buffer in one push, on a tick whose game time is a
        // multiple of 10, and the generator is left empty.
        MachineEntity lab = place("research_lab", 1, -3); // east of the generator
        int pushedAt = -1;
        for (int i = 0; i < 10 && pushedAt < 0; i++) {
            tick(1);
            if (lab.energy > 0) pushedAt = (int) (level.m_46467_() % 10);
        }
        assertEquals(0, pushedAt);
        assertEquals(8192, lab.energy);
        assertEquals(0, generator.energy);
    }

    @Test
    void automationFeedsInputsAndFuelPerSideAndEnergyFollowsTheMachineKind() {
        MachineEntity lab = place("research_lab", 0, -3);
        IItemHandler top = items(lab, Direction.UP);
        // All 86 slots are exposed on top but each keeps its role: the output returns the inserted
        // ingot, and an input accepts but will not give back.
        assertEquals(86, top.getSlots());
        assertEquals(1, top.insertItem(MachineEntity.OUTPUT, item("steel_ingot", 1), false).m_41613_());
        assertTrue(top.insertItem(0, item("steel_ingot", 1), false).m_41619_());
        assertTrue(top.extractItem(0, 1, false).m_41619_());
        lab.inventory.setStackInSlot(MachineEntity.OUTPUT, item("maintenance_kit", 1));
        // From the north the output can be taken, while the lab's fuel slot refuses coal.
        assertEquals(1, items(lab, Direction.NORTH).extractItem(MachineEntity.OUTPUT, 1, false).m_41613_());
        assertEquals(1, items(lab, Direction.NORTH).insertItem(MachineEntity.FUEL, new ItemStack(Items.f_42413_), false).m_41613_());

        MachineEntity kiln = place("primitive_kiln", 2, -3);
        // The kiln's north side exposes only the fuel slot, and its top feeds the inputs.
        assertEquals(1, items(kiln, Direction.NORTH).getSlots());
        assertTrue(items(kiln, Direction.NORTH).insertItem(0, new ItemStack(Items.f_42413_, 3), false).m_41619_());
        assertEquals(3, kiln.inventory.getStackInSlot(MachineEntity.FUEL).m_41613_());
        assertTrue(items(kiln, Direction.UP).insertItem(0, new ItemStack(Items.f_42416_, 2), false).m_41619_());
        assertEquals(2, kiln.inventory.getStackInSlot(0).m_41613_());

        // Energy: others take up to 2,000,000 and give none; burners take none; producers only give.
        assertEquals(2_000_000, energy(lab).receiveEnergy(3_000_000, false));
        assertEquals(0, energy(lab).extractEnergy(10, false));
        assertEquals(0, energy(kiln).receiveEnergy(100, false));
        MachineEntity generator = place("coal_generator", -2, -3);
        // The generator gives from its 500 FE but will not take any.
        generator.energy = 500;
        assertEquals(0, energy(generator).receiveEnergy(100, false));
        assertEquals(100, energy(generator).extractEnergy(100, false));

        // A vanilla hopper put on top of the generator feeds its fuel slot.
        use(new ItemStack(Blocks.f_50332_), generator.m_58899_(), Direction.UP);
        var hopper = (net.minecraft.world.level.block.entity.HopperBlockEntity) level.m_7702_(generator.m_58899_().m_7494_());
        hopper.m_6836_(0, new ItemStack(Items.f_42413_, 2));
        tick(10);
        assertTrue(hopper.m_7983_());
        assertTrue(generator.burn > 0);
        for (int i = 0; i < MachineEntity.INPUTS; i++) assertTrue(generator.inventory.getStackInSlot(i).m_41619_());
    }

    @Test
    void tuningButtonsSetTheModeAndCommissioningTakesAChipAndPaidCalibration() {
        MachineEntity table = place("naval_research_table", 0, -3); // design_workboat: 400 ticks, 128 FE, 8 steel
        assertTrue(table.tuning.requiresCommissioning());
        player.m_150109_().m_6836_(9, item("steel_ingot", 8));
        player.m_150109_().m_6836_(10, item("calibration_chip", 2));
        MachineMenu menu = open(table);
        // Shift-clicks from the player's first two inventory slots, which follow the 86 machine slots.
        menu.m_7648_(player, 86);
        menu.m_7648_(player, 87);
        assertEquals(8, table.inventory.getStackInSlot(0).m_41613_());
        assertEquals(2, table.inventory.getStackInSlot(1).m_41613_());
        // 1600 FE covers calibration exactly, at 8 FE a tick for 200 ticks.
        energy(table).receiveEnergy(1600, false);
        tick(3);
        assertEquals(3, table.tuning.status); // commissioning needed, nothing spent
        assertEquals(1600, table.energy);

        // Out of the window (regulation 50 - 20 against target 50 +- 15): the chip is not taken.
        for (int i = 0; i < 4; i++) assertTrue(menu.m_6366_(player, 21));
        // Each press of 21 lowers value 48 by 5, so four presses take it from 50 to 30.
        assertEquals(30, menu.value(48));
        assertTrue(menu.m_6366_(player, 23));
        assertFalse(table.tuning.calibrating);
        // Four presses of 22 bring it back to 50. Two more presses of 23 then start calibration,
        // and one chip is used.
        for (int i = 0; i < 4; i++) menu.m_6366_(player, 22);
        menu.m_6366_(player, 23);
        menu.m_6366_(player, 23);
        assertTrue(table.tuning.calibrating);
        assertEquals(1, table.inventory.getStackInSlot(1).m_41613_());
        // After 199 ticks, 1600 - 1592 = 8 FE remain and the table is not yet commissioned; the
        // 200th tick spends the last 8.
        tick(199);
        assertFalse(table.tuning.commissioned);
        assertEquals(1600 - 199 * 8, table.energy);
        tick(1);
        assertTrue(table.tuning.commissioned);
        assertEquals(0, table.energy);
        energy(table).receiveEnergy(1_000_000, false);
        // Once commissioned, a work tick advances progress by 1 for the full 128 FE.
        tick(1);
        assertEquals(1, table.progress);
        assertEquals(1_000_000 - 128, table.energy);

        // Speed 75 costs ceil(128 x 0.75) = 96 FE a tick and advances three ticks in four; precision 95 costs less.
        menu.m_6366_(player, 17);
        assertEquals(75, menu.value(46));
        // Four ticks are each charged 96, 384 in all, but progress moves only three steps, from 1
        // to 4.
        tick(4);
        assertEquals(4, table.progress);
        assertEquals(1_000_000 - 128 - 4 * 96, table.energy);
        // Button 19 sets precision to 95. After it, the tuning reports manual, and button 18 puts
        // speed back to 100.
        menu.m_6366_(player, 19);
        assertEquals(95, table.tuning.precision);
        int before = table.energy;
        tick(1);
        assertEquals(94, before - table.energy); // ceil(128 x 0.75 x 195/200)
        assertTrue(table.tuning.manual);
        menu.m_6366_(player, 18);
        assertEquals(100, table.tuning.speed);
    }

    @Test
    void casualWorldsSkipCommissioning() {
        // Choosing CASUAL before placement removes the need for commissioning: eight steel and
        // energy give a workboat in 400 ticks without commissioning.
        WorldDifficulty.get(server).choose(Difficulty.CASUAL.ordinal());
        MachineEntity table = place("naval_research_table", 0, -3);
        assertFalse(table.tuning.requiresCommissioning());
        items(table, Direction.UP).insertItem(0, item("steel_ingot", 8), false);
        energy(table).receiveEnergy(1_000_000, false);
        tick(400);
        assertTrue(ItemStack.m_41728_(item("workboat_vehicle", 1), table.inventory.getStackInSlot(MachineEntity.OUTPUT)));
        assertFalse(table.tuning.commissioned);
    }
}
