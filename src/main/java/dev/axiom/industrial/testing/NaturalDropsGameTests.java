/*
 * Forge game tests for two loot behaviours: a pear modifier that swaps some apples in block loot
 * for pears, and a one-time rare tatyrzhiy drop from player mining, plus a collectible ore that
 * drops the same item. Helpers build block loot parameters and run a table twice, once through its
 * raw output callback and once through m_287214_, so modified and vanilla results can be compared
 * for the same seed. Mining goes through Miner, a fake survival player whose random source is a
 * Rolls instance, so each test scripts the 1-in-100 and 1-in-4 outcomes and counts how often each
 * was drawn. Drops are measured as item entities inside a fixed arena, and the DropGate and
 * BreakGate listeners sit on the Forge bus only around the single mine they are meant to affect.
 */
package dev.axiom.industrial.testing;

import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.loot.MiningLootHooks;
import dev.axiom.industrial.loot.PearLootModifier;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With the prefix flag false, each test's "test_empty" template name is used without a class-name
 * prefix.
 */
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class NaturalDropsGameTests {
    /**
     * Both lookups go through MachineEntity.stack by name and keep only the item, resolving it on
     * every call.
     */
    private static Item pear() { return MachineEntity.stack("pear", 1).m_41720_(); }
    private static Item secret() { return MachineEntity.stack("tatyrzhiy", 1).m_41720_(); }
    /**
     * Sums sizes over every matching stack, so a result split into several stacks still counts in
     * full; stacks of 2 and 1 pears give 3.
     */
    private static int count(Collection<ItemStack> items, Item item) {
        return items.stream().filter(stack -> stack.m_150930_(item)).mapToInt(ItemStack::m_41613_).sum();
    }
    /**
     * Empty stacks are skipped. With normalizePear each pear counts as an apple, so a result that
     * only swapped fruit maps equal to its vanilla source: {apple 2} and {apple 1, pear 1} both
     * become apple→2.
     */
    private static Map<Item, Integer> counts(Collection<ItemStack> items, boolean normalizePear) {
        HashMap<Item, Integer> out = new HashMap<>();
        for (ItemStack stack : items) if (!stack.m_41619_()) out.merge(
                normalizePear && stack.m_150930_(pear()) ? Items.f_42410_ : stack.m_41720_(), stack.m_41613_(), Integer::sum);
        return out;
    }
    /**
     * Block-break parameters centred on relative position 8,5,8 with the BLOCK parameter set;
     * callers vary only the state and the tool.
     */
    private static LootParams blockParams(GameTestHelper h, BlockState state, ItemStack tool) {
        return new LootParams.Builder(h.m_177100_())
                .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(h.m_177449_(new BlockPos(8, 5, 8))))
                .m_287286_(LootContextParams.f_81461_, state).m_287286_(LootContextParams.f_81463_, tool)
                .m_287235_(LootContextParamSets.f_81421_);
    }
    /**
     * A fixed seed makes each roll repeatable, so raw and m_287214_ given the same seed can be
     * compared directly.
     */
    private static LootContext context(LootParams params, long seed) {
        return new LootContext.Builder(params).m_78965_(seed).m_287259_(null);
    }
    /**
     * Collects the table's output straight from its callback; tests treat this as the unmodified
     * baseline against m_287214_ with the same seed.
     */
    private static ObjectArrayList<ItemStack> raw(LootTable table, LootParams params, long seed) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        table.m_79131_(context(params, seed), out::add);
        return out;
    }
    private static LootTable table(GameTestHelper h, ResourceLocation id) {
        return h.m_177100_().m_7654_().m_278653_().m_278676_(id);
    }
    /**
     * Absolute box from relative 3,2,3 to 30,15,30 that contains every mined position in these
     * tests; dropped, isolate and DropGate see only entities inside it.
     */
    private static AABB arena(GameTestHelper h) {
        return new AABB(h.m_177449_(new BlockPos(3, 2, 3)), h.m_177449_(new BlockPos(30, 15, 30)));
    }
    /**
     * Counts item entities lying in the arena, not inventory contents. Entities persist between
     * mines, so totals accumulate within a test unless removed, which is why later checks compare
     * against earlier totals.
     */
    private static int dropped(GameTestHelper h, Item item) {
        return h.m_177100_().m_6443_(ItemEntity.class, arena(h), entity -> entity.m_32055_().m_150930_(item))
                .stream().mapToInt(entity -> entity.m_32055_().m_41613_()).sum();
    }
    /**
     * Clears item entities left over from earlier runs so each test's counts start at zero.
     */
    private static void isolate(GameTestHelper h) {
        h.m_177100_().m_45976_(ItemEntity.class, arena(h)).forEach(Entity::m_146870_);
    }
    /**
     * Places the block, moves the player two blocks out on x and z and one up, equips the tool,
     * then returns the break result from player.f_8941_; callers also check that the position
     * became air to confirm a real removal.
     */
    private static boolean mine(GameTestHelper h, Miner player, BlockPos pos, BlockState state, ItemStack tool) {
        h.m_177100_().m_46597_(pos, state);
        player.m_6034_(pos.m_123341_() + 2, pos.m_123342_() + 1, pos.m_123343_() + 2);
        player.m_21008_(InteractionHand.MAIN_HAND, tool);
        return player.f_8941_.m_9280_(pos);
    }
    /**
     * The Unbreakable tag keeps durability from ending a test that mines repeatedly.
     */
    private static ItemStack pick() {
        ItemStack item = new ItemStack(Items.f_42390_);
        item.m_41784_().m_128379_("Unbreakable", true);
        return item;
    }

    // Scripted RNG: bound 100 returns a fixed rare result, bound 4 cycles 0..3 for the fruit rolls.
    private static final class Rolls extends LegacyRandomSource {
        /**
         * Returned by every bound-100 draw. It defaults to zero, so a fresh Miner wins its first
         * rare roll unless a test sets another value.
         */
        int rareValue;
        /**
         * Number of bound-100 draws, compared by tests with the number of rare rolls they expect.
         */
        int rareCalls;
        /**
         * Only draws 0, 4, 8 and so on return 0, so 12 draws give exactly three zeros.
         */
        int fruitCalls;

        Rolls() { super(41L); }

        @Override public int m_188503_(int bound) {
            if (bound == 100) {
                ++rareCalls;
                return rareValue;
            }
            if (bound == 4) return fruitCalls++ % 4;
            // Any other bound falls through to the seeded legacy source, keeping unrelated
            // randomness repeatable.
            return super.m_188503_(bound);
        }
    }

    /**
     * Fake survival player. The UUID constructor lets a test build a second object with the same
     * identity for the reload and clone checks.
     */
    private static final class Miner extends FakePlayer {
        /**
         * Counters belong to each object, so a reloaded or cloned player starts at zero rare calls
         * even with the same UUID.
         */
        private Rolls rolls = new Rolls();

        Miner(ServerLevel level) { this(level, UUID.randomUUID()); }

        Miner(ServerLevel level, UUID uuid) {
            super(level, new GameProfile(uuid, "NaturalDropTest"));
            m_143403_(GameType.SURVIVAL);
        }

        // rolls is still null while the superclass constructor runs
        @Override public RandomSource m_217043_() { return rolls == null ? super.m_217043_() : rolls; }
    }

    /**
     * Cancels the spawn of tatyrzhiy entities inside one level's arena and counts each
     * cancellation. It is registered only around one mine and unregistered in finally, because
     * otherwise it would swallow later drops.
     */
    public static final class DropGate {
        final ServerLevel level;
        final AABB bounds;
        int events;

        DropGate(GameTestHelper h) {
            level = h.m_177100_();
            bounds = arena(h);
        }

        @SubscribeEvent
        public void join(EntityJoinLevelEvent event) {
            // Matches by level identity, entity type, item and position, so drops elsewhere or of
            // other items are left alone.
            if (event.getLevel() == level && event.getEntity() instanceof ItemEntity item
                    && item.m_32055_().m_150930_(secret()) && bounds.m_82390_(item.m_20182_())) {
                ++events;
                event.setCanceled(true);
            }
        }
    }

    /**
     * Counts break events from one player at one position and either cancels them or removes the
     * block itself.
     */
    public static final class BreakGate {
        final Miner player;
        final BlockPos pos;
        final boolean removeInstead;
        int events;

        BreakGate(Miner player, BlockPos pos, boolean removeInstead) {
            this.player = player;
            this.pos = pos;
            this.removeInstead = removeInstead;
        }

        @SubscribeEvent
        public void breakBlock(BlockEvent.BreakEvent event) {
            if (event.getPlayer() != player || !event.getPos().equals(pos)) return;
            ++events;
            // Removing from inside the handler leaves the event uncancelled while the position is
            // already air; the other branch cancels, so the block stays.
            if (removeInstead) player.m_284548_().m_7471_(pos, false);
            else event.setCanceled(true);
        }
    }

    /**
     * Rolls yields zeros at draws 1, 5 and 9, so 12 apples should become 3 pears and 9 apples
     * after exactly 12 fruit draws, while the seven f_42398_ items stay untouched.
     */
    @GameTest(m_177046_ = "test_empty")
    public static void pearReplacementRollsOncePerExistingAppleAndPreservesCountsTagsAndOtherLoot(GameTestHelper h) {
        Rolls random = new Rolls();
        ItemStack apples = new ItemStack(Items.f_42410_, 12);
        apples.m_41784_().m_128359_("HarvestBatch", "preserve-me");
        ObjectArrayList<ItemStack> loot = new ObjectArrayList<>();
        loot.add(new ItemStack(Items.f_42398_, 7));
        loot.add(apples);

        int replaced = PearLootModifier.replaceApples(loot, random);
        h.m_246336_(replaced == 3 && random.fruitCalls == 12 && count(loot, pear()) == 3 && count(loot, Items.f_42410_) == 9,
                "Pear replacement is not one nextInt(4)==0 decision per existing apple");
        h.m_246336_(count(loot, Items.f_42398_) == 7 && count(loot, pear()) + count(loot, Items.f_42410_) == 12,
                "Fruit replacement added extra loot or changed unrelated drops");
        // The HarvestBatch tag on the apple stack must survive on both the pear and apple results.
        h.m_246336_(loot.stream().filter(stack -> stack.m_150930_(pear()) || stack.m_150930_(Items.f_42410_))
                .allMatch(stack -> stack.m_41782_() && stack.m_41783_().m_128461_("HarvestBatch").equals("preserve-me")),
                "Replacement discarded existing item metadata");
        // A list with no apples must draw nothing, so fruitCalls must still be 12.
        ObjectArrayList<ItemStack> empty = new ObjectArrayList<>();
        empty.add(new ItemStack(Items.f_42799_));
        h.m_246336_(PearLootModifier.replaceApples(empty, random) == 0 && random.fruitCalls == 12 && count(empty, pear()) == 0,
                "No-apple loot performed extra rolls or created a pear");

        // Food level starts at 8 and saturation at 0. Eating from a stack of two must leave one
        // item and raise food by the pear's nutrition, capped at 20.
        Miner eater = new Miner(h.m_177100_());
        eater.m_36324_().m_38705_(8);
        eater.m_36324_().m_38717_(0.0F);
        ItemStack fruit = new ItemStack(pear(), 2);
        FoodProperties food = fruit.getFoodProperties(eater);
        h.m_246336_(food != null && food.m_38744_() > 0, "Pear has no real food properties");
        ItemStack remainder = fruit.m_41671_(h.m_177100_(), eater);
        h.m_246336_(remainder.m_41613_() == 1 && eater.m_36324_().m_38702_() == Math.min(20, 8 + food.m_38744_()),
                "Eating a pear did not consume one item and restore its defined food value");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void registeredPearModifierPreservesVanillaLeavesFortuneSilkAndChestLoot(GameTestHelper h) {
        // The single-apple modifyLoot call below expects a replacement because this seed's first
        // nextInt(4) is 0; checking it first makes a changed seed fail with its own message.
        final long hitSeed = 4096L;
        h.m_246336_(RandomSource.m_216335_(hitSeed).m_188503_(4) == 0,
                "Deterministic pear seed changed its exact RNG branch");
        LootParams leaf = blockParams(h, Blocks.f_50050_.m_49966_(), ItemStack.f_41583_);
        ObjectArrayList<ItemStack> supplied = new ObjectArrayList<>();
        supplied.add(new ItemStack(Items.f_42410_));
        // Runs the Forge modifier pipeline directly for the leaf table id.
        ObjectArrayList<ItemStack> modified = ForgeHooks.modifyLoot(
                Blocks.f_50050_.m_60589_(), supplied, context(leaf, hitSeed));
        h.m_246336_(count(modified, pear()) == 1 && count(modified, Items.f_42410_) == 0,
                "Registered Forge leaf modifier was not applied");
        ObjectArrayList<ItemStack> chestApple = new ObjectArrayList<>();
        chestApple.add(new ItemStack(Items.f_42410_));
        // Uses the same leaf context but a chest table id, and the apple must remain; parameters
        // alone therefore must not trigger replacement.
        ObjectArrayList<ItemStack> chestResult = ForgeHooks.modifyLoot(
                new ResourceLocation("minecraft:chests/village/village_weaponsmith"), chestApple, context(leaf, hitSeed));
        h.m_246336_(count(chestResult, Items.f_42410_) == 1 && count(chestResult, pear()) == 0,
                "A non-BLOCK table with an extra leaves parameter replaced chest apples");

        int ordinaryApples = 0;
        int fortuneApples = 0;
        int emptySamples = 0;
        // Covers both leaf blocks with and without Fortune III, counting apples and empty rolls
        // across all four combinations.
        for (Block block : List.of(Blocks.f_50050_, Blocks.f_50055_)) {
            for (boolean fortune : new boolean[] {false, true}) {
                ItemStack tool = new ItemStack(Items.f_42392_);
                if (fortune) tool.m_41663_(Enchantments.f_44987_, 3);
                LootParams params = blockParams(h, block.m_49966_(), tool);
                LootTable lootTable = table(h, block.m_60589_());
                int found = 0;
                // Seeds 1 to 64 always run, and the loop continues toward 2048 only while fewer
                // than two apples have been seen. If seeds 1–64 give one apple, it runs until a
                // second appears, and the assertion below fails if 2048 is reached first.
                for (long seed = 1L; seed <= 2048L && (seed <= 64L || found < 2); ++seed) {
                    ObjectArrayList<ItemStack> before = raw(lootTable, params, seed);
                    ObjectArrayList<ItemStack> after = lootTable.m_287214_(params, seed);
                    // Normalizing only the modified side means quantities, saplings and Fortune
                    // scaling must match exactly, with apple versus pear the only allowed
                    // difference.
                    h.m_246336_(counts(before, false).equals(counts(after, true)),
                            "Pear modifier changed native leaf drop quantity, saplings or Fortune semantics: "
                                    + block + " fortune=" + fortune + " seed=" + seed);
                    int fruit = count(before, Items.f_42410_);
                    found += fruit;
                    if (fortune) fortuneApples += fruit;
                    else ordinaryApples += fruit;
                    // An empty vanilla roll must stay empty, so the modifier never creates fruit
                    // from nothing.
                    if (before.isEmpty()) {
                        ++emptySamples;
                        h.m_246336_(after.isEmpty(), "An empty vanilla leaf roll created fruit");
                    }
                }
                h.m_246336_(found >= 2, "Native leaf sample never exercised an actual apple outcome: "
                        + block + " fortune=" + fortune);

                // The first tool carries Silk Touch and the second is shears. At seed 19 each must
                // drop exactly one of the leaf block's own item and no fruit.
                for (boolean shears : new boolean[] {false, true}) {
                    ItemStack silk = new ItemStack(shears ? Items.f_42574_ : Items.f_42392_);
                    if (!shears) silk.m_41663_(Enchantments.f_44985_, 1);
                    ObjectArrayList<ItemStack> drops = lootTable.m_287214_(
                            blockParams(h, block.m_49966_(), silk), 19L);
                    h.m_246336_(count(drops, block.m_5456_()) == 1 && count(drops, pear()) == 0
                            && count(drops, Items.f_42410_) == 0,
                            "Silk Touch or shears produced fruit instead of the original leaves");
                }
            }
        }
        // Without plain apples, Fortune apples and empty rolls, the per-seed assertions could all
        // pass without testing anything.
        h.m_246336_(ordinaryApples > 0 && fortuneApples > 0 && emptySamples > 0,
                "Vanilla loot cases did not cover plain, enchanted and empty results");

        // The table for f_50052_ must never yield a pear across 32 seeds.
        LootTable birch = table(h, Blocks.f_50052_.m_60589_());
        for (long seed = 1L; seed <= 32L; ++seed) h.m_246336_(count(birch.m_287214_(
                blockParams(h, Blocks.f_50052_.m_49966_(), ItemStack.f_41583_), seed), pear()) == 0,
                "Non-apple leaves invented pears");

        LootTable chest = table(h, new ResourceLocation("minecraft:chests/village/village_weaponsmith"));
        // Chest parameters carry only an origin, under the chest parameter set.
        LootParams chestParams = new LootParams.Builder(h.m_177100_())
                .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(h.m_177449_(new BlockPos(8, 5, 8))))
                .m_287235_(LootContextParamSets.f_81411_);
        int chestApples = 0;
        // Seeds 1 to 16 always run, continuing toward 256 only while no apple has appeared.
        for (long seed = 1L; seed <= 256L && (seed <= 16L || chestApples == 0); ++seed) {
            ObjectArrayList<ItemStack> before = raw(chest, chestParams, seed);
            ObjectArrayList<ItemStack> after = chest.m_287214_(chestParams, seed);
            chestApples += count(before, Items.f_42410_);
            // No normalization here: chest output must match vanilla exactly and contain no pears.
            h.m_246336_(counts(before, false).equals(counts(after, false)) && count(after, pear()) == 0,
                    "Pear modifier changed a real vanilla chest table");
        }
        h.m_246336_(chestApples > 0, "Chest test never encountered its vanilla apples");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void actualOnePercentMiningPersistsOneAwardAcrossLossReloadAndDeathIncludingEmptyLoot(
            GameTestHelper h) {
        isolate(h);
        Miner player = new Miner(h.m_177100_());
        BlockPos p = h.m_177449_(new BlockPos(8, 5, 8));
        // Values 1 and 99 are both nonzero, so each of these mines draws once and misses; the two
        // offsets keep the positions apart.
        for (int branch : new int[] {1, 99}) {
            player.rolls.rareValue = branch;
            BlockPos pos = p.m_122020_(branch == 1 ? 4 : 8);
            h.m_246336_(mine(h, player, pos, Blocks.f_50493_.m_49966_(), ItemStack.f_41583_)
                    && h.m_177100_().m_8055_(pos).m_60795_(), "Rare miss fixture failed to mine");
            h.m_246336_(dropped(h, secret()) == 0, "A nonzero nextInt(100) result awarded the rare item");
        }
        h.m_246336_(player.rolls.rareCalls == 2 && MiningLootHooks.stats(player).wins() == 0L,
                "Misses did not consume exactly two independent 1% chances");
        // Zero is the winning value. Stone mined with the pick should give its normal f_42594_
        // drop plus one tatyrzhiy, making three rare draws in total.
        player.rolls.rareValue = 0;
        h.m_246336_(mine(h, player, p, Blocks.f_50069_.m_49966_(), pick())
                && h.m_177100_().m_8055_(p).m_60795_(), "Real stone mining failed");
        h.m_246336_(player.rolls.rareCalls == 3 && dropped(h, secret()) == 1 && dropped(h, Items.f_42594_) == 1,
                "Misses locked the collectible, or the exact zero branch failed its first award");
        // Only the awarded item is discarded, so the next mine shows whether losing it allows a
        // second award.
        h.m_177100_().m_6443_(ItemEntity.class, arena(h), entity -> entity.m_32055_().m_150930_(secret()))
                .forEach(Entity::m_146870_);
        // rareCalls stays at 3 here, showing that a player who has won draws no more.
        h.m_246336_(mine(h, player, p, Blocks.f_50058_.m_49966_(), pick())
                && h.m_177100_().m_8055_(p).m_60795_(), "Post-award mining fixture failed");
        h.m_246336_(player.rolls.rareCalls == 3 && dropped(h, secret()) == 0,
                "Losing the item granted a second roll or fallback award");

        // Saves the player and loads the data into a new Miner with the same UUID. Its fresh Rolls
        // would win its first draw, so zero draws and no drop show the award travelled in the
        // saved data.
        CompoundTag saved = player.m_20240_(new CompoundTag());
        Miner reloaded = new Miner(h.m_177100_(), player.m_20148_());
        reloaded.m_20258_(saved);
        reloaded.m_143403_(GameType.SURVIVAL);
        h.m_246336_(mine(h, reloaded, p, Blocks.f_50069_.m_49966_(), pick())
                && h.m_177100_().m_8055_(p).m_60795_(), "Reloaded player could not mine normally");
        h.m_246336_(reloaded.rolls.rareCalls == 0 && dropped(h, secret()) == 0,
                "Player NBT reload forgot the one-time award");
        // Posts the clone event with and without death from the reloaded player to a new same-UUID
        // player; its fresh Rolls would also win if asked to roll.
        for (boolean death : new boolean[] {true, false}) {
            Miner clone = new Miner(h.m_177100_(), player.m_20148_());
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(clone, reloaded, death));
            h.m_246336_(mine(h, clone, p, Blocks.f_50069_.m_49966_(), pick())
                    && h.m_177100_().m_8055_(p).m_60795_(), "Cloned player could not mine normally");
            h.m_246336_(clone.rolls.rareCalls == 0 && dropped(h, secret()) == 0,
                    "Clone reset the one-time award: death=" + death);
        }
        // Counters for the original player must show the two misses and the one hit.
        MiningLootHooks.Stats stats = MiningLootHooks.stats(player);
        h.m_246336_(stats.rolls() == 3L && stats.wins() == 1L,
                "The original player received more than one winning roll");

        // A new UUID is independent, so its first roll wins. Breaking f_50058_ gives no normal
        // f_41904_ drop, yet the award must still spawn, bringing the arena total back to 1.
        Miner glassPlayer = new Miner(h.m_177100_());
        BlockPos glass = p.m_122030_(4);
        h.m_246336_(mine(h, glassPlayer, glass, Blocks.f_50058_.m_49966_(), pick())
                && h.m_177100_().m_8055_(glass).m_60795_(), "Real unsilked glass mining failed");
        h.m_246336_(glassPlayer.rolls.rareCalls == 1 && dropped(h, secret()) == 1
                && dropped(h, Items.f_41904_) == 0, "Another player or empty normal loot lost its independent first award");
        // An empty hand on stone gives no normal f_42594_ drop, yet the won award must still
        // arrive, recorded as one fallback drop, for a total of 2.
        Miner wrongPlayer = new Miner(h.m_177100_());
        BlockPos wrong = p.m_122030_(8);
        int cobble = dropped(h, Items.f_42594_);
        h.m_246336_(mine(h, wrongPlayer, wrong, Blocks.f_50069_.m_49966_(), ItemStack.f_41583_)
                && h.m_177100_().m_8055_(wrong).m_60795_(), "Wrong-tool destruction fixture did not really remove stone");
        h.m_246336_(wrongPlayer.rolls.rareCalls == 1 && dropped(h, secret()) == 2
                && dropped(h, Items.f_42594_) == cobble && MiningLootHooks.stats(wrongPlayer).fallbackDrops() == 1L,
                "Wrong-tool mining lost its fallback or duplicated normal/rare drops");
        // A second empty-hand mine must not roll, because this player has already won.
        h.m_246336_(mine(h, wrongPlayer, wrong, Blocks.f_50069_.m_49966_(), ItemStack.f_41583_)
                && h.m_177100_().m_8055_(wrong).m_60795_(), "Post-award wrong-tool removal failed");
        h.m_246336_(wrongPlayer.rolls.rareCalls == 1 && dropped(h, secret()) == 2,
                "Fallback path awarded the same player twice");

        // For both the pick path and the empty-hand path, DropGate cancels the award entity. The
        // grant must stay unrecorded, so a retry without the gate rolls a second time and yields
        // exactly one item. Position p is reused because mine places the block again.
        for (boolean fallback : new boolean[] {false, true}) {
            Miner denied = new Miner(h.m_177100_());
            DropGate gate = new DropGate(h);
            int before = dropped(h, secret());
            MinecraftForge.EVENT_BUS.register(gate);
            try {
                h.m_246336_(mine(h, denied, p, Blocks.f_50069_.m_49966_(), fallback ? ItemStack.f_41583_ : pick())
                        && h.m_177100_().m_8055_(p).m_60795_(), "Canceled-drop mining did not remove the real block");
            } finally { MinecraftForge.EVENT_BUS.unregister(gate); }
            h.m_246336_(gate.events == 1 && denied.rolls.rareCalls == 1 && dropped(h, secret()) == before
                    && !MiningLootHooks.hasGranted(denied), "Canceled item spawn consumed the one-time grant: fallback="
                    + fallback);
            h.m_246336_(mine(h, denied, p, Blocks.f_50069_.m_49966_(), fallback ? ItemStack.f_41583_ : pick())
                    && h.m_177100_().m_8055_(p).m_60795_(), "Retry after canceled spawn could not mine");
            h.m_246336_(denied.rolls.rareCalls == 2 && dropped(h, secret()) == before + 1
                    && MiningLootHooks.hasGranted(denied) && MiningLootHooks.stats(denied).grants() == 1L,
                    "Retry did not receive exactly one real grant after canceled spawn: fallback=" + fallback);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void collectibleOreIsRepeatableToolGatedAndNeverConsumesOrDuplicatesTheRandomBonus(GameTestHelper h) {
        isolate(h);
        Miner player = new Miner(h.m_177100_());
        // Looks up the ore through Axiom.BLOCK_MAP and uses the same id for its feature entries.
        Block ore = Axiom.BLOCK_MAP.get("tatyrzhiy_ore").get();
        BlockState state = ore.m_49966_();
        BlockPos p = h.m_177449_(new BlockPos(8, 5, 8));
        ResourceLocation id = new ResourceLocation("axiom:tatyrzhiy_ore");
        // The id must resolve in the configured-feature registry and also appear in the
        // placed-feature registry.
        ConfiguredFeature<?, ? extends Feature<?>> feature = h.m_177100_().m_9598_()
                .m_175515_(Registries.f_256911_).m_7745_(id);
        h.m_246336_(feature != null
                && h.m_177100_().m_9598_().m_175515_(Registries.f_256988_).m_7804_(id),
                "Rare ore lacks its actual world-generation features");
        // For each host block at p, placing the feature with seed 114 must report success and turn
        // p itself into ore.
        for (Block host : List.of(Blocks.f_50069_, Blocks.f_152550_)) {
            h.m_177100_().m_46597_(p, host.m_49966_());
            h.m_246336_(feature.m_224953_(h.m_177100_(),
                    h.m_177100_().m_7726_().m_8481_(), RandomSource.m_216335_(114L), p)
                    && h.m_177100_().m_8055_(p).m_60713_(ore),
                    "The configured single-block deposit failed in " + host);
        }
        h.m_246336_(state.m_60834_(), "Collectible ore does not enforce tools");

        // With f_42427_ the harvest check must fail; mining still removes the block but drops
        // nothing.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42427_));
        h.m_246336_(!player.m_36298_(state), "Stone pickaxe bypassed the iron tool requirement");
        h.m_246336_(mine(h, player, p, state, new ItemStack(Items.f_42427_))
                && h.m_177100_().m_8055_(p).m_60795_() && dropped(h, secret()) == 0,
                "Wrong tool did not remove ore without its normal drop");
        // With f_42385_ the check passes and one tatyrzhiy drops.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        h.m_246336_(player.m_36298_(state), "Iron pickaxe cannot harvest the collectible ore");
        h.m_246336_(mine(h, player, p, state, new ItemStack(Items.f_42385_))
                && h.m_177100_().m_8055_(p).m_60795_() && dropped(h, secret()) == 1,
                "Correct mining did not yield exactly one Tatyrzhiy");
        // Fortune III must raise the total from 1 to exactly 2, one more item.
        ItemStack fortune = pick();
        fortune.m_41663_(Enchantments.f_44987_, 3);
        h.m_246336_(mine(h, player, p, state, fortune) && h.m_177100_().m_8055_(p).m_60795_()
                && dropped(h, secret()) == 2, "Fortune changed the collectible ore's fixed one-item yield");
        // Silk Touch must yield one ore block item and leave the tatyrzhiy total at 2.
        ItemStack silk = pick();
        silk.m_41663_(Enchantments.f_44985_, 1);
        h.m_246336_(mine(h, player, p, state, silk) && h.m_177100_().m_8055_(p).m_60795_()
                && dropped(h, ore.m_5456_()) == 1 && dropped(h, secret()) == 2,
                "Silk Touch did not preserve the ore without an extra collectible");
        // None of the ore mines above may draw a rare roll.
        h.m_246336_(player.rolls.rareCalls == 0 && !MiningLootHooks.hasGranted(player),
                "Mining the ore rolled or consumed the independent once-per-world bonus");
        // An empty-hand mine of f_50493_ rolls and wins because rareValue is 0, bringing the total
        // to 3 with one recorded grant.
        h.m_246336_(mine(h, player, p, Blocks.f_50493_.m_49966_(), ItemStack.f_41583_)
                && h.m_177100_().m_8055_(p).m_60795_() && dropped(h, secret()) == 3,
                "Ore harvesting prevented the player's later first random bonus");
        h.m_246336_(player.rolls.rareCalls == 1 && MiningLootHooks.hasGranted(player)
                && MiningLootHooks.stats(player).grants() == 1L,
                "Ordinary mining did not record exactly one random grant");
        // Ore still drops its item after the grant, reaching 4, with no new roll.
        h.m_246336_(mine(h, player, p, state, pick()) && h.m_177100_().m_8055_(p).m_60795_()
                && dropped(h, secret()) == 4, "Prior random bonus prevented further normal ore harvesting");
        h.m_246336_(player.rolls.rareCalls == 1 && MiningLootHooks.stats(player).grants() == 1L,
                "Post-grant ore mining performed or recorded an extra bonus");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void canceledCreativeAdventureNaturalAndFailedRemovalNeverPerformRareRolls(GameTestHelper h) {
        isolate(h);
        Miner player = new Miner(h.m_177100_());
        BlockPos p = h.m_177449_(new BlockPos(8, 5, 8));
        // Creative mode must remove the block without rolling.
        player.m_143403_(GameType.CREATIVE);
        h.m_246336_(mine(h, player, p, Blocks.f_50493_.m_49966_(), ItemStack.f_41583_)
                && h.m_177100_().m_8055_(p).m_60795_(), "Creative fixture did not remove its block");
        // Spectator mode must leave the block in place.
        player.m_143403_(GameType.SPECTATOR);
        mine(h, player, p, Blocks.f_50493_.m_49966_(), ItemStack.f_41583_);
        h.m_246336_(h.m_177100_().m_8055_(p).m_60713_(Blocks.f_50493_), "Spectator unexpectedly destroyed a block");
        player.m_143403_(GameType.SURVIVAL);
        // The cancelling gate must make mine return false, leave the block in place and see
        // exactly one event.
        BreakGate cancel = new BreakGate(player, p, false);
        MinecraftForge.EVENT_BUS.register(cancel);
        try {
            h.m_246336_(!mine(h, player, p, Blocks.f_50493_.m_49966_(), ItemStack.f_41583_)
                    && h.m_177100_().m_8055_(p).m_60713_(Blocks.f_50493_) && cancel.events == 1,
                    "Canceled Forge break removed its block");
        } finally { MinecraftForge.EVENT_BUS.unregister(cancel); }
        // The removing gate takes the block out inside the event, so only air and one event are
        // checked, not mine's result.
        BreakGate remove = new BreakGate(player, p, true);
        MinecraftForge.EVENT_BUS.register(remove);
        try {
            mine(h, player, p, Blocks.f_50493_.m_49966_(), ItemStack.f_41583_);
            h.m_246336_(h.m_177100_().m_8055_(p).m_60795_() && remove.events == 1,
                    "Failed-removal fixture did not exercise the preceding event");
        } finally { MinecraftForge.EVENT_BUS.unregister(remove); }
        player.m_143403_(GameType.ADVENTURE);
        mine(h, player, p, Blocks.f_50069_.m_49966_(), pick());
        h.m_246336_(h.m_177100_().m_8055_(p).m_60713_(Blocks.f_50069_), "Adventure without CanDestroy removed stone");
        // Any roll during these attempts would have won because rareValue is 0, so zero draws and
        // zero drops together show that none rolled.
        h.m_246336_(player.rolls.rareCalls == 0 && dropped(h, secret()) == 0,
                "Rejected/creative attempts consumed rare RNG or awarded items");

        player.m_143403_(GameType.SURVIVAL);
        // Saves the f_46136_ rule and restores it in finally, because the rule belongs to the
        // server level that other tests also use.
        boolean old = h.m_177100_().m_46469_().m_46207_(GameRules.f_46136_);
        try {
            h.m_177100_().m_46469_().m_46170_(GameRules.f_46136_)
                    .m_46246_(false, h.m_177100_().m_7654_());
            // This empty-hand survival mine would win on its first roll, so the check below shows
            // the disabled-drop break never rolled.
            h.m_246336_(mine(h, player, p.m_122030_(4), Blocks.f_50493_.m_49966_(), ItemStack.f_41583_)
                    && h.m_177100_().m_8055_(p.m_122030_(4)).m_60795_(),
                    "doTileDrops=false fixture did not remove block");
        } finally {
            h.m_177100_().m_46469_().m_46170_(GameRules.f_46136_).m_46246_(old, h.m_177100_().m_7654_());
        }

        // Leaves destroyed by the level itself with drops enabled, with no player involved.
        BlockPos natural = p.m_122020_(4);
        h.m_177100_().m_46597_(natural, Blocks.f_50050_.m_49966_());
        h.m_177100_().m_46961_(natural, true);
        // Explosion with no source entity and power 1 centred on a block of f_50058_.
        BlockPos blast = p.m_7918_(12, 0, 12);
        h.m_177100_().m_46597_(blast, Blocks.f_50058_.m_49966_());
        h.m_177100_().m_255391_(null, blast.m_123341_() + 0.5, blast.m_123342_() + 0.5,
                blast.m_123343_() + 0.5, 1.0F, false, Level.ExplosionInteraction.BLOCK);
        h.m_246336_(player.rolls.rareCalls == 0 && dropped(h, secret()) == 0
                && MiningLootHooks.stats(player).rolls() == 0L,
                "Natural, explosion or disabled-drop destruction entered player rare loot");

        // Adventure mode with CanDestroy listing minecraft:stone must allow the mine, and its
        // first roll must win, since none of the rejected attempts used up eligibility.
        player.m_143403_(GameType.ADVENTURE);
        ItemStack permitted = pick();
        ListTag allowed = new ListTag();
        allowed.add(StringTag.m_129297_("minecraft:stone"));
        permitted.m_41784_().m_128365_("CanDestroy", allowed);
        h.m_246336_(mine(h, player, p, Blocks.f_50069_.m_49966_(), permitted)
                && h.m_177100_().m_8055_(p).m_60795_(), "Adventure CanDestroy did not allow real mining");
        h.m_246336_(player.rolls.rareCalls == 1 && dropped(h, secret()) == 1
                && MiningLootHooks.stats(player).wins() == 1L,
                "Rejected attempts consumed eligibility or permitted Adventure mining missed its first chance");
        h.m_177412_();
    }

    private NaturalDropsGameTests() {}
}
