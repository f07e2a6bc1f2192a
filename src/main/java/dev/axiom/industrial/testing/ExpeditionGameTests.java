/*
 * Game tests that drive the expedition logic of a mission_control machine built in the test_plant
 * template, binding it to a facility built by FrontierPowerGameTests.build. Each test picks a
 * recipe by its MissionOperations index, fills the inputs and energy with supply, calls
 * mission.start(), and then ticks MachineEntity directly to step the mission. The tests check that
 * inputs are paid at launch, the length of the paid run, and that the reward and the FE cost
 * arrive only on the last tick. They also check that start refuses an unbound or mismatched
 * facility, and that a reloaded expedition keeps its progress, holds still while paused or when
 * its output is full, and resumes.
 */
package dev.axiom.industrial.testing;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.MissionOperations;
import dev.axiom.industrial.ProcessRecipe;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Live expedition outcomes: off-site labor, real facility binding and durable resumption. */
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class ExpeditionGameTests {
    /**
     * Puts each ingredient in slots 0, 1, 2, ... in the order the recipe's map iterates, and fills
     * energy to CAPACITY so power never blocks the start.
     */
    private static void supply(MachineEntity m, ProcessRecipe recipe) {
        int slot = 0;
        for (Map.Entry<String, Integer> e : recipe.ingredients().entrySet())
            m.inventory.setStackInSlot(slot++, MachineEntity.stack(e.getKey(), e.getValue()));
        m.energy = MachineEntity.CAPACITY;
    }

    /**
     * Every call builds mission_control at the same relative position (14, 8, 60) and returns its
     * machine entity.
     */
    private static MachineEntity center(GameTestHelper h) {
        return FrontierPowerGameTests.build(h.m_177100_(),
            h.m_177449_(new BlockPos(14, 8, 60)), "mission_control");
    }

    @GameTest(m_177046_ = "test_plant", m_177042_ = 200)
    public static void allFourExpeditionsConsumeOnLaunchAndProduceOnlyAfterPaidWork(GameTestHelper h) {
        // Modes 0 to 3 each use FACILITIES[mode], built at the same facility position and bound
        // before the recipe for that mode is chosen.
        for (int mode = 0; mode < 4; mode++) {
            MachineEntity m = center(h);
            BlockPos facility = h.m_177449_(new BlockPos(43, 8, 10));
            FrontierPowerGameTests.build(h.m_177100_(), facility, MissionOperations.FACILITIES[mode]);
            m.mission.bind(facility);
            // If more than one recipe maps to the mode, the last match wins.
            for (int i = 0; i < m.recipes().size(); i++)
                if (MissionOperations.index(m.recipes().get(i)) == mode) m.selected = i;
            ProcessRecipe r = m.recipe(); supply(m, r);
            h.m_246336_(m.mission.start(), "Expedition did not launch: "
                + mode + " status " + m.mission.status);
            h.m_246336_(m.inventory.getStackInSlot(0).m_41619_()
                && m.inventory.getStackInSlot(MachineEntity.OUTPUT).m_41619_(),
                "Apparatus not paid at launch or early reward");
            // The paid length is the recipe's ticks scaled by the current difficulty's time
            // multiplier.
            h.m_246336_(m.mission.paidTicks == r.ticks() * Axiom.difficulty().timeMultiplier,
                "Wrong mission duration");
            // Jumps to two ticks before the end, so the next tick must leave the mission active
            // with no output and the one after must complete it.
            m.progress = m.mission.paidTicks - 2; int energy = m.energy;
            MachineEntity.tick(h.m_177100_(), m.m_58899_(), m.m_58900_(), m);
            h.m_246336_(m.mission.active && m.inventory.getStackInSlot(MachineEntity.OUTPUT).m_41619_(),
                "Expedition completed early");
            MachineEntity.tick(h.m_177100_(), m.m_58899_(), m.m_58900_(), m);
            h.m_246336_(!m.mission.active
                && m.inventory.getStackInSlot(MachineEntity.OUTPUT).m_150930_(MachineEntity.stack(r.output(), 1).m_41720_())
                && m.inventory.getStackInSlot(MachineEntity.OUTPUT).m_41613_() == r.count(), "Wrong mission reward");
            // Each of the two ticks costs paidFe, so energy drops by exactly 2 * paidFe.
            h.m_246336_(m.energy == energy - 2 * m.mission.paidFe, "Wrong final mission power payment");
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void expeditionCannotBypassFacilityOrReconfigureAnActiveProgram(GameTestHelper h) {
        MachineEntity m = center(h); ProcessRecipe recipe = m.recipe(); supply(m, recipe);
        // With no facility bound, start must fail and leave the slot 0 input unspent.
        h.m_246336_(!m.mission.start() && m.inventory.getStackInSlot(0).m_41613_() > 0,
            "Unbound expedition spent apparatus");
        BlockPos facility = h.m_177449_(new BlockPos(43, 8, 10));
        FrontierPowerGameTests.build(h.m_177100_(), facility, "shipyard");
        m.mission.bind(facility);
        for (int i = 0; i < m.recipes().size(); i++)
            if (MissionOperations.index(m.recipes().get(i)) == 1) m.selected = i;
        // A shipyard bound to the mode 1 recipe must be refused with status code 6.
        h.m_246336_(!m.mission.start() && m.mission.status == 6,
            "Aircraft launched from shipyard");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void expeditionResumesSavedPaidStateAndWaitsForOutputWithoutPowerLoss(GameTestHelper h) {
        MachineEntity m = center(h);
        BlockPos facility = h.m_177449_(new BlockPos(43, 8, 10));
        FrontierPowerGameTests.build(h.m_177100_(), facility, "shipyard");
        m.mission.bind(facility);
        for (int i = 0; i < m.recipes().size(); i++)
            if (MissionOperations.index(m.recipes().get(i)) == 0) m.selected = i;
        supply(m, m.recipe()); h.m_246336_(m.mission.start(), "Start failed");
        // Loads the machine from its own saved tag, so the active flag, progress 137 and the empty
        // input slot must survive the round trip.
        m.progress = 137; m.m_142466_(m.m_187482_());
        h.m_246336_(m.mission.active && m.progress == 137
            && m.inventory.getStackInSlot(0).m_41619_(), "Saved paid expedition lost state");
        // A full stack of 64 in the output slot leaves no room for a reward; the tick must set
        // status 9 and spend no FE or progress.
        m.inventory.setStackInSlot(MachineEntity.OUTPUT, MachineEntity.stack("steel_ingot", 64));
        int energy = m.energy;
        MachineEntity.tick(h.m_177100_(), m.m_58899_(), m.m_58900_(), m);
        h.m_246336_(m.energy == energy && m.progress == 137
            && m.mission.status == 9, "Full output consumed FE/progress");
        // Clearing the output alone is not enough while paused is set; neither progress nor energy
        // may change.
        m.inventory.setStackInSlot(MachineEntity.OUTPUT, ItemStack.f_41583_); m.mission.paused = true;
        MachineEntity.tick(h.m_177100_(), m.m_58899_(), m.m_58900_(), m);
        h.m_246336_(m.energy == energy && m.progress == 137, "Paused expedition advanced");
        m.mission.paused = false; MachineEntity.tick(h.m_177100_(), m.m_58899_(), m.m_58900_(), m);
        // Once unpaused, one tick moves progress from 137 to 138 and costs exactly one paidFe.
        h.m_246336_(m.progress == 138 && m.energy == energy - m.mission.paidFe,
            "Paid expedition failed to resume");
        h.m_177412_();
    }
}
