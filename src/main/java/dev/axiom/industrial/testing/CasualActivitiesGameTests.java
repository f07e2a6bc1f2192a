/*
 * Forge game tests for the casual difficulty, blueprint hologram matching and the engineering
 * station exercises. Each test builds its scene in the empty template. Exercise tests place an
 * assembled machine with its own menu and fake player, then run a chain of actions two ticks apart
 * that the recursive solve method keeps going. They pass only when the reward, cooldown, reload
 * and reopen checks all hold.
 */
package dev.axiom.industrial.testing;

import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.MachineMenu;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.WorldDifficulty;
import dev.axiom.industrial.construction.BlueprintGuide;
import dev.axiom.industrial.core.Difficulty;
import dev.axiom.industrial.engineering.StationExercises;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Turning off the template prefix lets every test name "test_empty" directly instead of a
 * class-prefixed template.
 */
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class CasualActivitiesGameTests {

    @GameTest(m_177046_ = "test_empty")
    public static void casualAppendsWithoutReinterpretingOldSaves(GameTestHelper h) {
        // Index i is the Mode integer a version-1 save stores, so 0, 1 and 2 must load as
        // ENGINEER, EXPERT and BRUTAL, and choose(3) must stay refused on those worlds.
        var old = new Difficulty[] { Difficulty.ENGINEER, Difficulty.EXPERT, Difficulty.BRUTAL };
        for (int i = 0; i < 3; i++) {
            var t = new CompoundTag();
            t.m_128405_("Version", 1);
            t.m_128405_("Mode", i);
            var restored = WorldDifficulty.load(t);
            h.m_246336_(restored.difficulty() == old[i] && !restored.choose(3), "Old world mode changed or unlocked");
        }
        var w = new WorldDifficulty();
        // Index 3 is the new CASUAL slot; only a fresh WorldDifficulty is expected to accept it.
        h.m_246336_(w.choose(3) && w.difficulty() == Difficulty.CASUAL, "Casual cannot be selected");
        // Round-trips the fresh world through its save tag to prove CASUAL is written and read
        // back.
        h.m_246336_(WorldDifficulty.load(w.m_7176_(new CompoundTag())).difficulty() == Difficulty.CASUAL,
                "Casual did not persist");
        h.m_246336_(BlueprintGuide.allowed(Difficulty.CASUAL) && BlueprintGuide.allowed(Difficulty.ENGINEER)
                && !BlueprintGuide.allowed(Difficulty.EXPERT) && !BlueprintGuide.allowed(Difficulty.BRUTAL),
                "Hologram mode restriction failed");
        var m = place(h, "naval_research_table", false);
        h.m_246336_(!m.tuning.requiresCommissioning(Difficulty.CASUAL)
                && m.tuning.requiresCommissioning(Difficulty.EXPERT), "Casual commissioning exemption is not effective");
        // After two toggles, automatic assistance must still report active under CASUAL and
        // inactive under EXPERT.
        m.engineering.toggleAutomatic(Difficulty.CASUAL);
        m.engineering.toggleAutomatic(Difficulty.CASUAL);
        h.m_246336_(m.engineering.automaticActive(Difficulty.CASUAL)
                && !m.engineering.automaticActive(Difficulty.EXPERT), "Automatic assistance ignores immutable mode");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void hologramMatchesRealBlocksInAllFourDirectionsWithoutPlacing(GameTestHelper h) {
        // The air cell is where the cable check later places a service cable, so it doubles as a
        // permitted-cable slot.
        var cells = List.of(new PlantLayouts.Cell(0, 0, 0, "stone"),
                new PlantLayouts.Cell(1, 0, 1, "minecraft:iron_block"), new PlantLayouts.Cell(-1, 1, 0, "air"));
        var plant = new PlantLayouts.Plant("hydraulic_press", "Guide", "mechanics", cells, 2, Map.of(),
                new int[] { -1, 0, 0, 1, 1, 1 });
        int i = 0;
        for (var dir : Direction.Plane.HORIZONTAL) {
            // Each horizontal direction gets its own origin 5 blocks further along x (4, 9, 14,
            // 19) so the four rotated layouts never overlap.
            var origin = h.m_177449_(new BlockPos(4 + i++ * 5, 4, 4));
            var air = PlantLayouts.world(origin, dir, cells.get(1));
            // The iron-block cell is cleared first, so match must report MISSING and the position
            // must stay empty, proving the guide does not place anything.
            h.m_177100_().m_7731_(air, Blocks.f_50016_.m_49966_(), 3);
            h.m_246336_(BlueprintGuide.match(h.m_177100_(), plant, origin, dir, cells.get(1)) == BlueprintGuide.Match.MISSING
                    && h.m_177100_().m_46859_(air), "Missing ghost placed or misidentified a block");
            // A block other than the expected one must give WRONG and remain untouched.
            h.m_177100_().m_7731_(air, Blocks.f_50493_.m_49966_(), 3);
            h.m_246336_(BlueprintGuide.match(h.m_177100_(), plant, origin, dir, cells.get(1)) == BlueprintGuide.Match.WRONG
                    && h.m_177100_().m_8055_(air).m_60713_(Blocks.f_50493_), "Wrong block was mutated");
            h.m_177100_().m_7731_(air, Blocks.f_50075_.m_49966_(), 3);
            h.m_246336_(BlueprintGuide.match(h.m_177100_(), plant, origin, dir, cells.get(1)) == BlueprintGuide.Match.CORRECT,
                    "Correct component was not accepted");
            var cable = PlantLayouts.world(origin, dir, cells.get(2));
            h.m_177100_().m_7731_(cable, Axiom.BLOCK_MAP.get("energy_cable").get().m_49966_(), 3);
            h.m_246336_(BlueprintGuide.match(h.m_177100_(), plant, origin, dir, cells.get(2)) == BlueprintGuide.Match.CORRECT,
                    "Permitted service cable was marked wrong");
        }
        h.m_177412_();
    }

    /**
     * Every call uses the same relative origin (25, 8, 25) and NORTH facing, so a test can only
     * place one machine.
     */
    private static MachineEntity place(GameTestHelper h, String id, boolean assembled) {
        var origin = h.m_177449_(new BlockPos(25, 8, 25));
        var plant = PlantLayouts.get(id);
        var direction = Direction.NORTH;
        // When assembled, the layout cells are written before the controller, so the block entity
        // sees a finished structure; a layout id with no plant skips this step.
        if (assembled && plant != null) {
            for (var cell : plant.cells()) {
                h.m_177100_().m_7731_(PlantLayouts.world(origin, direction, cell),
                        cell.id().equals("air") ? Blocks.f_50016_.m_49966_() : PlantLayouts.state(cell.id()), 50);
            }
        }
        h.m_177100_().m_7731_(origin, Axiom.BLOCK_MAP.get(id).get().m_49966_()
                .m_61124_(MachineBlock.FACING, direction), 50);
        return (MachineEntity) h.m_177100_().m_7702_(origin);
    }

    @GameTest(m_177046_ = "test_empty", m_177042_ = 300)
    public static void stationTimingIsServerCheckedAndRewardCannotReplay(GameTestHelper h) {
        exercise(h, "primitive_kiln", 0);
    }

    @GameTest(m_177046_ = "test_empty", m_177042_ = 300)
    public static void sampleExerciseUsesSequenceAndPersistsCooldown(GameTestHelper h) {
        exercise(h, "biology_lab", 1);
    }

    @GameTest(m_177046_ = "test_empty", m_177042_ = 300)
    public static void powerExerciseBalancesThreeDialsAndValidatesDistance(GameTestHelper h) {
        exercise(h, "electrolysis", 2);
    }

    private static void exercise(GameTestHelper h, String id, int kind) {
        var m = place(h, id, true);
        // Wear starts at 20 so the reward check can require it to drop to 17 or less.
        m.engineering.wear = 20;
        var player = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "PracticeTest"));
        player.m_143403_(GameType.SURVIVAL);
        var pos = m.m_58899_();
        // The player stands at the block's x centre, 1.5 blocks toward negative z, which is close
        // enough to operate the station.
        player.m_6034_(pos.m_123341_() + .5, pos.m_123342_(), pos.m_123343_() - 1.5);
        var menu = new MachineMenu(27, player.m_150109_(), m);
        player.f_36096_ = menu;
        // Menu slot 128 reports the exercise family; each test passes the kind it expects: 0 kiln,
        // 1 lab, 2 electrolysis.
        h.m_246336_(menu.value(128) == kind, "Station did not select the intended exercise family");
        // CHECK before any START must fail and leave the f_36079_ field at 0.
        h.m_246336_(!menu.m_6366_(player, StationExercises.CHECK) && player.f_36079_ == 0, "Check without a challenge earned a reward");
        h.m_177306_(2, () -> {
            h.m_246336_(menu.m_6366_(player, StationExercises.START) && menu.value(129) == 1, "Valid station refused an exercise");
            if (kind == 1) {
                h.m_177306_(2, () -> {
                    // Sends a reagent deliberately off by one from the first code in slot 133's
                    // low two bits. For example, code 2 sends REAGENT + 3 and code 3 wraps to
                    // REAGENT + 0. The status must then become 3 with no cooldown set.
                    menu.m_6366_(player, StationExercises.REAGENT + ((menu.value(133) & 3) + 1) % 4);
                    h.m_246336_(menu.value(129) == 3 && m.practiceNext == 0, "Wrong reagent was accepted");
                    h.m_177306_(2, () -> {
                        menu.m_6366_(player, StationExercises.START);
                        solve(h, m, player, menu, kind, 0);
                    });
                });
            } else solve(h, m, player, menu, kind, 0);
        });
    }

    /**
     * Each call defers two ticks, feeds one input and recurses. It stops at status 2. The
     * 140-attempt limit makes a stuck exercise fail instead of looping.
     */
    private static void solve(GameTestHelper h, MachineEntity m, FakePlayer player, MachineMenu menu, int kind, int attempts) {
        h.m_246336_(attempts < 140, "Exercise did not finish within bounded inputs");
        h.m_177306_(2, () -> {
            // Status 2 marks a finished exercise; the remaining checks run once and end the test.
            if (menu.value(129) == 2) {
                h.m_246336_(player.f_36079_ == 1 && m.engineering.wear <= 17 && StationExercises.wearFactor(m) == .75,
                        "Reward was not applied once");
                // Builds a new entity from the saved tag to confirm the cooldown fields survive a
                // reload.
                var reloaded = new MachineEntity(m.m_58899_(), m.m_58900_());
                reloaded.m_142466_(m.m_187480_());
                h.m_246336_(reloaded.practiceNext == m.practiceNext && reloaded.practiceUntil == m.practiceUntil,
                        "Cooldown or wear bonus lost on reload");
                var reopened = new MachineMenu(28, player.m_150109_(), m);
                player.f_36096_ = reopened;
                reopened.m_6366_(player, StationExercises.START);
                // Status 4 on a reopened menu means the station refuses during the cooldown, and
                // the reward count must still be 1.
                h.m_246336_(reopened.value(129) == 4 && player.f_36079_ == 1, "Reopening duplicated the reward");
                // Moving 30 blocks along x takes the player out of reach, so START must be
                // rejected.
                player.m_6034_(player.m_20185_() + 30.0, player.m_20186_(), player.m_20189_());
                h.m_246336_(!reopened.m_6366_(player, StationExercises.START), "Distant player could operate station");
                h.m_177412_();
                return;
            }
            h.m_246336_(menu.value(129) == 1, "Valid exercise input failed");
            if (kind == 0) {
                // Stops only when slot 132 is within 8 of the target in slot 131; otherwise the
                // next pass waits two more ticks.
                if (Math.abs(menu.value(132) - menu.value(131)) < 9) menu.m_6366_(player, StationExercises.STOP);
            } else if (kind == 1) menu.m_6366_(player, StationExercises.REAGENT + ((menu.value(133) >> 2 * menu.value(130)) & 3));
            else {
                int target = menu.value(131);
                // Splits the target across three dials of at most 9 each. For example, 22 gives
                // {9, 9, 4} and 5 gives {5, 0, 0}.
                int[] n = { Math.min(9, target), Math.min(9, Math.max(0, target - 9)), Math.max(0, target - 18) };
                boolean changed = false;
                for (int k = 0; k < 3; k++) {
                    if (menu.value(134 + k) != n[k]) {
                        // Button 137 + 2k adjusts dial k. One press per pass lets the next pass
                        // read the updated dial values.
                        menu.m_6366_(player, 137 + k * 2);
                        changed = true;
                        break;
                    }
                }
                // CHECK is only sent once every dial in slots 134 to 136 shows its share of the
                // target.
                if (!changed) menu.m_6366_(player, StationExercises.CHECK);
            }
            solve(h, m, player, menu, kind, attempts + 1);
        });
    }

    /**
     * The class only holds static tests, so it is never instantiated.
     */
    private CasualActivitiesGameTests() {}
}
