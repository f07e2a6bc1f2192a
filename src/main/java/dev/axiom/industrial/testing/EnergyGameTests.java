/*
 * Game tests that place machines in a live test level and check item routing by side, cable energy
 * sharing, and the values each difficulty level sets. A helper places a machine and casts its
 * block entity, and a second helper gets the item-handler capability for a given side or fails the
 * test. The routing test inserts through every face, through the null side and through a real
 * hopper, and then checks which internal slot each item landed in. The energy test joins a charged
 * generator to three machines by one cable. The difficulty test only reads values from Difficulty
 * and needs no blocks.
 */
package dev.axiom.industrial.testing;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.core.Difficulty;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.items.IItemHandler;

/** Live-world tests: manufactured blocks, adjacent cables, conservation and exact side routing. */
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class EnergyGameTests {
    /**
     * Converts the relative position to an absolute one, places the registered block's default
     * state there, and casts the block entity created there to MachineEntity.
     */
    private static MachineEntity place(GameTestHelper helper, String id, BlockPos relative) {
        BlockPos absolute = helper.m_177449_(relative);
        helper.m_177100_().m_46597_(absolute, Axiom.BLOCK_MAP.get(id).get().m_49966_());
        return (MachineEntity) helper.m_177100_().m_7702_(absolute);
    }

    /**
     * A missing capability fails the test right away with the side named, instead of giving a null
     * handler.
     */
    private static IItemHandler items(MachineEntity machine, Direction side) {
        return machine.getCapability(ForgeCapabilities.ITEM_HANDLER, side)
            .orElseThrow(() -> new AssertionError("Missing item capability on " + side));
    }

    /** Exercises real block entities and canonical sided slots instead of copied bounds. */
    @GameTest(m_177046_ = "test_empty", m_177042_ = 40)
    public static void fuelAutomationUsesCorrectSlots(GameTestHelper helper) {
        MachineEntity generator = place(helper, "coal_generator", new BlockPos(2, 2, 2));
        int inserted = 0;
        // All six faces expose the same single fuel slot, so one coal per face makes the fuel
        // count rise 1, 2, ..., 6 in step with inserted.
        for (Direction side : Direction.values()) {
            IItemHandler handler = items(generator, side);
            helper.m_246336_(handler.getSlots() == 1,
                "Generator must expose one fuel slot on " + side);
            // An empty remainder means the handler took the whole stack.
            helper.m_246336_(handler.insertItem(0, new ItemStack(Items.f_42413_), false).m_41619_(),
                "Generator rejected coal on " + side);
            inserted++;
            helper.m_246336_(generator.inventory.getStackInSlot(MachineEntity.FUEL).m_41613_() == inserted,
                "Generator sided slot 0 did not map to internal fuel slot 82");
        }
        // A null side is the unsided query and must be limited to fuel in the same way.
        helper.m_246336_(items(generator, null).getSlots() == 1,
            "Unsided generator capability must also expose only fuel");
        // Fuel sent through the sided handlers must not spill into any process input slot from 0
        // to INPUTS - 1.
        for (int slot = 0; slot < MachineEntity.INPUTS; slot++) {
            helper.m_246336_(generator.inventory.getStackInSlot(slot).m_41619_(),
                "Generator automation misplaced fuel in input slot " + slot);
        }

        MachineEntity kiln = place(helper, "primitive_kiln", new BlockPos(4, 2, 2));
        // On the kiln, a horizontal face leads only to fuel, while the top face, checked next,
        // leads to the process inputs.
        IItemHandler kilnSide = items(kiln, Direction.NORTH);
        helper.m_246336_(kilnSide.getSlots() == 1, "Thermal machine side must expose only fuel");
        helper.m_246336_(kilnSide.insertItem(0, new ItemStack(Items.f_42413_, 3), false).m_41619_(),
            "Thermal machine side rejected coal");
        helper.m_246336_(kiln.inventory.getStackInSlot(MachineEntity.FUEL).m_41613_() == 3,
            "Thermal machine horizontal insertion missed fuel slot 82");
        IItemHandler kilnTop = items(kiln, Direction.UP);
        helper.m_246336_(kilnTop.insertItem(0, new ItemStack(Items.f_42416_, 2), false).m_41619_(),
            "Thermal machine top rejected process inputs");
        helper.m_246336_(kiln.inventory.getStackInSlot(0).m_150930_(Items.f_42416_)
                && kiln.inventory.getStackInSlot(0).m_41613_() == 2,
            "Thermal machine top insertion did not reach input slot 0");
        // The fuel count must still be the 3 coal from the side, which shows the top face did not
        // write into the fuel slot.
        helper.m_246336_(kiln.inventory.getStackInSlot(MachineEntity.FUEL).m_41613_() == 3,
            "Top input insertion changed the fuel slot");

        MachineEntity electric = place(helper, "crusher", new BlockPos(5, 2, 2));
        // Asks for index FUEL on a crusher side on purpose; all 4 coal must come back in the
        // remainder and the crusher's internal fuel slot must stay empty.
        ItemStack rejected = items(electric, Direction.NORTH).insertItem(MachineEntity.FUEL, new ItemStack(Items.f_42413_, 4), false);
        helper.m_246336_(rejected.m_150930_(Items.f_42413_) && rejected.m_41613_() == 4
                && electric.inventory.getStackInSlot(MachineEntity.FUEL).m_41619_(),
            "Electric machines must reject combustible fuel without losing items");

        // A real vanilla hopper above the generator must feed only its fuel slot.
        MachineEntity hopperGenerator = place(helper, "coal_generator", new BlockPos(7, 2, 2));
        BlockPos hopperPosition = helper.m_177449_(new BlockPos(7, 3, 2));
        // The hopper goes directly above the generator at relative (7, 3, 2), so vanilla hopper
        // logic pushes items down into it.
        helper.m_177100_().m_46597_(hopperPosition, Blocks.f_50332_.m_49966_());
        HopperBlockEntity hopper = (HopperBlockEntity) helper.m_177100_().m_7702_(hopperPosition);
        helper.m_246336_(hopper != null, "Vanilla hopper block entity was not created");
        hopper.m_6836_(0, new ItemStack(Items.f_42413_));
        // The lambda is re-checked every tick until it passes or the 40-tick timeout ends; it
        // passes once the hopper is empty, the generator is burning with energy stored, and no
        // input slot holds coal.
        helper.m_177361_(() -> {
            helper.m_246336_(hopper.m_7983_(), "Vanilla hopper did not deliver coal to the generator");
            helper.m_246336_(hopperGenerator.burn > 0 && hopperGenerator.energy > 0,
                "Hopper-delivered coal did not start the generator");
            for (int inputSlot = 0; inputSlot < MachineEntity.INPUTS; inputSlot++) {
                helper.m_246336_(hopperGenerator.inventory.getStackInSlot(inputSlot).m_41619_(),
                    "Vanilla hopper sent coal to a process input instead of the fuel slot");
            }
        });
    }

    @GameTest(m_177046_ = "test_empty", m_177042_ = 20)
    public static void cableSharesPowerAndConservesEnergy(GameTestHelper helper) {
        MachineEntity generator = place(helper, "coal_generator", new BlockPos(2, 2, 2));
        helper.m_177100_().m_46597_(helper.m_177449_(new BlockPos(3, 2, 2)),
            Axiom.BLOCK_MAP.get("energy_cable").get().m_49966_());
        MachineEntity crusher = place(helper, "crusher", new BlockPos(4, 2, 2));
        // The press sits above the cable and the kiln below it, so the cable at (3, 2, 2) touches
        // the generator, the crusher, the press and the kiln.
        MachineEntity press = place(helper, "plate_press", new BlockPos(3, 3, 2));
        MachineEntity kiln = place(helper, "primitive_kiln", new BlockPos(3, 1, 2));
        // The generator holds no fuel, so these 1000 FE are the only energy in the setup and the
        // total can be checked as conserved.
        generator.energy = 1000;
        helper.m_177361_(() -> {
            helper.m_246336_(generator.energy + crusher.energy + press.energy + kiln.energy == 1000,
                "Cable transport created or destroyed energy");
            helper.m_246336_(kiln.energy == 0, "Fuel-only kiln accepted electrical energy");
            helper.m_246336_(generator.energy == 0, "Generator has not transferred its available FE");
            // The kiln takes nothing, so the 1000 FE splits evenly between the crusher and the
            // press, 500 each.
            helper.m_246336_(crusher.energy == 500 && press.energy == 500,
                "Two equal consumers did not receive an equal 500 FE share");
            helper.m_246336_(generator.burn == 0 && generator.inventory.getStackInSlot(MachineEntity.FUEL).m_41619_(),
                "The conservation fixture unexpectedly generated new energy from fuel");
        });
    }

    @GameTest(m_177046_ = "test_empty")
    public static void difficultyUsesToleranceAndMaintenanceWithoutMultiplyingMaterialMass(
        GameTestHelper helper) {
        // The three levels are paired by index with expected; every expected value is 1, so no
        // level scales the assembly_matrix material count.
        Difficulty[] difficulties = {Difficulty.ENGINEER, Difficulty.EXPERT, Difficulty.BRUTAL};
        // Higher difficulties tighten physical tolerances, not the raw item counts of these tiers.
        int[] expected = {1, 1, 1};
        // Covers plain and namespaced machine ids, a different namespace, an id with an extra
        // suffix, an empty id and an unknown id; every one must give a multiplier of 1.
        String[] ordinaryMachines = {
            "primitive_kiln", "axiom:primitive_kiln", "crusher", "axiom:crusher",
            "plate_press", "axiom:plate_press", "reactor_controller",
            "axiom:reactor_controller", "other:assembly_matrix", "assembly_matrix_extra", "", "unknown"};
        for (int index = 0; index < difficulties.length; index++) {
            Difficulty difficulty = difficulties[index];
            // The bare id and the axiom-namespaced id are both checked, so a lookup that only
            // matched one of the two forms would fail here.
            helper.m_246336_(difficulty.materialMultiplierFor("assembly_matrix") == expected[index],
                difficulty + " bare assembly multiplier is incorrect");
            helper.m_246336_(difficulty.materialMultiplierFor("axiom:assembly_matrix") == expected[index],
                difficulty + " namespaced assembly multiplier is incorrect");
            for (String machine : ordinaryMachines) {
                helper.m_246336_(difficulty.materialMultiplierFor(machine) == 1,
                    difficulty + " incorrectly compounds intermediate material costs for " + machine);
            }
        }
        // Tolerance must drop strictly from ENGINEER to EXPERT to BRUTAL, and wear must rise
        // strictly in the same order.
        helper.m_246336_(Difficulty.ENGINEER.engineeringTolerance
                > Difficulty.EXPERT.engineeringTolerance
                && Difficulty.EXPERT.engineeringTolerance > Difficulty.BRUTAL.engineeringTolerance,
            "Difficulty did not tighten physical process tolerances");
        helper.m_246336_(Difficulty.ENGINEER.wearMultiplier < Difficulty.EXPERT.wearMultiplier
                && Difficulty.EXPERT.wearMultiplier < Difficulty.BRUTAL.wearMultiplier,
            "Difficulty did not increase maintenance demands");
        // Automatic assistance must be on for ENGINEER only.
        helper.m_246336_(Difficulty.ENGINEER.automaticAssistance
                && !Difficulty.EXPERT.automaticAssistance && !Difficulty.BRUTAL.automaticAssistance,
            "Operator assistance ignored world difficulty");
        helper.m_177412_();
    }
}
