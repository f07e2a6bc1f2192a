/*
 * Checks the trade screen's purchase path from the client through the server ledger and back. The
 * test places a trade computer, funds the player and the block, and opens the screen. It then
 * clicks buttons at positions scaled the way the screen scales its panel. Each purchase is sent
 * from the client and handled by the server on the next tick, so the ledger balance, the block
 * energy, the block's state code and the delivery slots are read after a tick. The cases are: no
 * room for delivery, forged packets, low energy, a valid buy, and a buy the player can't afford.
 */
package dev.axiom.industrial.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.commerce.CommerceNetwork;
import dev.axiom.industrial.commerce.EconomyLedger;
import dev.axiom.industrial.commerce.MarketCatalog;
import dev.axiom.industrial.commerce.TradeBlockEntity;
import dev.axiom.industrial.commerce.TradeMenu;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;

/** The trade screen's buy button sends a purchase that the server charges and delivers. */
class CommerceClientTest {
    private Minecraft minecraft;
    private MinecraftServer server;

    /** Clicks the screen button whose top-left corner is at (x, y) of the 544x330 panel, as the screen scales it. */
    private void press(int x, int y) {
        // The window's two dimensions feed the same scaling that the screen uses, so the click
        // lands on the button at any window size.
        int w = minecraft.m_91268_().m_85445_(), h = minecraft.m_91268_().m_85446_();
        // The scale is capped at 1 and shrinks only when the window is smaller than the 544x330
        // panel plus a 12-pixel margin. For example, a 278x342 window gives min(1, 0.5, 1) = 0.5.
        float scale = Math.min(1F, Math.min(w / 556F, h / 342F));
        // Centres the panel in unscaled space. With the 278x342 window, 278/0.5 = 556 gives left
        // (556-544)/2 = 6, and 342/0.5 = 684 gives top (684-330)/2 = 177.
        int left = ((int) (w / scale) - 544) / 2, top = ((int) (h / scale) - 330) / 2;
        // Adds 5 to land inside the button rather than on its corner, then scales back to window
        // pixels. The buy button in the 278x342 example gets clicked at x (6+356+5)*0.5 = 183.5.
        minecraft.click((left + x + 5) * scale, (top + y + 5) * scale);
    }

    @Test
    void buyButtonChargesTheOwnerAndDeliversWhileForgedOrUnaffordablePurchasesChangeNothing() {
        minecraft = net.minecraft.client.main.Main.start();
        server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server.m_6846_().m_11314_().get(0);
        ServerLevel level = server.m_129783_();
        BlockPos pos = player.m_20183_().m_7918_(2, 0, 0);
        ItemStack item = new ItemStack(Axiom.BLOCK_MAP.get("trade_computer").get());
        player.m_21008_(InteractionHand.MAIN_HAND, item);
        // Placing the held trade computer on top of the block below pos puts the trade block at
        // pos itself.
        player.f_8941_.m_7179_(player, level, item, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos.m_7495_()), Direction.UP, pos.m_7495_(), false));
        TradeBlockEntity trade = (TradeBlockEntity) level.m_7702_(pos);
        EconomyLedger ledger = EconomyLedger.get(server);
        ledger.credit(player.m_20148_(), 10_000, 0);
        // 1,000 energy covers one purchase; the valid buy below draws it down to 900.
        trade.energy = 1_000;
        player.f_8941_.m_7179_(player, level, ItemStack.f_41583_, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        net.minecraft.client.main.Main.tick(minecraft, server);
        TradeScreen screen = assertInstanceOf(TradeScreen.class, minecraft.f_91080_);
        int container = screen.m_6262_().f_38840_;
        // A Purchase packet carries a position in the offer list, so forged packets are built from
        // this index rather than from the item id.
        int iron = MarketCatalog.offers().stream().map(MarketCatalog.Offer::id).toList().indexOf("minecraft:iron_ingot");
        // Delivery slots full of cobblestone: no room, nothing charged.
        for (int i = 27; i < 36; i++) trade.inventory.setStackInSlot(i, new ItemStack(Items.f_42594_, 64));
        screen.chooseOffer("minecraft:iron_ingot");
        press(280, 235); // × 1 -> × 16
        press(356, 235); // buy
        // Balance and energy are unchanged, and state code 2 reports that there is no room.
        assertEquals(List.of(10_000L, 1_000), List.of(ledger.account(player.m_20148_()).balance, trade.energy));
        assertEquals(2, trade.state(), "no room");
        for (int i = 27; i < 36; i++) trade.inventory.setStackInSlot(i, ItemStack.f_41583_);
        // Forged requests: bad offer index, bad count, another container id.
        CommerceNetwork.CHANNEL.sendToServer(new CommerceNetwork.Purchase(container, -1, 1));
        CommerceNetwork.CHANNEL.sendToServer(new CommerceNetwork.Purchase(container, MarketCatalog.offers().size(), 1));
        CommerceNetwork.CHANNEL.sendToServer(new CommerceNetwork.Purchase(container, iron, 0));
        CommerceNetwork.CHANNEL.sendToServer(new CommerceNetwork.Purchase(container, iron, 65));
        CommerceNetwork.CHANNEL.sendToServer(new CommerceNetwork.Purchase(container + 1, iron, 1));
        net.minecraft.client.main.Main.tick(minecraft, server);
        // 99 is just below the 100 that a purchase draws, so this click must be refused.
        trade.energy = 99;
        press(356, 235);
        net.minecraft.client.main.Main.tick(minecraft, server);
        assertEquals(10_000L, ledger.account(player.m_20148_()).balance);
        assertEquals(99, trade.energy);
        assertTrue(trade.inventory.getStackInSlot(27).m_41619_());
        trade.energy = 1_000;
        // The screen reads the block's energy through synced menu data, so a tick has to pass
        // before the buy button accepts again.
        net.minecraft.client.main.Main.tick(minecraft, server); // the screen sees the energy again
        press(356, 235);
        net.minecraft.client.main.Main.tick(minecraft, server);
        assertEquals(5, trade.state());
        // The ×1 button was pressed once, so the count is 16: 16 × 48 = 768 is taken from 10,000
        // and 16 iron lands in the first delivery slot.
        assertEquals(9_232L, ledger.account(player.m_20148_()).balance, "10,000 - 16 x 48");
        assertEquals(900, trade.energy);
        ItemStack delivered = trade.inventory.getStackInSlot(27);
        assertTrue(delivered.m_150930_(Items.f_42416_));
        assertEquals(16, delivered.m_41613_());
        // Too poor for 64 more at 48 each (3,072 > balance once it is 3,000).
        ledger.debit(player.m_20148_(), 6_232);
        press(280, 235); // × 64
        // The packet is sent directly with count 64 so that the server's affordability check
        // decides, whatever multiplier the screen shows.
        CommerceNetwork.CHANNEL.sendToServer(new CommerceNetwork.Purchase(container, iron, 64));
        net.minecraft.client.main.Main.tick(minecraft, server);
        assertEquals(3_000L, ledger.account(player.m_20148_()).balance);
        assertEquals(3, trade.state(), "not enough CR");
        assertEquals(900, trade.energy);
        // The menu's long data slot 0 must carry the same balance as the ledger, so the screen
        // isn't showing a stale number.
        assertEquals(3_000L, ((TradeMenu) screen.m_6262_()).longValue(0), "the screen shows the balance");
    }
}
