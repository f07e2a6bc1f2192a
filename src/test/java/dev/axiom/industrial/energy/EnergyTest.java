/*
 * Tests the energy network, batteries and their menu by building short cable lines east of a site
 * beside the player, placing blocks directly and setting saved values with load().
 * EnergyNetwork.deliver is called directly to push a known amount, and EnergyNetwork.reading
 * reports a line's loss, received energy and current; ticks() lets generators and batteries act on
 * their own. A line's current budget covers a half-second interval, which is why the first test
 * ticks ten times before the line carries again. Batteries have a per-tick budget shared by all
 * sides, a reserve and four modes. The last tests cover the battery menu, breaking and re-placing
 * a charged battery, and the tablet's printed reading.
 */
package dev.axiom.industrial.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.HostTest;
import dev.axiom.industrial.MachineEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The cable network, batteries, their menu, drops and the line readings, through the host. */
class EnergyTest extends HostTest {
    /** The build site, next to the player so menus stay in reach. */
    private BlockPos at;

    @BeforeEach
    void start() {
        at = player.m_20183_().m_7918_(2, 0, 0);
    }

    private static Block block(String id) { return Axiom.BLOCK_MAP.get(id).get(); }

    /**
     * Places the block's default state directly, with no player, so no item placement code runs.
     */
    private void set(BlockPos pos, String id) { level.m_46597_(pos, block(id).m_49966_()); }

    private void ticks(int n) { for (int i = 0; i < n; i++) server.tickServer(); }

    /**
     * Reads the energy capability on one side, where null asks for the side-less view; orElseThrow
     * fails the test if the block exposes none.
     */
    private IEnergyStorage energy(BlockPos pos, Direction side) {
        return level.m_7702_(pos).getCapability(ForgeCapabilities.ENERGY, side).resolve().orElseThrow();
    }

    private BatteryEntity battery(BlockPos pos) { return (BatteryEntity) level.m_7702_(pos); }

    /**
     * Loads saved-data keys straight into the block entity, bypassing buttons, so a test can set
     * energy, mode and reserve at once and see how loading clamps them.
     */
    private void load(BlockPos pos, int energy, int mode, int reserve) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Energy", energy); tag.m_128405_("Mode", mode); tag.m_128405_("Reserve", reserve);
        level.m_7702_(pos).m_142466_(tag);
    }

    /** The player right-clicks the block face with the stack in the main hand. */
    private void use(BlockPos pos, Direction face, ItemStack stack) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        player.f_8941_.m_7179_(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), face, pos, false));
    }

    /** A line of {@code n} cables east of {@code from}, returning the position after the last cable. */
    private BlockPos line(BlockPos from, String cable, int n) {
        // Cables go at offsets 1 to n, and the returned position n + 1 is where the consumer goes;
        // n = 8 returns the ninth block east.
        for (int i = 1; i <= n; i++) set(from.m_122030_(i), cable);
        return from.m_122030_(n + 1);
    }

    @Test
    void cableNetworkChargesLineLossAndCurrentLimits() {
        // 8 thin cables: 30,000 J in 0.5 s is 60 A; loss 8 J; then a second source on the same line is
        // held to the 20 A left under the 80 A limit.
        BlockPos crusher = line(at, "energy_cable", 8);
        set(at, "coal_generator"); set(crusher, "crusher");
        MachineEntity generator = (MachineEntity) level.m_7702_(at);
        // One push of 30,000 J: 8 J are lost, 1 per thin cable, and 29,992 arrive.
        assertEquals(30_000, EnergyNetwork.deliver(level, generator, List.of(at), 30_000, true));
        assertEquals(29_992, energy(crusher, null).getEnergyStored());
        // The reading at the source records that loss and the amount received this interval.
        EnergyNetwork.Reading source = EnergyNetwork.reading(level, at);
        assertEquals(8, source.lostJoules());
        assertEquals(29_992, source.receivedJoules());
        // The second generator feeds the same line through an extra cable beside the first cable.
        BlockPos second = at.m_122012_();
        set(second, "coal_generator");
        set(at.m_122030_(1).m_122012_(), "energy_cable");
        // Only 10,000 of 100,000 get through: 30,000 J counted as 60 A means 500 J per amp per
        // interval, and the 20 A left gives 10,000 J.
        assertEquals(10_000, EnergyNetwork.deliver(level, (MachineEntity) level.m_7702_(second), List.of(second), 100_000, true));
        EnergyNetwork.Reading cable = EnergyNetwork.reading(level, at.m_122030_(2));
        // The line now carries 80 A and is flagged as limited.
        assertTrue(cable.limited());
        assertEquals(80.0, cable.amps(), 1e-5);
        // The first generator gets nothing more through within the same interval.
        assertEquals(0, EnergyNetwork.deliver(level, generator, List.of(at), 1_000, true), "the line is full this interval");
        // The next interval the line carries again.
        ticks(10);
        // Ten ticks make one half-second interval, after which the budget is free again.
        assertTrue(EnergyNetwork.deliver(level, generator, List.of(at), 1_000, true) > 0);
    }

    @Test
    void heavyCableLosesLessAndConsumersComeBeforeBatteries() {
        // The same 8-cable run in heavy cable loses nothing at 30,000 J, so all of it arrives.
        BlockPos crusher = line(at, "heavy_energy_cable", 8);
        set(at, "coal_generator"); set(crusher, "crusher");
        assertEquals(30_000, EnergyNetwork.deliver(level, level.m_7702_(at), List.of(at), 30_000, true));
        assertEquals(30_000, energy(crusher, null).getEnergyStored());
        // A crusher 1,000 short of full and two batteries on the same cable: the crusher fills first.
        BlockPos base = at.m_122030_(20);
        BlockPos consumer = line(base, "energy_cable", 2);
        set(base, "coal_generator"); set(consumer, "crusher");
        set(base.m_122030_(1).m_122012_(), "energy_battery");
        set(base.m_122030_(2).m_122019_(), "energy_battery");
        // 1,999,000 FE puts the crusher 1,000 short of its 2,000,000 capacity.
        energy(consumer, null).receiveEnergy(1_999_000, false);
        // Of 4,000 J, 1,000 fills the crusher first, and the other 3,000 end up in the two
        // batteries together.
        assertEquals(4_000, EnergyNetwork.deliver(level, level.m_7702_(base), List.of(base), 4_000, true));
        assertEquals(2_000_000, energy(consumer, null).getEnergyStored());
        assertEquals(3_000, battery(base.m_122030_(1).m_122012_()).energy() + battery(base.m_122030_(2).m_122019_()).energy());
    }

    @Test
    void aBurningGeneratorChargesABatteryThroughACableOnItsOwnTicks() {
        BlockPos battery = line(at, "energy_cable", 1);
        set(at, "coal_generator"); set(battery, "energy_battery");
        // One fuel item goes in through the generator's top-side item handler, and the generator
        // then burns it on its own ticks.
        level.m_7702_(at).getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).resolve().orElseThrow()
                .insertItem(0, new ItemStack(Items.f_42413_), false);
        ticks(20);
        MachineEntity generator = (MachineEntity) level.m_7702_(at);
        assertTrue(battery(battery).energy() > 0, "the generator pushed into the battery");
        // 20 ticks at 80 FE each make 1,600 FE, and whatever is not in the battery is still in the
        // generator's buffer.
        assertEquals(20 * 80, battery(battery).energy() + generator.energy, "80 FE a tick, none lost on one cable");
    }

    @Test
    void batteryStoresWithAPerTickBudgetModesReserveAndRedstone() {
        set(at, "energy_battery");
        BatteryEntity battery = battery(at);
        // A simulated receive is capped by the 8,192 per-tick budget and stores nothing.
        assertEquals(8_192, energy(at, Direction.UP).receiveEnergy(99_999, true));
        assertEquals(0, battery.energy());
        int taken = 0;
        // Six sides ask for 4,000 each and get 4,000 + 4,000 + 192 and then 0 for the rest, 8,192
        // in all.
        for (Direction side : Direction.values()) taken += energy(at, side).receiveEnergy(4_000, false);
        assertEquals(8_192, taken, "the 8,192 FE budget is shared by all sides");
        ticks(1);
        // After a tick a full 4,000 is taken again.
        assertEquals(4_000, energy(at, Direction.DOWN).receiveEnergy(4_000, false), "the budget resets each tick");
        // Mode 0 with a 25 % reserve: 600,000 is above the 500,000 reserve, so the whole 8,192
        // output budget is used.
        load(at, 600_000, 0, 25);
        int out = 0;
        for (Direction side : Direction.values()) out += energy(at, side).extractEnergy(4_000, false);
        assertEquals(8_192, out);
        assertEquals(591_808, battery.energy());
        // Out-of-range values are clamped on load: energy to 2,000,000, mode 7 to 3, and reserve
        // 60 to 50.
        load(at, 3_000_000, 7, 60);
        assertEquals(List.of(2_000_000, 3, 50), List.of(battery.energy(), battery.mode(), battery.reserve()), "loaded values are clamped");
        // At 500,010 with a 25 % reserve, only the 10 above 500,000 can be drawn.
        load(at, 500_010, 0, 25);
        assertEquals(10, energy(at, null).extractEnergy(1_000, false), "a quarter of 2,000,000 stays as reserve");
        // Modes: receive only, extract only, none, both.
        battery.button(0);
        assertTrue(energy(at, null).canReceive()); assertFalse(energy(at, null).canExtract());
        battery.button(0);
        assertFalse(energy(at, null).canReceive()); assertTrue(energy(at, null).canExtract());
        battery.button(0);
        assertFalse(energy(at, null).canReceive()); assertFalse(energy(at, null).canExtract());
        battery.button(0);
        assertEquals(0, battery.mode());
        // A redstone signal from the block above stops output but still lets energy in.
        level.m_46597_(at.m_7494_(), Blocks.f_50330_.m_49966_());
        assertTrue(energy(at, null).canReceive());
        assertFalse(energy(at, null).canExtract(), "redstone refuses output");
        assertEquals(0, energy(at, null).extractEnergy(100, false));
    }

    @Test
    void batteryDischargesIntoTheNetworkEveryTenTicksButNotIntoBatteriesAndShowsCharge() {
        BlockPos crusher = line(at, "energy_cable", 1);
        set(at, "energy_battery"); set(crusher, "crusher");
        BlockPos other = at.m_122030_(1).m_122012_();
        set(other, "energy_battery");
        // Mode 2 is extract only; reserve 0 and 1,000,000 stored.
        load(at, 1_000_000, 2, 0);
        // Discharge happens once every 10 ticks as one push of 8,192.
        ticks(10);
        assertEquals(8_192, energy(crusher, null).getEnergyStored(), "one push of 8,192 FE over a short cable");
        assertEquals(1_000_000 - 8_192, battery(at).energy());
        // The neighbouring battery stays empty because one battery never charges another.
        assertEquals(0, battery(other).energy(), "batteries never charge batteries");
        // CHARGE reads 2 at 991,808 of 2,000,000, 0 on the empty battery, and 4 once full further
        // down.
        assertEquals(2, level.m_8055_(at).m_61143_(BatteryBlock.CHARGE));
        assertEquals(0, level.m_8055_(other).m_61143_(BatteryBlock.CHARGE));
        // Nine more ticks still fall before the next push.
        ticks(9);
        assertEquals(8_192, energy(crusher, null).getEnergyStored(), "nothing between pushes");
        // A redstone signal on the north side stops the discharge.
        level.m_46597_(at.m_122012_(), Blocks.f_50330_.m_49966_());
        ticks(10);
        assertEquals(8_192, energy(crusher, null).getEnergyStored(), "a powered battery does not discharge");
        // Full battery: after a tick the block state shows CHARGE 4.
        load(at, 2_000_000, 0, 0);
        ticks(1);
        assertEquals(4, level.m_8055_(at).m_61143_(BatteryBlock.CHARGE));
    }

    @Test
    void rightClickOpensTheBatteryMenuWhoseButtonsCycleModeAndReserve() {
        set(at, "energy_battery");
        // Full charge, so the menu's energy value can be checked at 2,000,000.
        load(at, 2_000_000, 0, 0);
        use(at, Direction.UP, ItemStack.f_41583_);
        BatteryMenu menu = assertInstanceOf(BatteryMenu.class, player.f_36096_);
        assertEquals(2_000_000, menu.energy());
        int[] reserves = new int[4];
        // Button 1 steps the reserve through 25, 50 and 75 and back to 0.
        for (int i = 0; i < 4; i++) { assertTrue(menu.m_6366_(player, 1)); reserves[i] = menu.reserve(); }
        assertEquals(List.of(25, 50, 75, 0), List.of(reserves[0], reserves[1], reserves[2], reserves[3]));
        // Button 0 moves the mode from 0 to 1.
        assertTrue(menu.m_6366_(player, 0));
        assertEquals(1, battery(at).mode());
        // Any other button id is refused.
        assertFalse(menu.m_6366_(player, 2), "only buttons 0 and 1 exist");
        // 9.5 blocks away the player is out of menu reach, so the button is refused and the mode
        // stays 1.
        player.m_6034_(at.m_123341_() + 9.5, at.m_123342_(), at.m_123343_() + 0.5);
        assertFalse(menu.m_6875_(player));
        assertFalse(menu.m_6366_(player, 0), "out of reach");
        assertEquals(1, battery(at).mode());
    }

    @Test
    void brokenBatteryDropsItselfWithChargeAndIsRestoredWhenPlacedBack() {
        set(at, "energy_battery");
        // Distinct values for energy, mode and reserve, so each can be checked after the round
        // trip.
        load(at, 1_234_567, 2, 50);
        IEnergyStorage old = energy(at, null);
        // A survival player mines it with a pickaxe.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        // Mining runs through the player's own game-mode handler, as in survival play.
        assertTrue(player.f_8941_.m_9280_(at));
        // A handle taken before the block was broken moves no energy afterwards.
        assertEquals(0, old.extractEnergy(1_000, false), "a handle kept from the removed battery is inert");
        // The first block a survival player mines may also drop the mining collectible, so only batteries count.
        List<ItemEntity> drops = level.m_45976_(ItemEntity.class, new AABB(at).m_82400_(1)).stream()
                .filter(e -> e.m_32055_().m_150930_(block("energy_battery").m_5456_())).toList();
        assertEquals(1, drops.size());
        ItemStack item = drops.get(0).m_32055_();
        assertEquals(1, item.m_41741_());
        // The drop keeps the energy under its BlockEntityTag.
        assertEquals(1_234_567, item.m_41737_("BlockEntityTag").m_128451_("Energy"));
        List<Component> tooltip = new ArrayList<>();
        item.m_41720_().m_7373_(item, level, tooltip, (TooltipFlag) () -> false);
        assertTrue(tooltip.stream().anyMatch(line -> line.getString().equals("1,234,567 / 2 000 000 FE")));
        // Stone at the old spot; clicking its top places the battery on the block above.
        level.m_46597_(at, Blocks.f_50069_.m_49966_());
        use(at, Direction.UP, item);
        BatteryEntity placed = battery(at.m_7494_());
        // All three values come back from the item's tag, and the placed item is used up.
        assertEquals(1_234_567, placed.energy());
        assertEquals(2, placed.mode());
        assertEquals(50, placed.reserve());
        assertTrue(item.m_41619_());
    }

    @Test
    void tabletOnACablePrintsTheLineReading() {
        // Same 8-cable line and 30,000 J push as the first test, so the cable carries 60 A of its
        // 80 A.
        BlockPos crusher = line(at, "energy_cable", 8);
        set(at, "coal_generator"); set(crusher, "crusher");
        EnergyNetwork.deliver(level, level.m_7702_(at), List.of(at), 30_000, true);
        int before = player.received.size();
        // The tablet is used on the fourth cable, in the middle of the line.
        use(at.m_122030_(4), Direction.UP, new ItemStack(Axiom.ITEM_MAP.get("diagnostic_tablet").get()));
        List<String> lines = player.received.subList(before, player.received.size()).stream().map(Component::getString).toList();
        // Exactly two chat lines: the line's rating and current first, then resistance per metre
        // and heat loss.
        assertEquals(2, lines.size());
        assertEquals("ЭЛЕКТРОЛИНИЯ / 1 кВ DC / 16 мм² / 60.0 из 80 А", lines.get(0));
        assertTrue(lines.get(1).startsWith("R: 0.00109 Ом/м / тепловые потери: 3.94 Вт/м."), lines.get(1));
    }
}
