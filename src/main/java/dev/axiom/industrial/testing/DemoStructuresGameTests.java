/*
 * Loads each exported demo template from the axiom_demo namespace, compares its size with the
 * plant layout bounds and places it in the test level. It then inspects the controller that the
 * placement created. Each plant must validate in full with empty energy, fluids, fuel, calibration
 * and inventory.
 */
package dev.axiom.industrial.testing;

import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.PlantLayouts;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Checks that the exported demo templates load, place and form their complete plants without preloaded contents. */
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class DemoStructuresGameTests {
    @GameTest(m_177046_ = "test_plant", m_177042_ = 160)
    public static void importedNativeTemplatesMatchTheirBuildablePlants(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos start = h.m_177449_(new BlockPos(5, 7, 5));
        for (String id : new String[] {"military_factory", "grand_hadron_collider"}) {
            PlantLayouts.Plant layout = PlantLayouts.get(id);
            // A missing template fails with an AssertionError naming the id instead of continuing
            // with no template.
            StructureTemplate template = level.m_215082_().m_230407_(new ResourceLocation("axiom_demo", id))
                    .orElseThrow(() -> new AssertionError("Minecraft could not load exported template " + id));
            int[] bounds = layout.bounds();
            // Bounds hold minimum x, y, z and then maximum x, y, z, so each extent is max minus
            // min plus one. For example, x from -4 to 6 must give a width of 11.
            h.m_246336_(template.m_163801_().equals(new Vec3i(
                    bounds[3] - bounds[0] + 1, bounds[4] - bounds[1] + 1, bounds[5] - bounds[2] + 1)),
                    "Native template size differs from the plant: " + id);
            h.m_246336_(template.m_230328_(level, start, start, new StructurePlaceSettings(), level.m_213780_(), 3),
                    "Native template placement failed: " + id);
            // The template's minimum corner sits at start. The offset implies x is mirrored for a
            // north-facing layout while y and z map directly. For example, bounds x -4..6, y 0..9,
            // z -10..0 put the controller at start plus (6, 0, 10).
            BlockPos controller = start.m_7918_(bounds[3], -bounds[1], -bounds[2]);
            BlockEntity entity = level.m_7702_(controller);
            h.m_246336_(entity instanceof MachineEntity, "Controller block entity was not created: " + id);
            MachineEntity machine = (MachineEntity) entity;
            h.m_246336_(machine.machineId().equals(id)
                            && machine.m_58900_().m_61143_(MachineBlock.FACING) == Direction.NORTH,
                    "Wrong imported controller or orientation: " + id);
            PlantLayouts.Report report = PlantLayouts.inspect(level, controller, Direction.NORTH, id);
            h.m_246336_(report.valid() && report.matched() == layout.count(),
                    "Imported native structure is not buildable: " + id + " / " + report.diagnostic());
            // Placement must not carry stored energy, coolant, burn or commissioning, so the demo
            // plants start as plain construction.
            h.m_246336_(machine.energy == 0 && machine.coolant == 0 && machine.burn == 0
                            && !machine.tuning.commissioned,
                    "Template unexpectedly contains energy, fluid, fuel or calibration: " + id);
            for (int slot = 0; slot < machine.inventory.getSlots(); slot++)
                h.m_246336_(machine.inventory.getStackInSlot(slot).m_41619_(), "Template contains preloaded items: " + id);
        }
        h.m_177412_();
    }
}
