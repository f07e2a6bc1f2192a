/*
 * Checks that the creative catalogue lists every registered item at least once while keeping
 * deliberate cross-listings, and that a coal-fed motor-fuel batch in a real chemical reactor plant
 * runs only when powered and not blocked. The first test walks `CreativeCatalogue.SECTIONS`
 * directly and through `contains`. The second builds the plant in the level, then drives the
 * machine through the local `tick` helper rather than world ticks. That machine passes through
 * unpowered, output-blocked and running phases in order, and its input, energy and output state
 * carries from one phase to the next.
 */
package dev.axiom.industrial.testing;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.Content;
import dev.axiom.industrial.CreativeCatalogue;
import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.PlantLayouts;

import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class FuelCreativeGameTests {
  @GameTest(m_177046_ = "test_empty")
  public static void creativeUnionAndUsefulSharedPlacements(GameTestHelper h) {
    var union = new HashSet<String>();
    int placements = 0;
    for (var section : CreativeCatalogue.SECTIONS) {
      // Copying a section's items into a set shrinks it only when an entry repeats, so a size
      // mismatch reveals a duplicate within that one section.
      h.m_246336_(new HashSet<>(section.items()).size() == section.items().size(), "Repeated entry inside " + section.id());
      union.addAll(section.items());
      placements += section.items().size();
    }
    h.m_246336_(union.equals(Axiom.ITEM_MAP.keySet()), "Creative union lost a registered item");
    // Since each section has no repeats, the placement total exceeds the union only when some item
    // sits in two sections; for example, {a,b} and {b,c} give 4 placements against a union of 3.
    h.m_246336_(placements > union.size(), "Useful cross-listing disappeared");
    for (var tab : new String[] {"industry", "vehicles", "railway", "energy"}) {
      h.m_246336_(contains(tab, "fuel_canister"), "Fuel cannot be found in " + tab);
    }
    h.m_246336_(contains("energy", "energy_battery") && contains("logistics", "energy_battery"), "Battery missing from power/logistics");
    h.m_246336_(contains("chemistry", "chemical_reactor") && contains("biology", "bioreactor")
        && contains("physics", "particle_accelerator") && contains("construction", "reinforced_beam"),
      "Legacy scientific categories are still incorrect");
    h.m_246336_(contains("aviation", "cargo_aircraft") && contains("vehicles", "cargo_aircraft"), "Pilotable expedition aircraft is hidden");
    h.m_246336_(contains("industry", "creative_structure_gun") && contains("construction", "creative_structure_gun"),
      "Creative building tool is missing from its two intended tabs");
    h.m_246336_(Axiom.ITEM_MAP.get("creative_structure_gun").get().m_41459_() == 1,
      "Creative building tool must not stack");
    // The tool must be neither the output nor an ingredient of any process.
    h.m_246336_(Content.PROCESSES.stream().noneMatch(r -> r.output().equals("axiom:creative_structure_gun")
      || r.ingredients().containsKey("axiom:creative_structure_gun")),
      "Creative-only tool entered survival production");
    h.m_177412_();
  }

  private static boolean contains(String tab, String item) {
    // Section ids are matched, not looked up, so several sections sharing an id all count, and an
    // unknown tab yields false.
    return CreativeCatalogue.SECTIONS.stream().filter(s -> s.id().equals(tab)).anyMatch(s -> s.items().contains(item));
  }

  @GameTest(m_177046_ = "test_plant", m_177042_ = 200)
  public static void coalMotorFuelConsumesOnePaidBatchAndCannotRepeat(GameTestHelper h) {
    var id = "chemical_reactor";
    var pos = h.m_177449_(new BlockPos(40, 8, 40));
    var plant = PlantLayouts.get(id);
    // Without a layout, only the bare machine block is placed; otherwise every cell is written,
    // with air cells cleared and the machine cell turned north to match the direction used to map
    // cells into the world.
    if (plant == null) {
      h.m_177100_().m_46597_(pos, Axiom.BLOCK_MAP.get(id).get().m_49966_());
    } else {
      for (var cell : plant.cells()) {
        var state = cell.id().equals("air") ? Blocks.f_50016_.m_49966_() : PlantLayouts.state(cell.id());
        if (cell.id().equals(id)) state = state.m_61124_(MachineBlock.FACING, Direction.NORTH);
        h.m_177100_().m_46597_(PlantLayouts.world(pos, Direction.NORTH, cell), state);
      }
    }
    var m = (MachineEntity) h.m_177100_().m_7702_(pos);
    var recipe = Content.PROCESSES.stream().filter(r -> r.id().equals("vehicle_fuel_from_coal")).findFirst().orElseThrow();
    // `indexOf` gives -1 when this machine does not offer the recipe, which the next check
    // rejects.
    m.selected = m.recipes().indexOf(recipe);
    h.m_246336_(m.selected >= 0 && m.inspectPlantNow(), "Real fuel reactor is not assembled");
    int slot = 0;
    for (var input : recipe.ingredients().entrySet()) {
      // Ingredients fill slots from 0 upward in the map's iteration order, one slot per
      // ingredient.
      m.inventory.setStackInSlot(slot++, MachineEntity.stack(input.getKey(), input.getValue()));
    }
    var inputBefore = m.inventory.serializeNBT().m_6426_();
    tick(m, 10);
    h.m_246336_(m.progress == 0 && m.inventory.serializeNBT().equals(inputBefore), "Fuel consumed materials without power");
    m.energy = MachineEntity.CAPACITY;
    // A full cobblestone stack in the output slot blocks the result, so this phase checks that no
    // energy or progress is spent.
    m.inventory.setStackInSlot(MachineEntity.OUTPUT, MachineEntity.stack("minecraft:cobblestone", 64));
    tick(m, 10);
    h.m_246336_(m.energy == MachineEntity.CAPACITY && m.progress == 0, "Full output spent energy on fuel production");
    m.inventory.setStackInSlot(MachineEntity.OUTPUT, ItemStack.f_41583_);
    int ticks = recipe.ticks() * Axiom.difficulty().timeMultiplier;
    long paid = 0;
    // The loop stops once the output-slot check no longer holds, capped at 6000 ticks;
    // `lastEnergy` is subtracted, so per-tick draws add up as a positive `paid`.
    for (int i = 0; i < 6000 && m.inventory.getStackInSlot(MachineEntity.OUTPUT).m_41619_(); ++i) {
      tick(m, 1);
      paid -= m.lastEnergy;
    }
    var out = m.inventory.getStackInSlot(MachineEntity.OUTPUT);
    h.m_246336_(out.m_150930_(MachineEntity.stack("fuel_canister", 1).m_41720_()) && out.m_41613_() == 4, "Wrong motor-fuel batch");
    for (int i = 0; i < MachineEntity.INPUTS; ++i) h.m_246336_(m.inventory.getStackInSlot(i).m_41619_(), "Fuel batch did not consume its exact inputs");
    // With, say, 100 scaled ticks at 20 FE, at least 2000 must be paid, and the stored energy must
    // drop by exactly the amount paid.
    h.m_246336_(paid >= ticks * recipe.fe() && m.energy == MachineEntity.CAPACITY - paid, "Fuel reactor lost paid thermal/process energy");
    int remaining = m.energy;
    // With the inputs used up, one tick beyond a full batch must spend nothing and leave the
    // output count at 4.
    tick(m, ticks + 1);
    h.m_246336_(m.energy == remaining && out.m_41613_() == 4, "An empty reactor repeated a paid fuel batch");
    h.m_177412_();
  }

  private static void tick(MachineEntity m, int ticks) {
    // Calls the machine's static tick with the entity's own level, position and state, so the test
    // advances it without waiting on the world.
    for (int i = 0; i < ticks; ++i) MachineEntity.tick(m.m_58904_(), m.m_58899_(), m.m_58900_(), m);
  }

  private FuelCreativeGameTests() {}
}
