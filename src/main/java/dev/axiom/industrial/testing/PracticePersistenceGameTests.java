/*
 * Runs one GameTest that builds the biology_lab plant, has a fake survival player complete the
 * station's practice exercise through menu buttons, then mines the controller and places the
 * dropped item back at the same position. The entry method sets up the plant, player and menu.
 * `answer` then chains four delayed button presses, passing the same menu and machine along. The
 * last step checks that the two practice deadlines survive the round trip through the item, while
 * energy, progress and inventory do not.
 */
package dev.axiom.industrial.testing;

import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.MachineMenu;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.engineering.StationExercises;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTest: a survival player completes the practice exercise through the menu buttons,
 * then mines the controller and places the dropped BlockItem again. The item must carry
 * only the practice deadlines and no production contents or energy.
 */
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class PracticePersistenceGameTests {

    @GameTest(m_177046_ = "test_plant", m_177042_ = 100)
    public static void rewardedControllerRetainsCooldownThroughActualMiningAndPlacementWithoutCarryingContents(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The template-relative position (35, 8, 35) becomes an absolute world position, so every
        // block and entity lookup below uses world coordinates.
        BlockPos controller = helper.m_177449_(new BlockPos(35, 8, 35));
        PlantLayouts.Plant plant = PlantLayouts.get("biology_lab");
        // Clears item entities within 5 blocks so the drop counts below, taken within 4 blocks,
        // only see items produced by this run.
        level.m_45976_(ItemEntity.class, new AABB(controller).m_82400_(5))
                .forEach(Entity::m_146870_);
        // Rebuild the plant layout, clearing its air cells, so repeated runs start from a clean structure.
        for (PlantLayouts.Cell cell : plant.cells()) {
            level.m_7731_(PlantLayouts.world(controller, Direction.NORTH, cell),
                    cell.id().equals("air") ? Blocks.f_50016_.m_49966_() : PlantLayouts.state(cell.id()), 50);
        }
        // The controller faces NORTH, the same direction used when placing the layout cells, so
        // the structure counts as complete.
        level.m_7731_(controller, Axiom.BLOCK_MAP.get("biology_lab").get().m_49966_()
                .m_61124_(MachineBlock.FACING, Direction.NORTH), 50);
        MachineEntity machine = (MachineEntity) level.m_7702_(controller);
        // A random UUID gives each run its own profile.
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "PracticeMiningTest"));
        player.m_143403_(GameType.SURVIVAL);
        // Standing 1.5 blocks on the negative-Z side with yaw 0 puts the player facing the
        // controller.
        player.m_6034_(controller.m_123341_() + 0.5, controller.m_123342_(), controller.m_123343_() - 1.5);
        player.m_146922_(0);
        player.m_20242_(true);
        MachineMenu menu = new MachineMenu(81, player.m_150109_(), machine);
        // The menu is attached to the player before any button is pressed on it.
        player.f_36096_ = menu;

        // Button 130 starts the exercise; property 128 reports a complete structure and 129 the exercise state.
        helper.m_246336_(menu.value(128) == 1 && menu.m_6366_(player, StationExercises.START) && menu.value(129) == 1,
                "Complete biology station did not start a real sequence exercise");
        // Continues asynchronously; the rest of the test runs inside the scheduled steps.
        answer(helper, player, menu, machine, 0);
    }

    /**
     * Each call waits 2 ticks, reads the reagent for step `index`, and presses it. It recurses for
     * indices 0 to 3, four steps in all, before the final checks. Example: if property 133 is 156
     * (binary 10011100), the steps read 0, 3, 1, 2.
     */
    private static void answer(GameTestHelper helper, FakePlayer player, MachineMenu menu, MachineEntity machine, int index) {
        helper.m_177306_(2, () -> {
            // Property 133 packs the expected reagent sequence, two bits per step.
            int expected = (menu.value(133) >> (2 * index)) & 3;
            helper.m_246336_(menu.m_6366_(player, StationExercises.REAGENT + expected), "Server rejected the displayed reagent sequence");
            if (index < 3) answer(helper, player, menu, machine, index + 1);
            else exerciseRewardsOnceAndMiningPersistsItsDeadlines(helper, player, machine);
        });
    }

    private static void exerciseRewardsOnceAndMiningPersistsItsDeadlines(GameTestHelper helper, FakePlayer player, MachineEntity machine) {
        ServerLevel level = helper.m_177100_();
        BlockPos controller = machine.m_58899_();
        // Both deadlines are captured before mining so they can be compared with the item tag and
        // the restored entity.
        long next = machine.practiceNext, until = machine.practiceUntil;
        // The first deadline must lie after the current game time and the second after the first.
        helper.m_246336_(next > level.m_46467_() && until > next,
                "Reward did not establish both persistent deadlines");

        // Give the controller energy and input items; the dropped controller item must carry neither.
        machine.energy = 12_345;
        machine.inventory.setStackInSlot(0, new ItemStack(Items.f_42416_, 9));
        // Marks the entity changed after the direct field and slot edits.
        machine.m_6596_();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42395_));
        // Mining must both report success and leave the controller position empty.
        helper.m_246336_(player.f_8941_.m_9280_(controller) && level.m_46859_(controller),
                "Survival mining did not actually remove the controller");
        List<ItemEntity> drops = level.m_45976_(ItemEntity.class, new AABB(controller).m_82400_(4));
        List<ItemEntity> controllers = drops.stream()
                .filter(e -> e.m_32055_().m_150930_(Axiom.BLOCK_MAP.get("biology_lab").get().m_5456_()))
                .toList();
        helper.m_246336_(controllers.size() == 1 && controllers.get(0).m_32055_().m_41613_() == 1,
                "Mining did not produce exactly one real controller item");
        // The sum across all dropped entities still counts correctly if the 9 inputs split into
        // several stacks.
        helper.m_246336_(drops.stream().filter(e -> e.m_32055_().m_150930_(Items.f_42416_))
                .mapToInt(e -> e.m_32055_().m_41613_()).sum() == 9,
                "Input contents were lost or duplicated during mining");
        // The stack is copied so that discarding the drop entity does not affect the stack used
        // for placement.
        ItemStack item = controllers.get(0).m_32055_().m_41777_();
        controllers.get(0).m_146870_(); // exclude the original drop from the placement assertions
        CompoundTag carried = item.m_41737_("BlockEntityTag");
        // The key set must equal exactly these two keys, so any extra energy or inventory entry
        // fails the check.
        helper.m_246336_(carried != null && carried.m_128431_().equals(Set.of("PracticeNext", "PracticeUntil"))
                        && carried.m_128454_("PracticeNext") == next
                        && carried.m_128454_("PracticeUntil") == until,
                "Controller item did not preserve exactly the two practice deadlines");

        player.m_21008_(InteractionHand.MAIN_HAND, item);
        BlockPos below = controller.m_7495_();
        // Targets the centre of the top face of the block below, so placement lands at the
        // original controller position.
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(below).m_82520_(0, 0.5, 0), Direction.UP, below, false);
        // In survival mode a successful placement must use up the single-item stack.
        helper.m_246336_(player.f_8941_.m_7179_(player, level, item, InteractionHand.MAIN_HAND, hit)
                .m_19077_() && item.m_41619_(), "Normal BlockItem placement failed or did not consume the controller");
        helper.m_246336_(level.m_7702_(controller) instanceof MachineEntity,
                "Controller was not placed at its original position");
        MachineEntity restored = (MachineEntity) level.m_7702_(controller);
        // A new block entity must have loaded the deadlines from the item's BlockEntityTag.
        helper.m_246336_(restored != machine && restored.practiceNext == next
                        && restored.practiceUntil == until,
                "Native BlockEntityTag placement reset the practice deadlines");
        // Energy, progress and burn must all start at zero on the placed controller.
        helper.m_246336_(restored.energy == 0 && restored.progress == 0 && restored.burn == 0,
                "Ordinary controller drop carried production energy/progress");
        // The inputs were dropped as separate items, so the placed controller must be empty.
        for (int i = 0; i < restored.inventory.getSlots(); i++) {
            helper.m_246336_(restored.inventory.getStackInSlot(i).m_41619_(),
                    "Placed controller duplicated item contents in slot " + i);
        }

        // Restarting the exercise on the restored controller must hit the cooldown without another reward.
        MachineMenu reopened = new MachineMenu(82, player.m_150109_(), restored);
        player.f_36096_ = reopened;
        // The exercise state must now read 4 instead of the 1 seen at the first start, and the
        // player field checked here must still be 1.
        helper.m_246336_(reopened.m_6366_(player, StationExercises.START) && reopened.value(129) == 4
                        && player.f_36079_ == 1,
                "Mining and placing the station bypassed its reward cooldown");
        // Reached only if every assertion above held, since a failed assertion ends the test.
        helper.m_177412_();
    }

    /**
     * Holds only static test methods, so instances are not needed.
     */
    private PracticePersistenceGameTests() {}
}
