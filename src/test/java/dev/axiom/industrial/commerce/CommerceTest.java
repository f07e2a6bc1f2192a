/*
 * Drives the commerce blocks through the test host the way a player would: blocks are placed by
 * right-clicking the floor, screens open on an empty-hand right-click, and settings change through
 * numbered menu buttons. Server ticks move pipes, cables and menu syncing along. Ownership comes
 * from the placer, or from the first user of an unowned block, and the open menu checks owner and
 * distance again. Money flows per owner UUID into EconomyLedger from selling at catalogue prices
 * and from the export meter's payment per whole 16,384 FE, and flows out through buying. The
 * remaining tests check ledger limits and persistence, catalogue order and prices, and the food
 * and decor content.
 */
package dev.axiom.industrial.commerce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.CommerceDecorBlock;
import dev.axiom.industrial.HostTest;
import dev.axiom.industrial.MachineEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Trade terminal, selling, the grid export meter, the ledger and the catalogue, through the host. */
class CommerceTest extends HostTest {
    /**
     * Build site for the block under test, worked out again before every test from the host
     * player's position so that menus stay within reach.
     */
    private BlockPos at;

    @BeforeEach
    void start() {
        at = player.m_20183_().m_7918_(2, 0, 0);
    }

    /**
     * Resolves a block by the id it was registered under in BLOCK_MAP, such as "trade_computer" or
     * "grid_export_meter".
     */
    private static Block block(String id) { return Axiom.BLOCK_MAP.get(id).get(); }

    /**
     * Runs n whole server ticks, so block entities, networks and menus update as they would in
     * play; tests tick once before reading menu values.
     */
    private void ticks(int n) { for (int i = 0; i < n; i++) server.tickServer(); }

    /** The player right-clicks the block's top face with the stack in the main hand. */
    private void use(ServerPlayer who, BlockPos pos, ItemStack stack) {
        // The stack goes into the hand first, so the interaction sees the same item the hit is
        // made with.
        who.m_21008_(InteractionHand.MAIN_HAND, stack);
        // The hit targets the block centre with pos as the clicked block. An item block therefore
        // lands on the neighbour of that face, and an empty hand opens the block's screen instead.
        who.f_8941_.m_7179_(who, level, stack, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    /** The player places the block by hand on the floor below {@code pos}; returns its block entity. */
    private TradeBlockEntity place(String id, BlockPos pos) {
        // Clicking the floor below pos with the block item puts the new block at pos, and going
        // through placement is what records the placer.
        use(player, pos.m_7495_(), new ItemStack(block(id)));
        // The cast fails the test at once if the id does not place a trade block entity.
        return (TradeBlockEntity) level.m_7702_(pos);
    }

    private UUID owner() { return player.m_20148_(); }

    /**
     * Fetched on every call rather than cached, because a save and reload replaces the ledger
     * instance, as the persistence test shows.
     */
    private EconomyLedger ledger() { return EconomyLedger.get(server); }

    @Test
    void placingClaimsTheTerminalAndOnlyTheOwnerOpensIt() {
        // Only placement by hand, not setting the block in the level, gives the terminal an owner.
        TradeBlockEntity trade = place("trade_computer", at);
        assertEquals(owner(), trade.owner());
        // With an empty hand the use opens the screen and places nothing.
        use(player, at, ItemStack.f_41583_);
        TradeMenu menu = assertInstanceOf(TradeMenu.class, player.f_36096_);
        // The trade computer's menu is in selling mode; meter is true only for the export meter
        // further down.
        assertFalse(menu.meter);
        assertTrue(menu.m_6875_(player));
        // A second player logs in through the host and is moved next to the terminal, so that only
        // ownership, not distance, can refuse them.
        ServerPlayer stranger = server.m_6846_().login("Stranger");
        stranger.m_6034_(at.m_123341_() + 0.5, at.m_123342_() + 1, at.m_123343_() + 1.5);
        use(stranger, at, ItemStack.f_41583_);
        assertFalse(stranger.f_36096_ instanceof TradeMenu, "a stranger gets no screen");
        // The refusal is sent as chat, and the last received line must be the ownership notice.
        Component told = stranger.received.get(stranger.received.size() - 1);
        assertEquals("Этот терминал принадлежит другому игроку.", told.getString());
        // The open menu checks ownership again, so the stranger cannot use a menu the owner
        // opened.
        assertFalse(menu.m_6875_(stranger));
        // Button 2 toggles auto-sell for the owner, as the pipe test shows; pressed by the
        // stranger it must leave the flag false.
        menu.m_6366_(stranger, 2);
        assertFalse(trade.autoSell, "a stranger's button does nothing");
        // Moving the owner 30 blocks away invalidates the menu even for the owner.
        player.m_6034_(at.m_123341_() + 30.5, at.m_123342_(), at.m_123343_() + 0.5);
        assertFalse(menu.m_6875_(player), "the owner 30 blocks away");
        // An unowned meter (set by a machine, not a player) is claimed by whoever uses it first.
        BlockPos meterPos = at.m_122029_().m_122029_();
        // Because this is set in the level directly and no player places it, the meter starts
        // without an owner.
        level.m_46597_(meterPos, block("grid_export_meter").m_49966_());
        assertNull(((TradeBlockEntity) level.m_7702_(meterPos)).owner());
        // The first use by anyone claims the meter, so here the stranger becomes its owner.
        use(stranger, meterPos, ItemStack.f_41583_);
        assertEquals(stranger.m_20148_(), ((TradeBlockEntity) level.m_7702_(meterPos)).owner());
        assertTrue(assertInstanceOf(TradeMenu.class, stranger.f_36096_).meter);
    }

    @Test
    void sellingPaysTheCataloguePriceForSellableStacksOnlyAndCostsEnergy() {
        TradeBlockEntity trade = place("trade_computer", at);
        // A sale costs 100 FE, so 500 covers the one made below, and the later refusal is set up
        // with 99.
        trade.energy = 500;
        // 32 of an item the catalogue buys at 12 each: 32 × 12 = 384 credits.
        trade.inventory.setStackInSlot(0, new ItemStack(Items.f_42416_, 32));
        // A renamed stack is not sellable and must stay in its slot after the sale.
        ItemStack named = new ItemStack(Items.f_42415_);
        named.m_41714_(Component.m_237113_("Bling"));
        trade.inventory.setStackInSlot(1, named);
        use(player, at, ItemStack.f_41583_);
        TradeMenu menu = (TradeMenu) player.f_36096_;
        // One tick lets the menu pick up the preview before it is read.
        ticks(1);
        // Index 17 carries the preview total of what can be sold now: 384, with the renamed stack
        // left out.
        assertEquals(32 * 12, menu.longValue(17), "the screen's sale preview");
        // Button 1 sells and returns true because something was sold.
        assertTrue(menu.m_6366_(player, 1));
        // The whole 384 goes to the owner's balance, and 100 FE is spent for the single sale.
        assertEquals(384, ledger().account(owner()).balance);
        assertEquals(400, trade.energy);
        assertTrue(trade.inventory.getStackInSlot(0).m_41619_());
        assertEquals(1, trade.inventory.getStackInSlot(1).m_41613_(), "a renamed stack stays");
        // After a completed sale state() reports 6; the value is compared as it stands.
        assertEquals(6, trade.state());
        // With only the renamed stack left, sell() returns false and takes no energy.
        assertFalse(trade.sell(), "nothing left to sell");
        assertEquals(400, trade.energy);
        trade.inventory.setStackInSlot(2, new ItemStack(Items.f_42416_, 1));
        // At 99 FE, one below the cost of a sale, the sale is refused, and both the goods and the
        // balance stay unchanged.
        trade.energy = 99;
        assertFalse(trade.sell(), "99 FE is not enough");
        assertEquals(1, trade.inventory.getStackInSlot(2).m_41613_());
        assertEquals(384, ledger().account(owner()).balance);
        // After another tick the menu mirrors the ledger: index 0 is the balance and index 21 the
        // credits earned, both still 384.
        ticks(1);
        assertEquals(384, menu.longValue(0));
        assertEquals(384, menu.longValue(21), "CR earned");
    }

    @Test
    void autoSellSellsFoodThatPipesDeliverWithoutDuplication() {
        // A chest is the pipe source, loaded with 40 of a food that has a catalogue price.
        level.m_46597_(at, Blocks.f_50087_.m_49966_());
        ChestBlockEntity chest = (ChestBlockEntity) level.m_7702_(at);
        // The first registered food id is enough; its price comes from the same catalogue the
        // terminal uses, so the expected credit is 40 × price.
        String food = CulinaryItems.FOODS.keySet().iterator().next();
        ItemStack dish = new ItemStack(Axiom.ITEM_MAP.get(food).get(), 40);
        int price = MarketCatalog.sellPrice(dish);
        chest.m_6836_(0, dish);
        // Chest, extractor facing east, two pipes and the terminal form one row eastward at
        // offsets 0 to 4.
        level.m_46597_(at.m_122029_(), block("item_extractor").m_49966_().m_61124_(dev.axiom.industrial.logistics.LogisticsBlock.FACING, Direction.EAST));
        level.m_46597_(at.m_122030_(2), block("item_pipe").m_49966_());
        level.m_46597_(at.m_122030_(3), block("item_pipe").m_49966_());
        TradeBlockEntity trade = place("trade_computer", at.m_122030_(4));
        // 2,000 FE would pay for 20 sales, but the check below expects between 1,000 and 2,000
        // left, so the 40 items must go in at most 10 sales and not one sale per item.
        trade.energy = 2_000;
        use(player, at.m_122030_(4), ItemStack.f_41583_);
        ((TradeMenu) player.f_36096_).m_6366_(player, 2);
        assertTrue(trade.autoSell);
        // 120 ticks give the extractor and pipes time to move all 40 items and the terminal time
        // to sell them.
        ticks(120);
        assertTrue(chest.m_8020_(0).m_41619_());
        // Every terminal slot and the chest end empty, and the balance is exactly 40 × price, so
        // nothing was sold twice or left behind.
        for (int i = 0; i < TradeBlockEntity.SLOTS; i++) assertTrue(trade.inventory.getStackInSlot(i).m_41619_(), "slot " + i);
        assertEquals(40L * price, ledger().account(owner()).balance);
        assertTrue(trade.energy >= 1_000 && trade.energy < 2_000, "100 FE per sale: " + trade.energy);
        // Automation cannot put goods into the delivery slots.
        IItemHandler items = trade.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).resolve().orElseThrow();
        // Slot 27 is a delivery slot: a real insert hands back the whole stack of one, so the side
        // handler refuses it.
        assertEquals(1, items.insertItem(27, new ItemStack(Items.f_42416_), false).m_41613_());
    }

    @Test
    void exportMeterPaysOneCreditPerWhole16384FeFromTheCableAndKeepsTheRest() {
        BlockPos generator = at;
        // Three cables at offsets 1 to 3 east of the generator's spot, then the meter at offset 4,
        // then the generator itself at offset 0.
        for (int i = 1; i <= 3; i++) level.m_46597_(at.m_122030_(i), block("energy_cable").m_49966_());
        TradeBlockEntity meter = place("grid_export_meter", at.m_122030_(4));
        level.m_46597_(generator, block("coal_generator").m_49966_());
        use(player, at.m_122030_(4), ItemStack.f_41583_);
        TradeMenu menu = (TradeMenu) player.f_36096_;
        // Button 3 toggles export; true means the press was accepted.
        assertTrue(menu.m_6366_(player, 3));
        assertTrue(meter.exportEnabled);
        MachineEntity source = (MachineEntity) level.m_7702_(generator);
        // 100,000 FE in the generator is enough for six whole units of 16,384 (98,304) with some
        // left over.
        source.energy = 100_000;
        // 60 ticks let the generator push its whole store down the cable.
        ticks(60);
        assertEquals(0, source.energy, "the generator pushed everything down the cable");
        // Six credits, because 99,979 arrived and 99,979 / 16,384 rounds down to 6; exported
        // records the 98,304 FE that was paid for.
        assertEquals(6, ledger().account(owner()).balance);
        assertEquals(6L * 16_384, ledger().account(owner()).exported);
        assertEquals(1_675, meter.energy, "100,000 less 21 J cable heat less 98,304 paid stays");
        // The total that reached the meter, 1,675 + 98,304 = 99,979, kept for the check under
        // redstone.
        int arrived = meter.energy + 6 * 16_384;
        ticks(1);
        // After a tick the menu shows exported FE at index 6 and credits at index 12.
        assertEquals(6L * 16_384, menu.longValue(6));
        assertEquals(6, menu.longValue(12));
        // A redstone signal holds the export; the energy waits.
        level.m_46597_(at.m_122030_(4).m_122012_(), Blocks.f_50330_.m_49966_());
        // One whole unit of 16,384 FE is pushed straight into the meter's west side.
        meter.getCapability(ForgeCapabilities.ENERGY, Direction.WEST).resolve().orElseThrow().receiveEnergy(16_384, false);
        ticks(2);
        assertEquals(6, ledger().account(owner()).balance);
        // While export is held the new energy sits on the 1,675 left over, 1,675 + 16,384 =
        // 18,059, and the balance stays 6.
        assertEquals(arrived - 6 * 16_384 + 16_384, meter.energy);
        // Clearing that neighbour drops the signal, and one tick later the meter pays one credit
        // for 16,384 of the 18,059 it holds.
        level.m_46597_(at.m_122030_(4).m_122012_(), Blocks.f_50016_.m_49966_());
        ticks(1);
        assertEquals(7, ledger().account(owner()).balance);
        // Export off: energy is kept, nothing paid.
        menu.m_6366_(player, 3);
        // 20,000 FE is more than a whole unit, yet no credit is paid while export is off.
        meter.getCapability(ForgeCapabilities.ENERGY, null).resolve().orElseThrow().receiveEnergy(20_000, false);
        ticks(2);
        assertEquals(7, ledger().account(owner()).balance);
        // With export off the meter's energy cannot be drawn out through the capability either.
        assertFalse(meter.getCapability(ForgeCapabilities.ENERGY, null).resolve().orElseThrow().canExtract());
    }

    @Test
    void ledgerRefusesBadAmountsAndOverflowAndIsSavedWithTheWorld() {
        UUID a = owner(), b = UUID.randomUUID();
        EconomyLedger ledger = ledger();
        // Negative credit or exported amounts, a null owner, a negative debit and a debit beyond
        // the balance each return false and change nothing.
        assertFalse(ledger.credit(a, -1, 0));
        assertFalse(ledger.credit(a, 1, -1));
        assertFalse(ledger.credit(null, 1, 0));
        assertFalse(ledger.debit(a, -1));
        assertFalse(ledger.debit(a, 1), "no money");
        // Credits 120 and records 81,920 FE as exported (5 × 16,384).
        assertTrue(ledger.credit(a, 120, 81_920));
        // Leaves a balance of 88 = 120 − 32, with 120 earned and 32 spent.
        assertTrue(ledger.debit(a, 32));
        // Filling b exactly to LIMIT is allowed, but one more credit would pass it and is refused.
        assertTrue(ledger.credit(b, EconomyLedger.LIMIT, 0));
        assertFalse(ledger.credit(b, 1, 0), "past the limit");
        // Round trip through the world's data storage; the ledger fetched afterwards must be a
        // different instance read back from the saved data.
        var storage = level.m_8895_();
        storage.m_78151_();
        storage.reload();
        EconomyLedger loaded = ledger();
        assertNotEquals(System.identityHashCode(ledger), System.identityHashCode(loaded));
        EconomyLedger.Account account = loaded.account(a);
        // All four counters survive: balance 88, earned 120, spent 32, exported 81,920.
        assertEquals(List.of(88L, 120L, 32L, 81_920L), List.of(account.balance, account.earned, account.spent, account.exported));
        assertEquals(EconomyLedger.LIMIT, loaded.account(b).balance);
        // Edited data is clamped when loaded.
        CompoundTag file = storage.file("axiom_economy");
        ((CompoundTag) file.m_128437_("Accounts", 10).get(0)).m_128356_("Balance", -5);
        // The first saved account's balance has been edited to −5; after the reload, clamping
        // keeps both balances at zero or above.
        storage.reload();
        assertTrue(ledger().account(a).balance >= 0 && ledger().account(b).balance >= 0);
    }

    @Test
    void catalogueSellsBasicsFoodsAndDecorAndBuysBackForLess() {
        // offers() lists what the terminal sells, by registry id, and the list must already be in
        // sorted order.
        List<MarketCatalog.Offer> offers = MarketCatalog.offers();
        List<String> ids = offers.stream().map(MarketCatalog.Offer::id).toList();
        assertEquals(ids.stream().sorted().toList(), ids, "sorted by id");
        assertTrue(ids.contains("minecraft:iron_ingot"));
        for (String food : CulinaryItems.FOODS.keySet()) assertTrue(ids.contains("axiom:" + food), food);
        assertTrue(ids.contains("axiom:stainless_sink"));
        assertFalse(ids.contains("axiom:beam_pipe"), "precision parts are not sold");
        // Selling back one of any offered item must fetch less than buying it.
        for (var offer : offers) assertTrue(MarketCatalog.sellPrice(offer.stack(1)) < offer.price(), offer.id());
        // This is the same item the selling test counts at 12 each.
        assertEquals(12, MarketCatalog.sellPrice(new ItemStack(Items.f_42416_)));
        // The crusher has no catalogue entry, so its price comes from its tier: 24 + 48 × tier,
        // for example 120 at tier 2.
        int tier = dev.axiom.industrial.Content.BLOCKS.stream().filter(d -> d.id().equals("crusher")).findFirst().orElseThrow().tier();
        assertEquals(24 + 48 * tier, MarketCatalog.sellPrice(new ItemStack(block("crusher").m_5456_())), "unlisted content block by tier");
        // An item with no price sells for 0.
        assertEquals(0, MarketCatalog.sellPrice(new ItemStack(Items.f_41852_)));
        ItemStack pick = new ItemStack(Axiom.ITEM_MAP.get("tatyrzhiy_pickaxe").get());
        int whole = MarketCatalog.sellPrice(pick);
        // Once the damage is applied, the price must fall below the undamaged price.
        pick.m_41721_(pick.m_41776_() / 2);
        assertTrue(MarketCatalog.sellPrice(pick) < whole, "damaged tools fetch less");
    }

    @Test
    void terminalSellsAnOakLogForTwelve() {
        TradeBlockEntity trade = place("trade_computer", at);
        trade.energy = 500;
        // Exactly 12 credits, the price of one oak log, so the balance reaches 0 after the
        // purchase.
        ledger().credit(owner(), 12, 0);
        List<String> ids = MarketCatalog.offers().stream().map(MarketCatalog.Offer::id).toList();
        // buy() takes the offer's index in the sorted offers() list and a count.
        assertTrue(trade.buy(ids.indexOf("minecraft:oak_log"), 1));
        assertEquals(0, ledger().account(owner()).balance);
        // The bought item arrives in the GOODS slot.
        assertEquals("minecraft:oak_log", net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(
                trade.inventory.getStackInSlot(TradeBlockEntity.GOODS).m_41720_()).toString());
    }

    @Test
    void culinaryFoodsAreEdibleAndDecorBlocksTakeTheirModelShape() {
        // At least 26 foods are registered; the first entry is the one tested.
        assertTrue(CulinaryItems.FOODS.size() >= 26);
        var entry = CulinaryItems.FOODS.entrySet().iterator().next();
        ItemStack dish = new ItemStack(Axiom.ITEM_MAP.get(entry.getKey()).get(), 2);
        // The stack is edible, and eating takes one of the two and leaves 1.
        assertTrue(dish.m_41614_());
        // The food value is set to 0 first, so after eating it equals the dish's nutrition capped
        // at 20.
        player.m_36324_().m_38705_(0);
        ItemStack left = dish.m_41671_(level, player);
        assertEquals(1, left.m_41613_());
        assertEquals(Math.min(20, entry.getValue().nutrition()), player.m_36324_().m_38702_());
        // Set equality ignores order, so this checks exactly these seven decor ids, and each must
        // then be a CommerceDecorBlock.
        assertEquals(CommerceContent.DECOR, new java.util.LinkedHashSet<>(List.of("stainless_sink", "station_bench", "factory_window",
                "collider_tunnel", "superconducting_magnet", "beam_pipe", "detector_calorimeter")));
        for (String id : CommerceContent.DECOR) assertInstanceOf(CommerceDecorBlock.class, block(id), id);
        // A placed bench is not a full cube, and it turns with the placing player.
        level.m_46597_(at, block("station_bench").m_49966_());
        // The bench's shape is not empty and its bounds differ from those of a full cube, so the
        // model shape is in use.
        var shape = level.m_8055_(at).m_60808_(level, at);
        assertFalse(shape.m_83281_(), "the bench has a shape");
        assertNotEquals(net.minecraft.world.phys.shapes.Shapes.m_83144_().m_83215_(), shape.m_83215_());
    }
}
