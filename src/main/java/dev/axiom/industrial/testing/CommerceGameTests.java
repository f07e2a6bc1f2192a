/*
 * Game tests for the commerce features, run in the "axiom" namespace with unprefixed template
 * names. They cover purchase packet encoding, account limits and persistence, trade computer
 * selling, buying, ownership and reload, grid export meter payment, and cable, pipe and
 * food-pricing behaviour, plus a commercial power plant. Each test places its blocks through the
 * helper methods below and checks exact balances, energy and stack counts. The cable and pipe
 * tests poll their condition over a longer tick budget, while the others finish within one run.
 */
package dev.axiom.industrial.testing;

import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.commerce.CommerceNetwork;
import dev.axiom.industrial.commerce.CulinaryItems;
import dev.axiom.industrial.commerce.EconomyLedger;
import dev.axiom.industrial.commerce.MarketCatalog;
import dev.axiom.industrial.commerce.TradeBlockEntity;
import dev.axiom.industrial.commerce.TradeMenu;
import dev.axiom.industrial.logistics.LogisticsEntity;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class CommerceGameTests {
    /**
     * Each call makes a fresh random UUID, so two calls give two distinct fake players; the
     * ownership test relies on this to get an owner and a stranger.
     */
    private static FakePlayer player(GameTestHelper h) { return FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "TradeTester")); }
    /**
     * Places the block registered under id at a structure-relative position, then takes its block
     * entity and claims it for owner. The cast assumes the id names a trade block.
     */
    private static TradeBlockEntity trade(GameTestHelper h, String id, int x, int y, int z, UUID owner) {
        BlockPos p = h.m_177449_(new BlockPos(x, y, z));
        h.m_177100_().m_46597_(p, Axiom.BLOCK_MAP.get(id).get().m_49966_());
        TradeBlockEntity t = (TradeBlockEntity) h.m_177100_().m_7702_(p); t.claim(owner); return t;
    }
    /**
     * Returns the index of the first catalog offer with this id, because purchases are addressed
     * by index rather than by id; an absent id fails the test immediately.
     */
    private static int offer(String id) { for (int i = 0; i < MarketCatalog.offers().size(); i++) if (MarketCatalog.offers().get(i).id().equals(id)) return i; throw new AssertionError("Missing offer " + id); }

    @GameTest(m_177046_ = "test_empty")
    public static void largeCatalogPurchaseIndicesSurviveNetworkEncoding(GameTestHelper h) {
        // The indices include values past 127 and 255 (256, 4096), so an encoding that keeps too
        // few bits would fail to round-trip.
        for (int offer : new int[]{0, 52, 95, 256, 4096}) {
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                // The first and last constructor arguments stay fixed, so any difference after
                // decoding comes from the offer index.
                CommerceNetwork.Purchase sent = new CommerceNetwork.Purchase(127, offer, 64);
                sent.encode(buffer);
                CommerceNetwork.Purchase received = CommerceNetwork.Purchase.decode(buffer);
                // Equality of the decoded record against the sent one stands in for a
                // field-by-field comparison.
                h.m_246336_(sent.equals(received), "Market packet truncated its offer index");
            } finally { buffer.release(); }
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void accountsPersistAndRejectInvalidOrOverflowingPayments(GameTestHelper h) {
        // A fresh ledger holds no accounts; alice and bob check that money stays separate per
        // owner.
        EconomyLedger ledger = new EconomyLedger(); UUID alice = UUID.randomUUID(), bob = UUID.randomUUID();
        // A negative credit, a negative debit and an overdraft from a zero balance must each be
        // refused without changing the account.
        h.m_246336_(!ledger.credit(alice, -1, 0) && !ledger.debit(alice, -1) && !ledger.debit(alice, 1), "Invalid payment changed account");
        // The third credit argument is metered export, so alice gets balance 120 - 32 = 88, earned
        // 120, spent 32 and exported 81,920.
        h.m_246336_(ledger.credit(alice, 120, 81_920) && ledger.debit(alice, 32), "Valid transaction failed");
        h.m_246336_(ledger.account(alice).balance == 88 && ledger.account(bob).balance == 0, "Balances leaked across owners");
        // The ledger is saved to a tag and loaded into a new instance, so all four counters must
        // come through serialization.
        EconomyLedger saved = EconomyLedger.load(ledger.m_7176_(new CompoundTag()));
        h.m_246336_(saved.account(alice).balance == 88 && saved.account(alice).earned == 120 && saved.account(alice).spent == 32
            && saved.account(alice).exported == 81_920, "Ledger reload changed balances or metering");
        // A balance of 9,000,000,000,000 is accepted, but adding 1 more or Long.MAX_VALUE is
        // refused, so 9e12 acts as the wallet ceiling.
        h.m_246336_(saved.credit(bob, 9_000_000_000_000L, 0) && !saved.credit(bob, 1, 0) && !saved.credit(bob, Long.MAX_VALUE, 0), "Wallet cap overflowed");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void manualSalesConsumeOnlyAcceptedProductsAndExactPower(GameTestHelper h) {
        // 500 FE is enough for one sale at the 100 FE cost checked below.
        FakePlayer p = player(h); TradeBlockEntity t = trade(h, "trade_computer", 3, 2, 3, p.m_20148_()); t.energy = 500;
        ItemStack iron = new ItemStack(Items.f_42416_, 32), named = new ItemStack(Items.f_42415_); named.m_41714_(Component.m_237113_("Keep me"));
        t.inventory.setStackInSlot(0, iron); t.inventory.setStackInSlot(1, named); t.inventory.setStackInSlot(2, new ItemStack(Items.f_42127_));
        // Only the 32 iron are expected to count; the named item and the item in slot 2 add
        // nothing to the preview.
        long value = MarketCatalog.sellPrice(iron) * 32L; h.m_246336_(t.previewSale() == value && value > 0, "Sale preview is inconsistent");
        // One sale credits exactly the previewed value and takes 100 FE (500 → 400).
        h.m_246336_(t.sell() && t.balance() == value && t.energy == 400, "Sale did not charge exact FE/credit");
        // Slot 0 is emptied, while the named item in slot 1 and the rejected item in slot 2 are
        // left in place.
        h.m_246336_(t.inventory.getStackInSlot(0).m_41619_() && !t.inventory.getStackInSlot(1).m_41619_() && t.inventory.getStackInSlot(2).m_150930_(Items.f_42127_), "Rejected or named item disappeared");
        // With no sellable goods left, a second sale fails, and neither balance nor energy
        // changes.
        h.m_246336_(!t.sell() && t.balance() == value && t.energy == 400, "Repeated sale duplicated money");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void purchasesAreAtomicWithFullBuffersAndUntrustedRequests(GameTestHelper h) {
        // The account is credited directly through the block's ledger so that purchase costs can
        // be read back exactly.
        FakePlayer p = player(h); TradeBlockEntity t = trade(h, "trade_computer", 3, 2, 3, p.m_20148_()); t.energy = 1000;
        t.ledger().credit(p.m_20148_(), 10_000, 0);
        // Filling every goods slot with full stacks leaves no room to deliver a purchase.
        for (int i = TradeBlockEntity.GOODS; i < TradeBlockEntity.SLOTS; i++) t.inventory.setStackInSlot(i, new ItemStack(Items.f_42594_, 64));
        // A purchase that cannot be delivered must not take money or energy.
        int index = offer("minecraft:iron_ingot"); h.m_246336_(!t.buy(index, 16) && t.balance() == 10_000 && t.energy == 1000, "Full delivery buffer charged payment");
        // Negative or out-of-range offer indices, negative counts and counts above 64 are refused.
        h.m_246336_(!t.buy(-1, 1) && !t.buy(Integer.MAX_VALUE, 1) && !t.buy(index, -1) && !t.buy(index, 65), "Forged offer/count accepted");
        // Slot 27, the delivery slot, is cleared so there is room, but 99 FE is one short of the
        // 100 FE purchase cost.
        t.inventory.setStackInSlot(27, ItemStack.f_41583_); t.energy = 99;
        h.m_246336_(!t.buy(index, 16) && t.balance() == 10_000 && t.inventory.getStackInSlot(27).m_41619_(), "Unpowered purchase completed");
        // With room and power restored, the same 16-unit purchase goes through.
        t.energy = 1000; h.m_246336_(t.buy(index, 16), "Valid purchase failed");
        // The expected debit is the offer's unit price times 16.
        int cost = MarketCatalog.offers().get(index).price() * 16;
        h.m_246336_(t.balance() == 10_000 - cost && t.energy == 900 && t.inventory.getStackInSlot(27).m_150930_(Items.f_42416_)
            && t.inventory.getStackInSlot(27).m_41613_() == 16, "Purchase was not exact");
        // The item capability seen by automation gives a restricted view of the slots.
        var cap = t.getCapability(ForgeCapabilities.ITEM_HANDLER).orElseThrow(AssertionError::new);
        // Inserting one ingot into slot 27 returns it unchanged, so automation cannot fill the
        // delivery output, yet it may extract all 16 bought ingots.
        h.m_246336_(cap.insertItem(27, new ItemStack(Items.f_42416_), false).m_41613_() == 1, "Automation inserted into delivery output");
        h.m_246336_(cap.extractItem(27, 16, false).m_41613_() == 16, "Automation could not collect purchase");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void terminalPermissionsAndStateSurviveReload(GameTestHelper h) {
        // Two separate player() calls give different UUIDs; only owner claims the terminal.
        FakePlayer owner = player(h), stranger = player(h); TradeBlockEntity t = trade(h, "trade_computer", 3, 2, 3, owner.m_20148_()); t.energy = 500;
        // The stranger presses button 1, which the check below treats as a sell attempt on the
        // owner's goods.
        t.inventory.setStackInSlot(0, new ItemStack(Items.f_151052_, 8)); t.button(stranger, 1);
        h.m_246336_(t.balance() == 0 && t.inventory.getStackInSlot(0).m_41613_() == 8, "Stranger sold another player's inventory");
        // autoSell is set before saving so that the reload check covers that flag too.
        t.autoSell = true; CompoundTag n = t.m_187482_();
        // A new block entity at the same position and state receives the saved tag, so ownership,
        // energy, autoSell and buffered goods must all survive.
        TradeBlockEntity r = new TradeBlockEntity(t.m_58899_(), t.m_58900_()); r.m_142339_(h.m_177100_()); r.m_142466_(n);
        h.m_246336_(r.permits(owner) && !r.permits(stranger) && r.autoSell && r.energy == 500 && r.inventory.getStackInSlot(0).m_41613_() == 8, "Owner or buffered goods were lost");
        // The owner stands centred on the block, so the menu's validity check passes for distance
        // and fails only for the stranger's ownership.
        owner.m_6034_(t.m_58899_().m_123341_() + .5, t.m_58899_().m_123342_(), t.m_58899_().m_123343_() + .5);
        TradeMenu menu = new TradeMenu(1, owner.m_150109_(), t); h.m_246336_(menu.m_6875_(owner) && !menu.m_6875_(stranger), "Container ownership check failed");
        // After moving 30 blocks along x, the owner is out of range and the menu refuses access.
        owner.m_6034_(t.m_58899_().m_123341_() + 30, t.m_58899_().m_123342_(), t.m_58899_().m_123343_()); h.m_246336_(!menu.m_6875_(owner), "Remote market remained usable"); h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void electricalMeterPaysConsumedEnergyAndKeepsFractionalRemainder(GameTestHelper h) {
        // Export must be switched on, since the meter only pays while exportEnabled holds.
        FakePlayer p = player(h); TradeBlockEntity t = trade(h, "grid_export_meter", 3, 2, 3, p.m_20148_()); t.exportEnabled = true;
        IEnergyStorage cap = t.getCapability(ForgeCapabilities.ENERGY).orElseThrow(AssertionError::new);
        // A simulated receive reports the full 16,507 FE as accepted but stores no energy and pays
        // nothing.
        int fe = 16_507; h.m_246336_(cap.receiveEnergy(fe, true) == fe && t.energy == 0 && t.balance() == 0, "Simulation mutated metered balance");
        cap.receiveEnergy(fe, false); t.export();
        // One credit costs 16,384 FE: 16,507 - 16,384 leaves 123 FE kept as the remainder, and
        // 16,384 is recorded as exported.
        h.m_246336_(t.balance() == 1 && t.energy == 123 && t.ledger().account(p.m_20148_()).exported == 16_384, "Paid electricity was not removed exactly");
        // The 123 FE remainder is below one credit, so a second export changes nothing.
        t.export(); h.m_246336_(t.balance() == 1 && t.energy == 123, "Remainder paid twice");
        // A redstone block placed north of the meter stops export, so the new energy builds up
        // unpaid on top of the remainder.
        cap.receiveEnergy(fe, false); h.m_177100_().m_46597_(t.m_58899_().m_122012_(), Blocks.f_50330_.m_49966_()); t.export();
        // The balance stays at 1 and stored energy becomes 16,507 + 123 = 16,630.
        h.m_246336_(t.balance() == 1 && t.energy == fe + 123, "Redstone did not stop grid export");
        // Reloading from the saved tag must keep the unpaid 16,630 FE, the export flag and the
        // owner.
        CompoundTag n = t.m_187482_(); TradeBlockEntity r = new TradeBlockEntity(t.m_58899_(), t.m_58900_()); r.m_142339_(h.m_177100_()); r.m_142466_(n);
        h.m_246336_(r.exportEnabled && r.energy == fe + 123 && r.owner().equals(p.m_20148_()), "Meter reload lost unpaid electricity");
        // Energy that entered the meter cannot be pulled back out, even with Integer.MAX_VALUE
        // requested.
        h.m_246336_(!cap.canExtract() && cap.extractEnergy(Integer.MAX_VALUE, false) == 0, "Paid energy could be extracted"); h.m_177412_();
    }

        /**
         * The 60-tick budget gives the cables time to move the generator's whole store.
         */
        @GameTest(m_177046_ = "test_empty", m_177042_ = 60)
        public static void nativeCablesTransferGeneratorEnergyToPersistentAccount(GameTestHelper h) {
        // The meter sits at x=6 and the generator at x=2, with cables filling x=3 to 5 between
        // them.
        FakePlayer p = player(h); TradeBlockEntity meter = trade(h, "grid_export_meter", 6, 2, 3, p.m_20148_()); meter.exportEnabled = true;
        BlockPos origin = h.m_177449_(new BlockPos(2, 2, 3));
        h.m_177100_().m_46597_(origin, Axiom.BLOCK_MAP.get("coal_generator").get().m_49966_());
        MachineEntity generator = (MachineEntity) h.m_177100_().m_7702_(origin); generator.energy = 100_000;
        for (int x = 3; x <= 5; x++) h.m_177100_().m_46597_(h.m_177449_(new BlockPos(x, 2, 3)), Axiom.BLOCK_MAP.get("energy_cable").get().m_49966_());
        // The check is retried on each tick until it passes or the time runs out.
        h.m_177361_(() -> {
            // Heat is whatever energy is unaccounted for: 100,000 minus what is left in the
            // generator and meter, minus what was paid out.
            long paid = meter.ledger().account(p.m_20148_()).exported, heat = 100_000 - generator.energy - meter.energy - paid;
            h.m_246336_(heat >= 0 && heat <= 21, "Cable sale created FE or exceeded calculated Joule heating");
            h.m_246336_(generator.energy == 0 && heat == 21, "Cable export did not finish with exact per-segment heat debit");
            // The payment is 6 × 16,384 = 98,304, and 100,000 - 21 heat - 98,304 leaves 1,675 FE
            // in the meter.
            h.m_246336_(meter.balance() == 6 && meter.energy == 1675 && paid == 98_304, "Cable export did not reach exact payment/remainder after losses");
        });
        }

        /**
         * The 180-tick budget gives the chest, extractor, pipes and terminal time to pass along
         * all 40 items.
         */
        @GameTest(m_177046_ = "test_empty", m_177042_ = 180)
        public static void itemPipesSellProducedFoodWithoutDuplication(GameTestHelper h) {
        FakePlayer p = player(h); TradeBlockEntity terminal = trade(h, "trade_computer", 6, 2, 3, p.m_20148_());
        terminal.autoSell = true; terminal.energy = 2000;
        BlockPos source = h.m_177449_(new BlockPos(2, 2, 3));
        h.m_177100_().m_46597_(source, Blocks.f_50087_.m_49966_());
        var chest = (net.minecraft.world.level.block.entity.ChestBlockEntity) h.m_177100_().m_7702_(source);
        // The food used is whichever key the FOODS map iterates first.
        String foodId = CulinaryItems.FOODS.keySet().iterator().next();
        ItemStack food = new ItemStack(Axiom.ITEM_MAP.get(foodId).get(), 40);
        chest.m_6836_(0, food);
        BlockPos extractorPos = h.m_177449_(new BlockPos(3, 2, 3));
        // An extractor facing east pushes from the chest at x=2 toward the pipes at x=4 and 5 and
        // the terminal at x=6.
        h.m_177100_().m_46597_(extractorPos, Axiom.BLOCK_MAP.get("item_extractor").get().m_49966_().m_61124_(dev.axiom.industrial.logistics.LogisticsBlock.FACING, Direction.EAST));
        var extractor = (LogisticsEntity) h.m_177100_().m_7702_(extractorPos);
        for (int x = 4; x <= 5; x++) h.m_177100_().m_46597_(h.m_177449_(new BlockPos(x, 2, 3)), Axiom.BLOCK_MAP.get("item_pipe").get().m_49966_());
        // The expected income is 40 units at the catalog sell price, so a lost or doubled item
        // changes the balance.
        long expected = 40L * MarketCatalog.sellPrice(food);
        h.m_177361_(() -> {
            h.m_246336_(chest.m_7983_(), "Food remains at production chest");
            // All nine extractor buffer slots must be empty, so no food is left stuck on the way.
            for (int i = 0; i < 9; i++) h.m_246336_(extractor.itemBuffer.getStackInSlot(i).m_41619_(), "Food remains in extractor");
            h.m_246336_(terminal.previewSale() == 0 && terminal.balance() == expected, "Pipeline lost or duplicated sale");
            // Auto-selling must have charged some power, but at most 1,000 of the starting 2,000
            // FE.
            h.m_246336_(terminal.energy < 2000 && terminal.energy >= 1000, "Auto sale power charge incorrect");
        });
        }

    @GameTest(m_177046_ = "test_empty")
    public static void culinaryProductsAreEdibleAndShopCannotBypassResearch(GameTestHelper h) {
        // At least 26 foods must be registered.
        FakePlayer p = player(h); h.m_246336_(CulinaryItems.FOODS.size() >= 26, "Cooking catalog incomplete");
        CulinaryItems.FOODS.forEach((id, definition) -> {
            ItemStack food = new ItemStack(Axiom.ITEM_MAP.get(id).get(), 2);
            h.m_246336_(food.m_41614_(), "Food is only a decorative item: " + id);
            // Food level and saturation are reset to zero before each food is eaten, so the gain
            // equals the item's nutrition, capped at 20.
            p.m_36324_().m_38705_(0); p.m_36324_().m_38717_(0f);
            ItemStack remaining = food.m_41671_(h.m_177100_(), p);
            // Eating one of the two items must leave one behind.
            h.m_246336_(p.m_36324_().m_38702_() == Math.min(20, definition.nutrition()) && remaining.m_41613_() == 1, "Food consumption did not restore nutrition: " + id);
        });
        // No offer may have an id that contains the listed research-gated fragments or ends in
        // "_vehicle".
        for (MarketCatalog.Offer offer : MarketCatalog.offers()) {
            h.m_246336_(!offer.id().contains("end_access") && !offer.id().contains("completion_core") && !offer.id().endsWith("_vehicle")
                && !offer.id().contains("high_energy_detector"), "Shop bypasses research " + offer.id());
            // Selling one unit of any offered item must pay less than buying it.
            h.m_246336_(MarketCatalog.sellPrice(offer.stack(1)) < offer.price(), "Buy/sell arbitrage on identical item " + offer.id());
        }
        int logs = MarketCatalog.offers().get(offer("minecraft:oak_log")).price() * 16;
        // Sixteen logs make 64 planks and then 128 sticks, so selling those sticks must earn less
        // than the logs cost.
        h.m_246336_(MarketCatalog.sellPrice(new ItemStack(Items.f_42398_)) * 128 < logs, "Vanilla log-to-planks-to-sticks creates a free money loop");
        h.m_177412_();
    }

    /**
     * The test runs in the plant template, with the machine placed at (40, 8, 40) relative to it.
     */
    @GameTest(m_177046_ = "test_plant", m_177042_ = 100)
    public static void commercialPlantUsesWaterFuelAndLoadSetting(GameTestHelper h) {
        BlockPos p = h.m_177449_(new BlockPos(40, 8, 40));
        MachineEntity machine = FrontierPowerGameTests.build(h.m_177100_(), p, "commercial_power_station");
        // Ticks are called directly so that the plant's state can be checked after each step; with
        // no water it must report status 7 and produce nothing.
        MachineEntity.tick(h.m_177100_(), p, machine.m_58900_(), machine);
        h.m_246336_(machine.lastEnergy == 0 && machine.power.status == 7, "Dry commercial plant generated");
        // 1,000 units of water are supplied from the north side; without fuel the plant then
        // reports status 11.
        machine.getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.NORTH).orElseThrow(AssertionError::new)
            .fill(new FluidStack(Fluids.f_76193_, 1_000), IFluidHandler.FluidAction.EXECUTE);
        MachineEntity.tick(h.m_177100_(), p, machine.m_58900_(), machine);
        h.m_246336_(machine.lastEnergy == 0 && machine.power.status == 11, "Unfueled commercial plant generated");
        var fuel = machine.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.NORTH).orElseThrow(AssertionError::new);
        h.m_246336_(fuel.insertItem(0, new ItemStack(Axiom.ITEM_MAP.get("fuel_canister").get()), false).m_41619_(), "Fuel pipe rejected canister");
        MachineEntity.tick(h.m_177100_(), p, machine.m_58900_(), machine);
        // One tick at full load makes 16,384 FE, drops burn from 3,200 to 3,199 and water from
        // 1,000 to 996.
        h.m_246336_(machine.lastEnergy == 16_384 && machine.burn == 3_199 && machine.coolant == 996, "Full commercial load is incorrect");
        // Three presses of button 17 bring tuning.speed to 25, as the reload check confirms.
        FakePlayer operator = player(h); machine.button(operator, 17); machine.button(operator, 17); machine.button(operator, 17);
        for (int i = 0; i < 4; i++) MachineEntity.tick(h.m_177100_(), p, machine.m_58900_(), machine);
        // At a quarter load a tick gives 4,096 FE; over four ticks burn falls by only 1 and water
        // by 4 (996 → 992).
        h.m_246336_(machine.lastEnergy == 4_096 && machine.burn == 3_198 && machine.coolant == 992, "Quarter load did not scale FE/fuel/water");
        // The reloaded copy must keep the burn count and the 25 load setting.
        CompoundTag n = machine.m_187482_(); MachineEntity r = new MachineEntity(p, machine.m_58900_()); r.m_142339_(h.m_177100_()); r.m_142466_(n);
        h.m_246336_(r.burn == machine.burn && r.tuning.speed == 25, "Thermal fuel/load lost on reload");
        // Once the energy buffer is full, a tick must generate nothing and use no fuel or water.
        machine.energy = MachineEntity.CAPACITY; int before = machine.burn; MachineEntity.tick(h.m_177100_(), p, machine.m_58900_(), machine);
        h.m_246336_(machine.lastEnergy == 0 && machine.burn == before && machine.coolant == 992, "Full buffer consumed thermal resources"); h.m_177412_();
    }
}
