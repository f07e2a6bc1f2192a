/*
 * Game tests for the axiom industrial systems, each building blocks in a test structure, driving
 * them directly and asserting the outcome. Helpers place a single drum, a row of east-facing
 * logistics blocks or a full plant layout, then call the entities' static tick methods in loops so
 * timing is counted exactly. Fluid tests send clicks from a fake survival player and pump
 * transfers through pipes. Machine tests load recipe inputs, set tuning through the button handler
 * a player uses, add energy through the energy capability, and tick. Several tests save a block
 * entity, remove it, rebuild it from the tag and reinsert it to check that its state survives a
 * reload.
 */
package dev.axiom.industrial.testing;

import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.IndustrialFluids;
import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.MachineTuning;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.ProcessRecipe;
import dev.axiom.industrial.WorldDifficulty;
import dev.axiom.industrial.core.Difficulty;
import dev.axiom.industrial.logistics.LogisticsBlock;
import dev.axiom.industrial.logistics.LogisticsEntity;

import java.util.ArrayList;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Template prefixing is turned off, so the structure names given to each test ("test_empty",
 * "test_plant") are used as they stand.
 */
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class FrontierSystemsGameTests {
    /**
     * Each call builds a new fake player with a random UUID in the test level and switches it to
     * survival, so held items are used up and replaced as they would be in normal play.
     */
    private static FakePlayer player(GameTestHelper h) {
        FakePlayer player = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(),
                "FrontierTest"));
        player.m_143403_(GameType.SURVIVAL);
        return player;
    }

    private static ItemStack item(String id, int count) {
        return MachineEntity.stack(id, count);
    }

    /**
     * Sums the stack sizes of the input slots, 0 up to INPUTS - 1, that hold the named item,
     * matching by item only. Slots at or past INPUTS are not counted. The id becomes an Item
     * through a one-item stack built by MachineEntity.stack.
     */
    private static int count(MachineEntity machine, String id) {
        int total = 0;
        Item wanted = item(id, 1).m_41720_();
        for (int i = 0; i < MachineEntity.INPUTS; i++) {
            if (machine.inventory.getStackInSlot(i).m_150930_(wanted)) {
                total += machine.inventory.getStackInSlot(i).m_41613_();
            }
        }
        return total;
    }

    /**
     * Same sum over the whole player inventory, so a filled cell and an empty cell in different
     * slots are both counted. For example, after filling from a stack of 2, one filled cell stays
     * in hand and the returned empty cell sits elsewhere, giving 1 and 1.
     */
    private static int playerCount(FakePlayer player, String id) {
        int total = 0;
        Item wanted = item(id, 1).m_41720_();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (player.m_150109_().m_8020_(i).m_150930_(wanted)) {
                total += player.m_150109_().m_8020_(i).m_41613_();
            }
        }
        return total;
    }

    /**
     * Places an industrial drum in its default state at relative (5, 3, 5) and returns the block
     * entity there, cast to LogisticsEntity.
     */
    private static LogisticsEntity tank(GameTestHelper h) {
        BlockPos pos = h.m_177449_(new BlockPos(5, 3, 5));
        h.m_177100_().m_46597_(pos, Axiom.BLOCK_MAP.get("industrial_drum").get().m_49966_());
        return (LogisticsEntity) h.m_177100_().m_7702_(pos);
    }

    /**
     * Like tank but for any logistics block id, turned to face east, so every block in a row laid
     * out along increasing x shares one facing. The pipe test places the drum at x = 3, the pump
     * at 4, pipes at 5 to 8 and the drum at 9.
     */
    private static LogisticsEntity logistics(GameTestHelper h, String id, int x, int y, int z) {
        BlockPos pos = h.m_177449_(new BlockPos(x, y, z));
        h.m_177100_().m_46597_(pos, Axiom.BLOCK_MAP.get(id).get().m_49966_()
                .m_61124_(LogisticsBlock.FACING, Direction.EAST));
        return (LogisticsEntity) h.m_177100_().m_7702_(pos);
    }

    /**
     * Calls the static tick directly, count times, with the pump's own level, position and state,
     * so a test advances exactly that many ticks whatever the server's scheduling.
     */
    private static void tick(LogisticsEntity pump, int count) {
        for (int i = 0; i < count; i++) {
            LogisticsEntity.tick(pump.m_58904_(), pump.m_58899_(), pump.m_58900_(), pump);
        }
    }

    /**
     * Stands the player half a block into the tank's column and one block toward negative z. It
     * then uses the main-hand item on the tank's north face at its center and returns the
     * interaction result, which the tests check for success.
     */
    private static InteractionResult click(FakePlayer player, LogisticsEntity tank) {
        BlockPos pos = tank.m_58899_();
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() - 1);
        return player.f_8941_.m_7179_(player, player.m_9236_(), player.m_21205_(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.NORTH, pos, false));
    }

    /**
     * Builds at relative (40, 8, 20). An id without a plant layout gets one block in its default
     * state. Otherwise every layout cell is placed through PlantLayouts.world facing north, "air"
     * cells become air, and cells carrying the machine's own id are also turned north. The block
     * entity at origin is returned, so the cast relies on a MachineEntity being there.
     */
    private static MachineEntity machine(GameTestHelper h, String id) {
        BlockPos origin = h.m_177449_(new BlockPos(40, 8, 20));
        PlantLayouts.Plant layout = PlantLayouts.get(id);
        if (layout == null) {
            h.m_177100_().m_46597_(origin, Axiom.BLOCK_MAP.get(id).get().m_49966_());
        } else {
            for (PlantLayouts.Cell cell : layout.cells()) {
                BlockState state = cell.id().equals("air") ? Blocks.f_50016_.m_49966_()
                        : PlantLayouts.state(cell.id());
                if (cell.id().equals(id)) {
                    state = state.m_61124_(MachineBlock.FACING, Direction.NORTH);
                }
                h.m_177100_().m_46597_(PlantLayouts.world(origin, Direction.NORTH, cell), state);
            }
        }
        return (MachineEntity) h.m_177100_().m_7702_(origin);
    }

    /**
     * Pushes energy in through the energy capability, not simulated, so it lands in the machine's
     * store. A machine without the capability fails with IllegalStateException.
     */
    private static void power(MachineEntity machine, int amount) {
        machine.getCapability(ForgeCapabilities.ENERGY).orElseThrow(IllegalStateException::new)
                .receiveEnergy(amount, false);
    }

    /**
     * Ticks directly, as the pump overload does, so counts such as 100 or 200 calibration ticks
     * match loop iterations one for one.
     */
    private static void tick(MachineEntity machine, int count) {
        for (int i = 0; i < count; i++) {
            MachineEntity.tick(machine.m_58904_(), machine.m_58899_(), machine.m_58900_(), machine);
        }
    }

    /**
     * Clears every input slot first, so leftovers from an earlier recipe don't add to the count.
     * It then fills slots from 0 upward with each ingredient of the current recipe, scaled by the
     * difficulty's material multiplier for that machine and split into stacks no larger than the
     * item's max stack size. For example, 50 of an item with multiplier 3 needs 150, so stacks of
     * 64, 64 and 22 fill three slots in a row. Slot order follows the map's iteration order.
     */
    private static void inputs(MachineEntity machine) {
        for (int i = 0; i < MachineEntity.INPUTS; i++) {
            machine.inventory.setStackInSlot(i, ItemStack.f_41583_);
        }
        ProcessRecipe recipe = machine.recipe();
        int slot = 0;
        for (Map.Entry<String, Integer> ingredient : recipe.ingredients().entrySet()) {
            int remaining = ingredient.getValue() * Axiom.difficulty().materialMultiplierFor(recipe.machine());
            while (remaining > 0) {
                int batch = Math.min(item(ingredient.getKey(), 1).m_41741_(), remaining);
                machine.inventory.setStackInSlot(slot++, item(ingredient.getKey(), batch));
                remaining -= batch;
            }
        }
    }

    /**
     * Presses button 21 while regulation is above the wanted value and 22 while it is below,
     * reading regulation again after each press. It stops once they match or after 21 presses. A
     * value the presses never reach leaves regulation wherever the last press put it.
     */
    private static void regulation(MachineEntity machine, FakePlayer player, int value) {
        for (int i = 0; i < 21 && machine.tuning.regulation != value; i++) {
            machine.button(player, machine.tuning.regulation > value ? 21 : 22);
        }
    }

    /**
     * Same stepping for precision with buttons 19 and 20, capped at 16 presses.
     */
    private static void precision(MachineEntity machine, FakePlayer player, int value) {
        for (int i = 0; i < 16 && machine.tuning.precision != value; i++) {
            machine.button(player, machine.tuning.precision > value ? 19 : 20);
        }
    }

    /**
     * For each difficulty index, a fresh setting must start unlocked with mode -1 and reject -1
     * and 4 without locking. It must accept the first valid choice, then refuse every later
     * choice, including the same mode again. After a write and load it must still be locked to
     * that mode.
     */
    @GameTest(m_177046_ = "test_empty")
    public static void difficultyChoiceIsImmutableAndReloadsEveryMode(GameTestHelper h) {
        for (int mode = 0; mode < Difficulty.values().length; mode++) {
            WorldDifficulty setting = new WorldDifficulty();
            h.m_246336_(!setting.locked() && setting.mode() == -1,
                    "A new world already has a locked difficulty");
            h.m_246336_(!setting.choose(-1) && !setting.choose(4)
                            && !setting.locked(), "An invalid choice locked the world");
            h.m_246336_(setting.choose(mode) && setting.m_77764_()
                    && setting.difficulty() == Difficulty.values()[mode], "First valid choice was not stored");
            for (int next = 0; next < Difficulty.values().length; next++) {
                h.m_246336_(!setting.choose(next) && setting.mode() == mode,
                        "Repeated choice changed a locked world");
            }
            CompoundTag saved = setting.m_7176_(new CompoundTag());
            WorldDifficulty loaded = WorldDifficulty.load(saved);
            h.m_246336_(loaded.locked() && loaded.mode() == mode
                            && loaded.difficulty() == Difficulty.values()[mode],
                    "Save/load changed difficulty");
            // (mode + 1) % length picks a different valid mode, wrapping the last index back to 0,
            // so the refusal can't come from an invalid index.
            h.m_246336_(!loaded.choose((mode + 1) % Difficulty.values().length),
                    "Reload reopened a permanent choice");
        }
        h.m_177412_();
    }

    /**
     * Builds save tags whose Mode field is missing, an out-of-range int (-999, -1, 4, 999), the
     * string "BRUTAL" or a nested compound. Each load must give an unlocked setting with mode -1,
     * so even a matching constant name as text is not accepted. Each result is written and read
     * back once more and must still accept choice 2 as Difficulty.BRUTAL, so a bad tag still
     * leaves the world open to one valid choice.
     */
    @GameTest(m_177046_ = "test_empty")
    public static void missingAndMalformedDifficultyNbtDoesNotLockTheWorld(GameTestHelper h) {
        List<CompoundTag> invalid = new ArrayList<>();
        invalid.add(new CompoundTag());
        for (int value : new int[] { -999, -1, 4, 999 }) {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("Mode", value);
            invalid.add(tag);
        }
        CompoundTag text = new CompoundTag();
        text.m_128359_("Mode", "BRUTAL");
        invalid.add(text);
        CompoundTag nested = new CompoundTag();
        nested.m_128365_("Mode", new CompoundTag());
        invalid.add(nested);

        for (CompoundTag saveTag : invalid) {
            WorldDifficulty loaded = WorldDifficulty.load(saveTag);
            h.m_246336_(!loaded.locked() && loaded.mode() == -1,
                    "Malformed Mode field locked a save: " + saveTag);
            WorldDifficulty resaved = WorldDifficulty.load(loaded.m_7176_(new CompoundTag()));
            h.m_246336_(!resaved.locked() && resaved.choose(2)
                            && resaved.difficulty() == Difficulty.BRUTAL,
                    "Malformed save cannot be recovered with one valid choice");
        }
        h.m_177412_();
    }

    /**
     * For every process fluid, the test starts from an empty tank and a cleared inventory with two
     * filled cells in hand. One click must move exactly 1000 mB of that fluid's source into the
     * tank and leave one filled cell plus one empty cell. Next, an empty cell must drain the 1000
     * mB and become a single filled cell. Clicking with that lone cell must then refill the tank
     * and leave the empty vessel in the same hand.
     */
    @GameTest(m_177046_ = "test_empty")
    public static void everyProcessFluidCellTransfersExactlyOneBucketAndReturnsItsVessel(GameTestHelper h) {
        LogisticsEntity tank = tank(h);
        FakePlayer player = player(h);
        for (String fluid : IndustrialFluids.IDS) {
            tank.fluidBuffer.setFluid(FluidStack.EMPTY);
            player.m_150109_().m_6211_();
            player.m_21008_(InteractionHand.MAIN_HAND, item(fluid + "_fluid_cell", 2));
            InteractionResult result = click(player, tank);
            h.m_246336_(result.m_19077_() && tank.fluidBuffer.getFluidAmount() == 1000,
                    "Actual block click did not transfer exactly 1000 mB: " + fluid);
            h.m_246336_(tank.fluidBuffer.getFluid().getFluid()
                            .m_6212_(IndustrialFluids.SOURCES.get(fluid).get()),
                    "Wrong fluid placed in tank");
            h.m_246336_(playerCount(player, fluid + "_fluid_cell") == 1
                            && playerCount(player, "empty_fluid_cell") == 1,
                    "Filling duplicated/lost a filled or empty cell");

            // The inventory is cleared before the drain step, so cells left from the fill step
            // can't affect the held-stack checks.
            player.m_150109_().m_6211_();
            player.m_21008_(InteractionHand.MAIN_HAND, item("empty_fluid_cell", 1));
            result = click(player, tank);
            h.m_246336_(result.m_19077_() && tank.fluidBuffer.isEmpty(),
                    "An empty cell failed to drain the stored bucket");
            h.m_246336_(player.m_21205_().m_150930_(item(fluid + "_fluid_cell", 1).m_41720_())
                            && player.m_21205_().m_41613_() == 1,
                    "Empty-to-filled item conversion is wrong");
            result = click(player, tank);
            h.m_246336_(result.m_19077_() && tank.fluidBuffer.getFluidAmount() == 1000
                            && player.m_21205_().m_150930_(item("empty_fluid_cell", 1).m_41720_()),
                    "A single held cell failed to return its empty vessel");
        }
        h.m_177412_();
    }

    /**
     * Four refusals, each of which must leave both the tank and the held item unchanged. First, a
     * hydrogen cell meets 1000 mB of oxygen. Second, an oxygen cell meets a tank 500 mB short of
     * capacity, which a full 1000 mB bucket would overflow by 500. Third, an empty cell meets 999
     * mB, one short of a bucket. Last, an empty cell meets 1000 mB of vanilla water, which must
     * not become a process-fluid cell.
     */
    @GameTest(m_177046_ = "test_empty")
    public static void fluidCellsRefuseMixingPartialBucketsAndOverflowWithoutConsumingItems(
            GameTestHelper h) {
        LogisticsEntity tank = tank(h);
        FakePlayer player = player(h);
        Fluid oxygen = IndustrialFluids.SOURCES.get("oxygen").get();

        tank.fluidBuffer.setFluid(new FluidStack(oxygen, 1000));
        player.m_21008_(InteractionHand.MAIN_HAND, item("hydrogen_fluid_cell", 1));
        click(player, tank);
        h.m_246336_(tank.fluidBuffer.getFluidAmount() == 1000 && tank.fluidBuffer.getFluid().getFluid().m_6212_(oxygen)
                        && player.m_21205_().m_150930_(item("hydrogen_fluid_cell", 1).m_41720_()),
                "Incompatible cells mixed or were consumed");

        tank.fluidBuffer.setFluid(new FluidStack(oxygen, tank.fluidBuffer.getCapacity() - 500));
        player.m_21008_(InteractionHand.MAIN_HAND, item("oxygen_fluid_cell", 1));
        click(player, tank);
        h.m_246336_(tank.fluidBuffer.getFluidAmount() == tank.fluidBuffer.getCapacity() - 500
                        && player.m_21205_().m_150930_(item("oxygen_fluid_cell", 1).m_41720_()),
                "Overflow consumed part of a sealed cell");

        tank.fluidBuffer.setFluid(new FluidStack(oxygen, 999));
        player.m_21008_(InteractionHand.MAIN_HAND, item("empty_fluid_cell", 1));
        click(player, tank);
        h.m_246336_(tank.fluidBuffer.getFluidAmount() == 999
                        && player.m_21205_().m_150930_(item("empty_fluid_cell", 1).m_41720_()),
                "Partial bucket was converted into a full cell");

        // The empty cell from the previous step is still held, so this click reuses it.
        tank.fluidBuffer.setFluid(new FluidStack(Fluids.f_76193_, 1000));
        click(player, tank);
        h.m_246336_(tank.fluidBuffer.getFluidAmount() == 1000
                        && player.m_21205_().m_150930_(item("empty_fluid_cell", 1).m_41720_()),
                "Vanilla water was converted into an unrelated process fluid");
        h.m_177412_();
    }

    /**
     * Lays out a drum, a pump, four pressure pipes and a second drum along x, with a water-filled
     * drum beside the last pipe at z = 6. Before any ticking, the source gets 4000 mB of oxygen
     * and the side drum 1000 mB of water through their fluid handlers.
     */
    @GameTest(m_177046_ = "test_empty")
    public static void oxygenTraversesPressurePipesWithoutMixingAndReloadsAsTheSameFluid(GameTestHelper h) {
        LogisticsEntity source = logistics(h, "industrial_drum", 3, 3, 5);
        LogisticsEntity pump = logistics(h, "fluid_pump", 4, 3, 5);
        for (int x = 5; x <= 8; x++) {
            logistics(h, "pressure_pipe", x, 3, 5);
        }
        LogisticsEntity sink = logistics(h, "industrial_drum", 9, 3, 5);
        LogisticsEntity waterSink = logistics(h, "industrial_drum", 8, 3, 6);
        Fluid oxygen = IndustrialFluids.SOURCES.get("oxygen").get();
        IFluidHandler sourceHandler = source.getCapability(ForgeCapabilities.FLUID_HANDLER)
                .orElseThrow(IllegalStateException::new);
        IFluidHandler waterHandler = waterSink.getCapability(ForgeCapabilities.FLUID_HANDLER)
                .orElseThrow(IllegalStateException::new);
        h.m_246336_(sourceHandler.fill(new FluidStack(oxygen, 4000), IFluidHandler.FluidAction.EXECUTE) == 4000
                        && waterHandler
                        .fill(new FluidStack(Fluids.f_76193_, 1000), IFluidHandler.FluidAction.EXECUTE) == 1000,
                "Test tanks rejected their initial fluids");

        // 20 pump ticks at 250 mB per five ticks make four transfers, 4 x 250 = 1000 mB. The
        // source drops to 3000 mB, the sink reaches 1000 mB and the pump holds nothing.
        tick(pump, 20);
        h.m_246336_(source.fluidBuffer.getFluidAmount() == 3000 && sink.fluidBuffer.getFluidAmount() == 1000
                        && pump.fluidBuffer.isEmpty(),
                "Oxygen did not traverse four pressure pipes at 250 mB per five ticks");
        h.m_246336_(sink.fluidBuffer.getFluid().getFluid().m_6212_(oxygen),
                "Pressure line changed the transported gas");
        // 100 more ticks allow 20 more transfers, up to 5000 mB, more than the 3000 mB left. So
        // all 4000 mB must end in the sink, and the water drum must still hold only its 1000 mB of
        // water.
        tick(pump, 100);
        h.m_246336_(source.fluidBuffer.isEmpty() && pump.fluidBuffer.isEmpty()
                        && sink.fluidBuffer.getFluidAmount() == 4000,
                "Gas transfer lost or duplicated volume");
        h.m_246336_(waterSink.fluidBuffer.getFluidAmount() == 1000
                        && waterSink.fluidBuffer.getFluid().getFluid().m_6212_(Fluids.f_76193_),
                "A connected water tank accepted or mixed oxygen");

        // Saves the sink's full tag, removes its block entity, builds a new LogisticsEntity at the
        // same position and state, gives it the level, loads the tag and adds it back. The rebuilt
        // drum must report 4000 mB of oxygen and refuse water entirely, with fill returning 0.
        CompoundTag saved = sink.m_187482_();
        BlockPos pos = sink.m_58899_();
        BlockState state = sink.m_58900_();
        h.m_177100_().m_46747_(pos);
        LogisticsEntity restored = new LogisticsEntity(pos, state);
        restored.m_142339_(h.m_177100_());
        restored.m_142466_(saved);
        h.m_177100_().m_151523_(restored);
        IFluidHandler handler = restored.getCapability(ForgeCapabilities.FLUID_HANDLER)
                .orElseThrow(IllegalStateException::new);
        h.m_246336_(handler.getFluidInTank(0).getAmount() == 4000
                        && handler.getFluidInTank(0).getFluid().m_6212_(oxygen),
                "Reloaded industrial drum lost the identity or quantity of its oxygen");
        h.m_246336_(handler.fill(new FluidStack(Fluids.f_76193_, 1000),
                IFluidHandler.FluidAction.EXECUTE) == 0 && handler.getFluidInTank(0).getAmount() == 4000,
                "Reload reopened a filled oxygen drum to incompatible water");
        h.m_177412_();
    }

    /**
     * The research station must start with a recipe and with requiresCommissioning true. Inputs
     * are loaded and two calibration chips go into slot 80. target is the recipe's regulation
     * target, and fee, 8 times the difficulty energy multiplier, is the per-tick calibration cost
     * the later energy checks assume.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void newResearchStationRequiresAnAccurateWindowAndOnePaidCalibration(GameTestHelper h) {
        MachineEntity machine = machine(h, "naval_research_table");
        FakePlayer player = player(h);
        ProcessRecipe recipe = machine.recipe();
        h.m_246336_(recipe != null && machine.tuning.requiresCommissioning(),
                "New research station lacks its commissioning profile");
        inputs(machine);
        machine.inventory.setStackInSlot(80, item("calibration_chip", 2));
        int chips = count(machine, "calibration_chip");
        int target = MachineTuning.target(recipe);
        int fee = 8 * Axiom.difficulty().energyMultiplier;

        // Moves regulation to the end farthest from the target: 100 when the target is 50 or
        // below, 0 otherwise. Pressing 23 there must not start calibration, spend a chip or
        // advance production.
        regulation(machine, player, target <= 50 ? 100 : 0);
        machine.button(player, 23);
        tick(machine, 5);
        h.m_246336_(!machine.tuning.calibrating && count(machine, "calibration_chip") == chips
                        && machine.progress == 0,
                "Invalid setpoint started calibration or production");

        // With regulation on target, precision 25 is below what the recipe requires, which the
        // assertion also checks. So pressing 23 must change nothing.
        regulation(machine, player, target);
        precision(machine, player, 25);
        machine.button(player, 23);
        tick(machine, 5);
        h.m_246336_(MachineTuning.requiredPrecision(recipe) > 25 && !machine.tuning.calibrating
                        && count(machine, "calibration_chip") == chips,
                "Insufficient precision spent a chip");

        // At precision 100 the button is pressed twice in a row. Calibration must be running with
        // only one chip gone, so the second press does not charge again.
        precision(machine, player, 100);
        machine.button(player, 23);
        machine.button(player, 23);
        h.m_246336_(machine.tuning.calibrating && count(machine, "calibration_chip") == chips - 1,
                "Calibration did not charge exactly one chip");
        // Inventory tag taken right after paying. It later proves that neither calibration nor
        // resumed calibration touches ingredients or output.
        CompoundTag paidInventory = machine.inventory.serializeNBT().m_6426_();

        // No energy has been added yet, so five ticks must leave calibrationTicks at 0 with status
        // 5.
        tick(machine, 5);
        h.m_246336_(machine.tuning.calibrationTicks == 0 && machine.tuning.status == 5,
                "Calibration progressed without FE");
        // fee * 100 FE covers exactly 100 calibration ticks, so of 125 ticks only 100 count. The
        // store ends at 0 and the machine is not yet commissioned.
        power(machine, fee * 100);
        tick(machine, 125);
        h.m_246336_(machine.tuning.calibrationTicks == 100
                        && machine.energy == 0 && !machine.tuning.commissioned,
                "Calibration ignored its per-tick FE cost or energy pause");
        h.m_246336_(machine.progress == 0 && machine.inventory.serializeNBT().equals(paidInventory),
                "Calibration processed ingredients or produced output");

        // Same save, remove, rebuild and reload as the drum test. The rebuilt entity must still be
        // calibrating at 100 ticks with the chip still spent.
        CompoundTag saved = machine.m_187482_();
        BlockPos pos = machine.m_58899_();
        BlockState state = machine.m_58900_();
        h.m_177100_().m_46747_(pos);
        MachineEntity restored = new MachineEntity(pos, state);
        restored.m_142339_(h.m_177100_());
        restored.m_142466_(saved);
        h.m_177100_().m_151523_(restored);
        h.m_246336_(restored.tuning.calibrating
                        && restored.tuning.calibrationTicks == 100
                        && count(restored, "calibration_chip") == chips - 1,
                "Reload lost calibration progress or paid input");
        // Pressing 23 on the reloaded machine, then another fee * 100 FE over 100 ticks, must
        // reach exactly 200 calibration ticks. The machine must then be commissioned with energy 0
        // and no second chip charged.
        restored.button(player, 23);
        power(restored, fee * 100);
        tick(restored, 100);
        h.m_246336_(restored.tuning.commissioned && !restored.tuning.calibrating
                        && restored.tuning.calibrationTicks == 200
                        && restored.energy == 0,
                "Calibration did not finish at exactly 200 powered ticks");
        h.m_246336_(restored.inventory.serializeNBT().equals(paidInventory),
                "Resumed calibration charged twice or processed the recipe");
        // Another press after commissioning must not consume a chip. Then 2,000,000 FE must let
        // one tick advance progress to 1 with energy spent and status 0.
        restored.button(player, 23);
        h.m_246336_(count(restored, "calibration_chip") == chips - 1,
                "Commissioned machine consumed another chip");
        power(restored, 2_000_000);
        int before = restored.energy;
        tick(restored, 1);
        h.m_246336_(restored.progress == 1 && restored.energy
                        < before && restored.tuning.status == 0,
                "Commissioned, configured station failed to process a real recipe");
        h.m_177412_();
    }

    /**
     * Commissions the station fully, 200 calibration ticks under 2,000,000 FE, then runs 3
     * production ticks. Progress, energy and inventory are then recorded as the reference batch.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void badManualSettingsPauseARealBatchWithoutConsumingEnergyOrInputs(GameTestHelper h) {
        MachineEntity machine = machine(h, "naval_research_table");
        FakePlayer player = player(h);
        ProcessRecipe recipe = machine.recipe();
        inputs(machine);
        machine.inventory.setStackInSlot(80, item("calibration_chip", 1));
        regulation(machine, player, MachineTuning.target(recipe));
        precision(machine, player, 100);
        machine.button(player, 23);
        power(machine, 2_000_000);
        tick(machine, 200);
        tick(machine, 3);
        int progress = machine.progress;
        int energy = machine.energy;
        CompoundTag inventory = machine.inventory.serializeNBT().m_6426_();

        // Regulation at the far end must pause the batch with status 1. Over 20 ticks, progress,
        // energy and inventory must not move.
        regulation(machine, player, MachineTuning.target(recipe) <= 50 ? 100 : 0);
        tick(machine, 20);
        h.m_246336_(machine.progress == progress && machine.energy == energy
                        && machine.inventory.serializeNBT().equals(inventory)
                        && machine.tuning.status == 1,
                "Bad regulation consumed power, ingredients or batch progress");

        // With regulation back on target and precision dropped to 25, the batch must pause with
        // status 2, again with nothing changed.
        regulation(machine, player, MachineTuning.target(recipe));
        precision(machine, player, 25);
        tick(machine, 20);
        h.m_246336_(machine.progress == progress && machine.energy == energy
                        && machine.inventory.serializeNBT().equals(inventory)
                        && machine.tuning.status == 2,
                "Bad precision consumed power or altered a paid batch");

        // With both settings restored, a single tick must advance the same batch by exactly one
        // step and draw energy.
        precision(machine, player, 100);
        tick(machine, 1);
        h.m_246336_(machine.progress == progress + 1 && machine.energy < energy,
                "Repairing settings did not resume the same batch");
        h.m_177412_();
    }

    /**
     * The crusher must not require commissioning and must not be in manual mode. After inputs,
     * power and one tick, it must have advanced and set regulation to its recipe's target on its
     * own.
     */
    @GameTest(m_177046_ = "test_plant")
    public static void legacyMachineAutoTunesItsRecipeWithoutMandatoryCalibration(GameTestHelper h) {
        MachineEntity machine = machine(h, "crusher");
        FakePlayer player = player(h);
        h.m_246336_(!machine.tuning.requiresCommissioning() && !machine.tuning.manual,
                "Legacy crusher unexpectedly requires new calibration");
        ProcessRecipe first = machine.recipe();
        inputs(machine);
        power(machine, 2_000_000);
        tick(machine, 1);
        h.m_246336_(machine.progress == 1
                        && machine.tuning.regulation == MachineTuning.target(first)
                        && !machine.tuning.manual,
                "Legacy recipe did not receive safe automatic defaults");

        // Picks the second recipe by pressing button 1 once, since nextIndex is 1. With only one
        // recipe, nextIndex is -1, the assertion fails and the loop runs zero times.
        int nextIndex = machine.recipes().size() > 1 ? 1 : -1;
        h.m_246336_(nextIndex >= 0, "Crusher has no second material recipe to test");
        for (int i = 0; i < nextIndex; i++) {
            machine.button(player, 1);
        }
        ProcessRecipe next = machine.recipe();
        // Fresh inputs for the new recipe. Over two ticks the machine must retune regulation to
        // the new target, stay automatic, spend energy and make progress. The last check requires
        // both recipes to share the same target.
        inputs(machine);
        int energy = machine.energy;
        tick(machine, 2);
        h.m_246336_(machine.progress >= 1 && machine.energy < energy
                        && machine.tuning.regulation == MachineTuning.target(next)
                        && !machine.tuning.manual,
                "Switching material recipes did not retain safe semantic control and resume paid work");
        h.m_246336_(MachineTuning.target(first) == MachineTuning.target(next),
                "Equivalent crusher profiles changed merely because their recipe IDs changed");
        h.m_177412_();
    }
}
