/*
 * Game tests for the industrial progression content: a per-player End gate unlocked by spending a
 * key, single-fluid steel canisters, hybrid crops, food and feed, and ores. Each test builds its
 * own fake survival players through the shared helper, then either posts Forge events or calls
 * item and block code directly, and checks each outcome as a condition paired with a failure
 * message. Tests that change REQUIRE_INDUSTRIAL_END save the old value and restore it in a finally
 * block, because that config is shared static state. The crop test prepares plots first and runs
 * its checks in a separately scheduled method.
 */
package dev.axiom.industrial.testing;

import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.Content;
import dev.axiom.industrial.HybridCropBlock;
import dev.axiom.industrial.IndustrialProgression;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fluids.FluidActionResult;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class ProgressionGameTests {
    /**
     * Builds a fresh fake survival player with a random UUID, so every call yields a distinct
     * identity; the teammate check relies on this to prove an unlock is stored per player and not
     * globally.
     */
    private static FakePlayer player(GameTestHelper h) {
        FakePlayer player = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "AxiomTest"));
        player.m_143403_(GameType.SURVIVAL);
        return player;
    }
    /**
     * Resolves a mod item by registry id from Axiom.ITEM_MAP and wraps it in a stack of the given
     * size.
     */
    private static ItemStack item(String id, int amount) {
        return new ItemStack(Axiom.ITEM_MAP.get(id).get(), amount);
    }

    @GameTest(m_177046_ = "test_empty")
    public static void endKeyConsumesOnceAndPersistsThroughReloadAndDeath(GameTestHelper h) {
        FakePlayer original = player(h);
        ItemStack keys = item("end_access_key", 1);
        // Only the End access key may unlock; offering a plain Ender eye must return false.
        h.m_246336_(!IndustrialProgression.activate(original, new ItemStack(Items.f_42545_)),
                "An Ender eye unlocked the industrial milestone");
        original.m_21008_(InteractionHand.MAIN_HAND, keys);
        // Uses the key through the normal item-use path while it sits in the main hand, so the
        // check below sees the stack the player actually holds shrink to empty.
        keys.m_41682_(h.m_177100_(), original, InteractionHand.MAIN_HAND);
        h.m_246336_(keys.m_41619_() && IndustrialProgression.unlocked(original),
                "Key activation did not consume one key and unlock");
        ItemStack spare = item("end_access_key", 1);
        // A second activation must both return false and leave the spare stack at one item, so the
        // key is never charged twice.
        h.m_246336_(!IndustrialProgression.activate(original, spare) && spare.m_41613_() == 1,
                "An already unlocked player paid twice");

        // Round-trips the unlocked player through saved NBT into a brand-new player to prove the
        // unlock lives in the saved data.
        CompoundTag saved = original.m_20240_(new CompoundTag());
        FakePlayer reloaded = player(h); reloaded.m_20258_(saved);
        h.m_246336_(IndustrialProgression.unlocked(reloaded), "Normal player NBT reload lost End access");
        // Covers both clone cases, respawn after death and the non-death copy, since the unlock
        // must survive each.
        for (boolean death : new boolean[]{true, false}) {
            FakePlayer clone = player(h); CompoundTag retained = new CompoundTag();
            // Seeds an unrelated persisted flag on the clone first, so the check below shows that
            // copying the unlock merges into PlayerPersisted instead of replacing it.
            retained.m_128379_("axiom_manual", true);
            clone.getPersistentData().m_128365_("PlayerPersisted", retained);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(clone, reloaded, death));
            h.m_246336_(IndustrialProgression.unlocked(clone), "Clone lost unlock, death=" + death);
            h.m_246336_(clone.getPersistentData().m_128469_("PlayerPersisted").m_128471_("axiom_manual"),
                    "Clone overwrote unrelated player data");
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void endTravelAndEyeInsertionRequirePersonalUnlock(GameTestHelper h) {
        boolean previous = Axiom.REQUIRE_INDUSTRIAL_END.get();
        Axiom.REQUIRE_INDUSTRIAL_END.set(true);
        try {
            FakePlayer locked = player(h);
            // Places a frame block inside the test area and right-clicks it with two eyes; a
            // cancelled event with the count still at two proves no eye was inserted.
            BlockPos frame = h.m_177449_(new BlockPos(5, 3, 5));
            h.m_177100_().m_46597_(frame, Blocks.f_50258_.m_49966_());
            locked.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42545_, 2));
            PlayerInteractEvent.RightClickBlock click = new PlayerInteractEvent.RightClickBlock(locked, InteractionHand.MAIN_HAND, frame,
                    new BlockHitResult(Vec3.m_82512_(frame), Direction.UP, frame, false));
            MinecraftForge.EVENT_BUS.post(click);
            h.m_246336_(click.isCanceled() && locked.m_21205_().m_41613_() == 2,
                    "Locked frame interaction consumed an eye or was not stopped");
            // A cancelled travel event shows the gate also catches an already-lit portal, not just
            // frame filling.
            EntityTravelToDimensionEvent enter = new EntityTravelToDimensionEvent(locked, Level.f_46430_);
            MinecraftForge.EVENT_BUS.post(enter);
            h.m_246336_(enter.isCanceled(), "A prefilled portal bypassed personal End access");
            // The gate applies only to the End: travel to the Nether and the return trip home must
            // stay open even for a locked player.
            EntityTravelToDimensionEvent nether = new EntityTravelToDimensionEvent(locked, Level.f_46429_);
            MinecraftForge.EVENT_BUS.post(nether);
            EntityTravelToDimensionEvent home = new EntityTravelToDimensionEvent(locked, Level.f_46428_);
            MinecraftForge.EVENT_BUS.post(home);
            h.m_246336_(!nether.isCanceled() && !home.isCanceled(),
                    "Industrial progression blocked Nether access or escape from the End");
            IndustrialProgression.activate(locked, item("end_access_key", 1));
            EntityTravelToDimensionEvent allowed = new EntityTravelToDimensionEvent(locked, Level.f_46430_);
            MinecraftForge.EVENT_BUS.post(allowed);
            h.m_246336_(!allowed.isCanceled(), "An activated key failed to unlock End travel");
            // A second player who never used a key must still be refused, proving one key does not
            // unlock the whole server.
            FakePlayer teammate = player(h);
            h.m_246336_(!IndustrialProgression.canEnter(teammate, Level.f_46430_),
                    "One player's key unlocked everyone on the server");
        } finally { Axiom.REQUIRE_INDUSTRIAL_END.set(previous); }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void endConfigCreativeAndSpectatorBypassRemainExplicit(GameTestHelper h) {
        boolean previous = Axiom.REQUIRE_INDUSTRIAL_END.get();
        Axiom.REQUIRE_INDUSTRIAL_END.set(true);
        try {
            FakePlayer player = player(h);
            // Creative and spectator players must pass the gate without any key.
            for (GameType mode : new GameType[]{GameType.CREATIVE, GameType.SPECTATOR}) {
                player.m_143403_(mode); EntityTravelToDimensionEvent travel = new EntityTravelToDimensionEvent(player, Level.f_46430_);
                MinecraftForge.EVENT_BUS.post(travel);
                h.m_246336_(!travel.isCanceled(), mode + " was blocked");
            }
            // With the gate disabled a survival player travels freely, yet unlocked stays false,
            // so turning the config off grants nothing permanent.
            player.m_143403_(GameType.SURVIVAL); Axiom.REQUIRE_INDUSTRIAL_END.set(false);
            EntityTravelToDimensionEvent disabled = new EntityTravelToDimensionEvent(player, Level.f_46430_);
            MinecraftForge.EVENT_BUS.post(disabled);
            h.m_246336_(!disabled.isCanceled() && !IndustrialProgression.unlocked(player),
                    "Disabling the gate permanently unlocked the player or failed to bypass it");
            Axiom.REQUIRE_INDUSTRIAL_END.set(true);
            // Re-enabling the gate blocks the same player again, showing the bypass is decided at
            // each check rather than stored.
            h.m_246336_(!IndustrialProgression.canEnter(player, Level.f_46430_), "Re-enabling the gate failed");
        } finally { Axiom.REQUIRE_INDUSTRIAL_END.set(previous); }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void canisterPreservesExactFluidAcrossTransferAndNbt(GameTestHelper h) {
        ItemStack canister = item("steel_canister", 1); var tank = FluidUtil.getFluidHandler(canister).orElseThrow(IllegalStateException::new);
        // A canister must not stack and must hold 4_000, four buckets.
        h.m_246336_(canister.m_41741_() == 1 && tank.getTankCapacity(0) == 4_000, "Canister size or capacity is wrong");
        // Offering 5_000 in simulate mode reports the 4_000 that would fit but must leave the tank
        // empty.
        h.m_246336_(tank.fill(new FluidStack(Fluids.f_76193_, 5_000), IFluidHandler.FluidAction.SIMULATE) == 4_000 && tank.getFluidInTank(0).isEmpty(), "A simulated fill modified the vessel");
        // The real fill is clamped to capacity: 5_000 offered, exactly 4_000 accepted.
        h.m_246336_(tank.fill(new FluidStack(Fluids.f_76193_, 5_000), IFluidHandler.FluidAction.EXECUTE) == 4_000, "Canister overfilled");
        // A full tank of one fluid must refuse a different fluid entirely, returning 0 instead of
        // blending.
        h.m_246336_(tank.fill(new FluidStack(Fluids.f_76195_, 1_000), IFluidHandler.FluidAction.EXECUTE) == 0, "Different fluids mixed");
        // Saves the filled stack to NBT and reloads it into a new stack, so the following drains
        // run on the reloaded copy and prove the contents were saved.
        ItemStack loaded = ItemStack.m_41712_(canister.m_41739_(new CompoundTag())); var copy = FluidUtil.getFluidHandler(loaded).orElseThrow(IllegalStateException::new);
        h.m_246336_(copy.getFluidInTank(0).getAmount() == 4_000 && copy.getFluidInTank(0).getFluid().m_6212_(Fluids.f_76193_), "Canister NBT lost liquid");
        // Partial drain accounting: 4_000 minus 1_250 leaves 2_750.
        h.m_246336_(copy.drain(1_250, IFluidHandler.FluidAction.EXECUTE).getAmount() == 1_250 && copy.getFluidInTank(0).getAmount() == 2_750, "Partial transfer accounting failed");
        // Asking for 9_999 returns only the 2_750 left and empties the tank, while the canister
        // item itself survives.
        h.m_246336_(copy.drain(9_999, IFluidHandler.FluidAction.EXECUTE).getAmount() == 2_750 && copy.getFluidInTank(0).isEmpty() && !loaded.m_41619_(), "Emptying lost the vessel or duplicated water");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void canisterMovesActualWaterSourcesWithoutDuplication(GameTestHelper h) {
        BlockPos source = h.m_177449_(new BlockPos(4, 3, 4)); BlockPos destination = h.m_177449_(new BlockPos(8, 3, 4));
        // Sets a block beneath both the source and the destination so each water position has
        // something under it.
        h.m_177100_().m_46597_(source.m_7495_(), Blocks.f_50069_.m_49966_()); h.m_177100_().m_46597_(destination.m_7495_(), Blocks.f_50069_.m_49966_());
        h.m_177100_().m_46597_(source, Blocks.f_49990_.m_49966_());
        // Picks up a real water source with no player, so the result depends only on the canister
        // and the level.
        FluidActionResult picked = FluidUtil.tryPickUpFluid(item("steel_canister", 1), null, h.m_177100_(), source, Direction.UP);
        // The source position must hold no fluid afterwards, proving the water was removed from
        // the world and not copied.
        h.m_246336_(picked.isSuccess() && h.m_177100_().m_6425_(source).m_76178_(), "Water source was not actually collected");
        var filled = FluidUtil.getFluidHandler(picked.getResult()).orElseThrow(IllegalStateException::new);
        // One source block must yield exactly 1_000, one bucket.
        h.m_246336_(filled.getFluidInTank(0).getAmount() == 1_000, "A source did not produce exactly one bucket");
        // Places 1_000 water from the filled canister returned by the pickup, so the same water
        // moves from source to destination.
        FluidActionResult placed = FluidUtil.tryPlaceFluid(null, h.m_177100_(), InteractionHand.MAIN_HAND, destination, picked.getResult(), new FluidStack(Fluids.f_76193_, 1_000));
        h.m_246336_(placed.isSuccess() && h.m_177100_().m_6425_(destination).m_76170_(), "Canister did not place a water source");
        // After placing, the returned canister must be empty, otherwise one source would have
        // become two.
        h.m_246336_(FluidUtil.getFluidHandler(placed.getResult()).orElseThrow(IllegalStateException::new).getFluidInTank(0).isEmpty(), "Placement duplicated water");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void allHybridSeedsPlantGrowAndGiveRenewableHarvests(GameTestHelper h) {
        // One moist, watered farmland plot per hybrid crop, checked after a short delay.
        for (int x : new int[]{4, 8, 12}) {
            BlockPos soil = h.m_177449_(new BlockPos(x, 3, 4));
            h.m_177100_().m_46597_(soil, Blocks.f_50093_.m_49966_().m_61124_(FarmBlock.f_53243_, 7));
            h.m_177100_().m_46597_(soil.m_7494_(), Blocks.f_50016_.m_49966_());
            h.m_177100_().m_46597_(soil.m_6630_(3), Blocks.f_50141_.m_49966_());
            h.m_177100_().m_46597_(soil.m_122012_(), Blocks.f_49990_.m_49966_());
        }
        // Verification is scheduled with a delay of 5 and not run inline, so the plots set up
        // above exist first.
        h.m_177306_(5L, () -> verifyHybridHarvests(h));
    }
    private static void verifyHybridHarvests(GameTestHelper h) {
        FakePlayer farmer = player(h);
        // Maps each crop block id to the industrial product its mature harvest must include.
        Map<String, String> products = Map.of(
                "hybrid_wheat_crop", "hybrid_wheat", "oilseed_crop", "oilseed_pod", "flax_crop", "flax_fiber");
        int x = 4;
        // Each crop entry takes the next plot, x = 4, 8, 12, matching the three plots prepared
        // above; a fourth entry would land at x = 16, which was never prepared.
        for (Map.Entry<String, String> pair : HybridCropBlock.CROPS_BY_SEED.entrySet()) {
            BlockPos soil = h.m_177449_(new BlockPos(x, 3, 4)); BlockPos cropPos = soil.m_7494_(); x += 4;
            farmer.m_6034_(soil.m_123341_() + 0.5D, soil.m_123342_() + 1.0D, soil.m_123343_() - 1.0D);
            // Two seeds in hand so exactly one must be used; the count of one afterwards proves a
            // single planting.
            farmer.m_21008_(InteractionHand.MAIN_HAND, item(pair.getKey(), 2));
            InteractionResult result = farmer.m_21205_().m_41661_(new UseOnContext(farmer, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(soil), Direction.UP, soil, false)));
            // The failure message records light and soil state at the plot to help diagnose a
            // refused planting.
            h.m_246336_(result.m_19077_() && farmer.m_21205_().m_41613_() == 1,
                    "Seed failed: " + pair.getKey() + " result=" + result + " count=" + farmer.m_21205_().m_41613_()
                    + " light=" + h.m_177100_().m_45524_(cropPos, 0) + " soil=" + h.m_177100_().m_8055_(soil));
            HybridCropBlock crop = (HybridCropBlock) Axiom.BLOCK_MAP.get(pair.getValue()).get();
            h.m_246336_(h.m_177100_().m_8055_(cropPos).m_60713_(crop), "Seed placed the wrong crop");
            // Drops are computed for a fresh state of the crop block, not the placed one, and must
            // include the seed so a crop broken early can still be replanted.
            List<ItemStack> young = Block.m_49869_(crop.m_49966_(), h.m_177100_(), cropPos, null);
            h.m_246336_(young.stream().anyMatch(s -> s.m_150930_(Axiom.ITEM_MAP.get(pair.getKey()).get())), "An immature crop cannot be replanted");
            // The crop must be mature after four of these calls.
            for (int i = 0; i < 4; i++) crop.m_214148_(h.m_177100_(), h.m_177100_().f_46441_, cropPos, h.m_177100_().m_8055_(cropPos));
            BlockState mature = h.m_177100_().m_8055_(cropPos);
            h.m_246336_(crop.m_52307_(mature) && !crop.m_6724_(mature), "Crop failed to mature: " + pair.getValue());
            // Drops are rolled eight times and every roll must include both a seed and the
            // product, so the harvest is renewable each time and not merely on lucky rolls.
            for (int i = 0; i < 8; i++) {
                List<ItemStack> drops = Block.m_49869_(mature, h.m_177100_(), cropPos, null);
                h.m_246336_(drops.stream().anyMatch(s -> s.m_150930_(Axiom.ITEM_MAP.get(pair.getKey()).get()) && s.m_41613_() >= 1), "Mature harvest lost renewable seed");
                h.m_246336_(drops.stream().anyMatch(s -> s.m_150930_(Axiom.ITEM_MAP.get(products.get(pair.getValue())).get()) && s.m_41613_() >= 1), "Mature harvest has no industrial product");
            }
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void industrialFoodAndFeedHaveSurvivalUses(GameTestHelper h) {
        FakePlayer farmer = player(h); ItemStack food = item("canned_ration", 1);
        // Canned rations must be edible and report 10 for this food property.
        h.m_246336_(food.m_41614_() && food.getFoodProperties(farmer).m_38744_() == 10, "Canned food is not edible");
        Cow cow = EntityType.f_20557_.m_20615_(h.m_177100_()); cow.m_146762_(0); ItemStack feed = item("compound_feed", 4);
        // First use on the cow must succeed, start breeding and spend exactly one feed, taking
        // four down to three.
        h.m_246336_(feed.m_41647_(farmer, cow, InteractionHand.MAIN_HAND).m_19077_() && cow.m_27593_() && feed.m_41613_() == 3, "Feed did not enable breeding");
        feed.m_41647_(farmer, cow, InteractionHand.MAIN_HAND);
        // Feeding a cow that is already breeding must cost nothing.
        h.m_246336_(feed.m_41613_() == 3, "Feed was consumed while already breeding");
        cow.m_27594_(); cow.m_146762_(6_000);
        feed.m_41647_(farmer, cow, InteractionHand.MAIN_HAND);
        // Values of 6_000 and above act as a cooldown here: feed must not restart breeding and the
        // count stays at three.
        h.m_246336_(!cow.m_27593_() && feed.m_41613_() == 3, "Feed bypassed breeding cooldown");
        cow.m_146762_(-24_000);
        feed.m_41647_(farmer, cow, InteractionHand.MAIN_HAND);
        // Starting from -24_000, one feeding must reach -21_600, a gain of 2_400 or ten percent of
        // 24_000, and spend one feed, three down to two.
        h.m_246336_(cow.m_146764_() == -21_600 && feed.m_41613_() == 2, "Feed failed to advance baby growth by ten percent");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void oresRequireToolsAndDropRawMaterialWithSilkTouchSupport(GameTestHelper h) {
        FakePlayer miner = player(h); int count = 0;
        ItemStack pickaxe = new ItemStack(Items.f_42390_);
        // The silk touch tool is a copy of the plain pickaxe with one enchantment added, so the
        // two drop checks differ only by silk touch.
        ItemStack silk = pickaxe.m_41777_(); silk.m_41663_(Enchantments.f_44985_, 1);
        // Goes through every block definition and tests only those of kind ore, counting them for
        // the total check at the end.
        for (Content.BlockDef definition : Content.BLOCKS) {
            if (!definition.kind().equals("ore")) continue;
            count++; Block block = Axiom.BLOCK_MAP.get(definition.id()).get();
            BlockState state = block.m_49966_();
            // The ore is never placed in the level; drops are computed from the state passed in,
            // so one position serves every ore.
            BlockPos pos = h.m_177449_(new BlockPos(4, 3, 4));
            // Every ore must be a DropExperienceBlock, except tatyrzhiy_ore, which is exempted by
            // id.
            h.m_246336_((block instanceof DropExperienceBlock || definition.id().equals("tatyrzhiy_ore")) && state.m_60834_(), "Ore has no mining contract");
            miner.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            h.m_246336_(!miner.m_36298_(state), "Ore can be harvested by hand");
            miner.m_21008_(InteractionHand.MAIN_HAND, pickaxe);
            h.m_246336_(miner.m_36298_(state), "A diamond pickaxe cannot mine " + definition.id());
            // Derives the raw drop id: both deepslate_<name>_ore and <name>_ore become raw_<name>,
            // while tatyrzhiy_ore maps to tatyrzhiy.
            String raw = definition.id().equals("tatyrzhiy_ore") ? "tatyrzhiy" : "raw_" + definition.id().replace("deepslate_", "").replace("_ore", "");
            var drops = Block.m_49874_(state, h.m_177100_(), pos, null, miner, pickaxe);
            h.m_246336_(drops.stream().anyMatch(s -> s.m_150930_(Axiom.ITEM_MAP.get(raw).get())), "Ore drops no raw material: " + definition.id());
            var preserved = Block.m_49874_(state, h.m_177100_(), pos, null, miner, silk);
            // Silk touch must give back exactly one stack, the ore block's own item.
            h.m_246336_(preserved.size() == 1 && preserved.get(0).m_150930_(block.m_5456_()), "Silk touch lost the ore block");
        }
        // Twelve stone and deepslate pairs make 24 ores, plus the one separate collectible ore,
        // for 25.
        h.m_246336_(count == 25, "Expected twelve industrial ore pairs and the separate collectible ore");
        h.m_177412_();
    }
}
