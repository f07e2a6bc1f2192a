/*
 * Runs each of twelve named ore features directly and checks that it places at least one matching
 * ore block. For each ore, the test first requires both a placed and a configured feature under
 * the same id. It then refills a 17×11×17 box around the center with one fixed block and runs the
 * configured feature ten times with seeds 8700 to 8709. Afterwards it counts the ore's blocks
 * inside that box.
 */
package dev.axiom.industrial.testing;

import dev.axiom.industrial.Axiom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class GeologyGameTests {
  @GameTest(m_177046_ = "test_empty")
  public static void allOreFeaturesGenerateRealDeposits(GameTestHelper h) {
    var level = h.m_177100_();
    var features = level.m_9598_().m_175515_(Registries.f_256911_);
    var placed = level.m_9598_().m_175515_(Registries.f_256988_);
    var center = h.m_177449_(new BlockPos(15, 10, 15));
    for (var ore : new String[] {"tin", "nickel", "bauxite", "lead", "silver", "uranium", "tungsten", "titanium", "cobalt", "lithium", "manganese", "zirconium"}) {
      var id = new ResourceLocation("axiom", ore + "_ore");
      h.m_246336_(placed.m_7804_(id), "Missing placed feature: " + ore);
      var feature = features.m_7745_(id);
      h.m_246336_(feature != null, "Missing configured feature: " + ore);
      // The box is refilled for every ore so each count starts from the same filler rather than
      // from the previous ore's leftovers.
      for (var pos : BlockPos.m_121940_(center.m_7918_(-8, -5, -8), center.m_7918_(8, 5, 8))) {
        level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 2);
      }
      for (int n = 0; n < 10; ++n) {
        // Fixed seeds make each run repeatable, so a feature that places nothing fails every time
        // rather than at random.
        feature.m_224953_(level, level.m_7726_().m_8481_(), RandomSource.m_216335_(8700 + n), center);
      }
      int found = 0;
      // This scans the same inclusive box that was filled, 3179 positions in all.
      for (var pos : BlockPos.m_121940_(center.m_7918_(-8, -5, -8), center.m_7918_(8, 5, 8))) {
        if (level.m_8055_(pos).m_60713_(Axiom.BLOCK_MAP.get(ore + "_ore").get())) ++found;
      }
      h.m_246336_(found > 0, "Configured ore feature created no blocks: " + ore);
    }
    h.m_177412_();
  }
}
