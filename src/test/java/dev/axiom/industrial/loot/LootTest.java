/*
 * Exercises the mod's loot on the running host that HostTest supplies (server, level and player):
 * the leaf-drop pear swap, both through real leaf loot and through PearLootModifier.replaceApples
 * on a hand-built list, and the tatyrzhiy mining bonus tracked by MiningLootHooks. Most tests go
 * through mine, which places one block at AT, has a player break it, ticks the server once and
 * returns the dropped stacks while removing their entities, so each call sees only its own drops.
 * The bonus tests break blocks until hasGranted turns true, capped at 3000 breaks, then compare
 * the MiningLootHooks.stats counters (rolls, wins, grants, fallbackDrops) with the number of
 * breaks.
 */
package dev.axiom.industrial.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.HostTest;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Loot: pears from leaves and the once-per-player tatyrzhiy mining bonus. */
class LootTest extends HostTest {
    /**
     * Fixed spot for every mine call; each call overwrites whatever the previous one left there.
     */
    private static final BlockPos AT = new BlockPos(0, 80, 0);

    @BeforeEach
    void start() {
        // Runs before each test on the shared player; grantSurvivesDeath repeats the same call
        // with 42 on its new player instance.
        player.m_217043_().m_188584_(42);
    }

    /**
     * Resolves a mod item by its registry id through Axiom.ITEM_MAP.
     */
    private static Item item(String id) { return Axiom.ITEM_MAP.get(id).get(); }

    /** Places the block, lets the player break it, ends the tick and returns (and clears) what dropped. */
    private List<ItemStack> mine(ServerPlayer miner, Block block) {
        // The block's default state is set directly, replacing any earlier block at AT without a
        // break.
        level.m_46597_(AT, block.m_49966_());
        miner.f_8941_.m_9280_(AT);
        // Drops are gathered only after this tick, so anything spawned by the break is included.
        server.tickServer();
        List<ItemStack> out = new ArrayList<>();
        // Scans every entity in the level, not just those near AT; discarding each item entity
        // below keeps the next call from counting it again.
        for (var entity : level.allEntities()) if (entity instanceof ItemEntity drop) {
            out.add(drop.m_32055_());
            drop.m_146870_();
        }
        return out;
    }

    /**
     * Sums sizes over every stack matching the item, so split stacks count together; an empty list
     * gives 0.
     */
    private static int count(List<ItemStack> stacks, Item item) {
        return stacks.stream().filter(s -> s.m_150930_(item)).mapToInt(ItemStack::m_41613_).sum();
    }

    @Test
    void oneAppleInFourFromLeavesBecomesAPear() {
        int apples = 0, pears = 0;
        for (int i = 0; i < 20000; i++) {
            // Computes the block's drops directly with a null entity, without placing or breaking
            // anything, 20000 times.
            List<ItemStack> drops = Block.m_49869_(Blocks.f_50050_.m_49966_(), level, AT, null);
            apples += count(drops, Items.f_42410_);
            pears += count(drops, item("pear"));
        }
        int fruit = apples + pears;
        assertTrue(fruit > 50, "fruit " + fruit);
        // Accepts pears between a tenth and 45% of all fruit, a wide window around one in four:
        // with 200 fruit, pears must be above 20 and below 90. The fruit > 50 check keeps the
        // ratio from resting on too few drops.
        assertTrue(pears > fruit / 10 && pears < fruit * 45 / 100, pears + " pears of " + fruit);
    }

    @Test
    void replacingApplesKeepsTagsRemaindersAndOtherItems() {
        ItemStack apples = new ItemStack(Items.f_42410_, 12);
        apples.m_41784_().m_128405_("Mark", 7);
        // Index 0 holds an unrelated 7-stack and index 1 the tagged 12 apples, so the test can see
        // what replaceApples leaves alone.
        ObjectArrayList<ItemStack> loot = new ObjectArrayList<>(List.of(new ItemStack(Items.f_42398_, 7), apples));
        int pears = PearLootModifier.replaceApples(loot, RandomSource.m_216335_(4096));
        // The returned count is how many apples became pears and must be a partial split, neither
        // none nor all 12.
        assertTrue(pears > 0 && pears < 12, "pears " + pears);
        assertEquals(7, loot.get(0).m_41613_());
        assertEquals(12 - pears, loot.get(1).m_41613_());
        // The original stack still reports 12, so the list's index 1 holds a different stack with
        // the reduced count rather than this one shrunk.
        assertEquals(12, apples.m_41613_());
        // Pears are appended as a third entry: for example, 3 pears leave 9 apples at index 1 and
        // a 3-pear stack at index 2.
        ItemStack fruit = loot.get(2);
        assertTrue(fruit.m_150930_(item("pear")));
        assertEquals(pears, fruit.m_41613_());
        assertEquals(7, fruit.m_41783_().m_128451_("Mark"));
        // The pear stack keeps Mark = 7 but does not share the apples' tag object, so an edit to
        // one stack's tag does not reach the other.
        assertFalse(fruit.m_41783_() == apples.m_41783_());
    }

    @Test
    void firstLuckyBreakDropsOneTatyrzhiyOnceEver() {
        Item tatyrzhiy = item("tatyrzhiy");
        int breaks = 0;
        // Breaks until the bonus is granted; the 3000 cap stops the loop if a win never comes.
        while (!MiningLootHooks.hasGranted(player)) {
            assertTrue(++breaks < 3000, "no win in 3000 breaks");
            List<ItemStack> drops = mine(player, Blocks.f_50493_);
            // Each break still yields exactly one of the block's own item, so the bonus adds to
            // normal loot rather than replacing it.
            assertEquals(1, count(drops, Blocks.f_50493_.m_5456_()));
            // hasGranted turns true during the winning break, so exactly that break carries one
            // tatyrzhiy and every earlier one carries none.
            assertEquals(MiningLootHooks.hasGranted(player) ? 1 : 0, count(drops, tatyrzhiy));
        }
        MiningLootHooks.Stats stats = MiningLootHooks.stats(player);
        // One roll per break, up to and including the win.
        assertEquals(breaks, stats.rolls());
        assertEquals(1, stats.wins());
        assertEquals(1, stats.grants());
        // Won through the block's loot (the mining_collectible modifier), not the no-loot fallback.
        assertEquals(0, stats.fallbackDrops());
        // 300 more breaks give no tatyrzhiy, and the unchanged roll count below shows a granted
        // player is not rolled at all.
        for (int i = 0; i < 300; i++) assertEquals(0, count(mine(player, Blocks.f_50493_), tatyrzhiy));
        assertEquals(breaks, MiningLootHooks.stats(player).rolls());
    }

    @Test
    void wrongToolStillPaysTheBonusWhileCreativeAndTheOreNeverRoll() {
        player.m_143403_(GameType.CREATIVE);
        // A break in creative mode makes no roll.
        mine(player, Blocks.f_50493_);
        assertEquals(0, MiningLootHooks.stats(player).rolls());
        player.m_143403_(GameType.SURVIVAL);
        // Breaking tatyrzhiy_ore itself 50 times makes no roll either.
        for (int i = 0; i < 50; i++) mine(player, Axiom.BLOCK_MAP.get("tatyrzhiy_ore").get());
        assertEquals(0, MiningLootHooks.stats(player).rolls());
        // Stone by hand drops nothing, so a win falls back to popping the collectible at the block.
        int breaks = 0;
        while (!MiningLootHooks.hasGranted(player)) {
            assertTrue(++breaks < 3000, "no win in 3000 breaks");
            List<ItemStack> drops = mine(player, Blocks.f_50069_);
            // Checked on every break, the winning one included, so the tatyrzhiy counted below
            // cannot come from the stone's own loot.
            assertEquals(0, count(drops, Blocks.f_50069_.m_5456_()));
            assertEquals(MiningLootHooks.hasGranted(player) ? 1 : 0, count(drops, item("tatyrzhiy")));
        }
        // The single fallback count marks that the win was delivered by the fallback path.
        assertEquals(1, MiningLootHooks.stats(player).fallbackDrops());
    }

    @Test
    void oresDropTheirRawItemWithTheRightPickaxeAndThemselvesWithSilkTouch() {
        Block tin = Axiom.BLOCK_MAP.get("tin_ore").get();
        List<ItemStack> drops = mine(player, tin);
        // With the default held item the ore drops neither raw_tin nor itself.
        assertEquals(0, count(drops, item("raw_tin")) + count(drops, tin.m_5456_()));
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        drops = mine(player, tin);
        // With the stack set just above held, one raw_tin drops and no ore block.
        assertEquals(1, count(drops, item("raw_tin")));
        assertEquals(0, count(drops, tin.m_5456_()));
        ItemStack silk = new ItemStack(Items.f_42385_);
        // Enchants that same kind of stack with Enchantments.f_44985_ at level 1; the ore then
        // drops itself instead of raw_tin.
        silk.m_41663_(Enchantments.f_44985_, 1);
        player.m_21008_(InteractionHand.MAIN_HAND, silk);
        drops = mine(player, tin);
        assertEquals(1, count(drops, tin.m_5456_()));
        assertEquals(0, count(drops, item("raw_tin")));
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42427_));
        // With the f_42427_ stack held, tatyrzhiy_ore drops nothing at all.
        assertTrue(mine(player, Axiom.BLOCK_MAP.get("tatyrzhiy_ore").get()).isEmpty());
    }

    @Test
    void grantSurvivesDeath() {
        // The player-list call returns a new ServerPlayer made from player; it starts without the
        // grant.
        ServerPlayer unlucky = server.m_6846_().m_11236_(player, false);
        assertFalse(MiningLootHooks.hasGranted(unlucky));
        // Same 42 call as in start, applied to the new instance.
        unlucky.m_217043_().m_188584_(42);
        for (int i = 0; !MiningLootHooks.hasGranted(unlucky); i++) {
            assertTrue(i < 3000, "no win in 3000 breaks");
            mine(unlucky, Blocks.f_50493_);
        }
        // A second such call, made from the granted player, carries the grant over to the next
        // instance.
        ServerPlayer respawned = server.m_6846_().m_11236_(unlucky, false);
        assertTrue(MiningLootHooks.hasGranted(respawned));
        for (int i = 0; i < 200; i++) assertEquals(0, count(mine(respawned, Blocks.f_50493_), item("tatyrzhiy")));
        // The new instance's stats start at zero rolls and stay there, so its 200 breaks neither
        // roll nor drop the bonus.
        assertEquals(0, MiningLootHooks.stats(respawned).rolls());
    }

    /** Another mod that forbids breaking blocks. */
    public static final class CancelBreaks {
        /**
         * Cancels every BreakEvent it receives, for any block and any player.
         */
        @SubscribeEvent
        public void cancel(BlockEvent.BreakEvent event) { event.setCanceled(true); }
    }

    @Test
    void aCancelledBreakLeavesTheBlockAndNeverRolls() {
        CancelBreaks cancel = new CancelBreaks();
        // MinecraftForge.EVENT_BUS is static, so the finally block must unregister even when an
        // assertion fails, or later tests could not break blocks.
        MinecraftForge.EVENT_BUS.register(cancel);
        try {
            // Each of 300 attempts drops nothing.
            for (int i = 0; i < 300; i++) assertTrue(mine(player, Blocks.f_50493_).isEmpty());
            // The block is still at AT after all the cancelled attempts.
            assertTrue(level.m_8055_(AT).m_60713_(Blocks.f_50493_));
        } finally {
            MinecraftForge.EVENT_BUS.unregister(cancel);
        }
        // A cancelled break never reaches the bonus roll.
        assertEquals(0, MiningLootHooks.stats(player).rolls());
    }
}
