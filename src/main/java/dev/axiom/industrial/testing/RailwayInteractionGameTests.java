/*
 * Game tests for the coupling tool's ray-based targeting on trains whose couplers reach past their
 * small collision boxes. A fake player holding the tool is aimed at coupler points computed from
 * each train's position and heading through world. The first test checks picking, the selection
 * stored on the tool under CouplingTarget, and linking in both directions at four headings. The
 * second checks that a refused link keeps the selection, and that a wall, the reach limit and
 * empty space just past the coupler each block picking. isolate runs first so stray trains in the
 * area cannot catch the rays.
 */
package dev.axiom.industrial.testing;

import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.railway.CouplingItem;
import dev.axiom.industrial.railway.RailwayGeometry;
import dev.axiom.industrial.railway.RailwayKind;
import dev.axiom.industrial.railway.RailwayRegistry;
import dev.axiom.industrial.railway.TrainEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class RailwayInteractionGameTests {
    /**
     * Clears each train in the local 0–80 by 0–40 by 0–80 box. The predicate also requires the
     * train's position to lie inside that box.
     */
    private static void isolate(GameTestHelper h) {
        final AABB box = new AABB(h.m_177449_(BlockPos.f_121853_),
                h.m_177449_(new BlockPos(80, 40, 80)));
        h.m_177100_().m_6443_(TrainEntity.class, box, t -> box.m_82390_(t.m_20182_()))
                .forEach(Entity::m_146870_);
    }

    /**
     * Holds exactly one coupling tool; later checks require the count to stay 1 after a successful
     * coupling.
     */
    private static FakePlayer owner(GameTestHelper h) {
        final FakePlayer p = new FakePlayer(h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "CouplerRay"));
        p.m_143403_(GameType.SURVIVAL);
        p.m_21008_(InteractionHand.MAIN_HAND, MachineEntity.stack("coupling_tool", 1));
        return p;
    }

    /**
     * Rotates a local offset about the vertical axis by yaw degrees and adds it to origin, with
     * local z forward and y unchanged. For example, yaw 90 turns (0, 0, 4) into about (−4, 0, 0),
     * and yaw 0 leaves it as is.
     */
    private static Vec3 world(Vec3 origin, double yaw, Vec3 local) {
        final double a = Math.toRadians(yaw);
        return origin.m_82520_(Math.cos(a) * local.f_82479_ - Math.sin(a) * local.f_82481_, local.f_82480_,
                Math.sin(a) * local.f_82479_ + Math.cos(a) * local.f_82481_);
    }

    /**
     * Moves the player so its eye lands on eye, then sets yaw from atan2(−dx, dz) and pitch from
     * −atan2(dy, horizontal distance). For example, a target one block along +z and one block down
     * gives yaw 0 and pitch 45.
     */
    private static void aim(FakePlayer player, Vec3 eye, Vec3 target) {
        player.m_146884_(eye.m_82492_(0.0, player.m_20192_(), 0.0));
        final Vec3 d = target.m_82546_(eye);
        player.m_146922_((float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_)));
        player.m_146926_((float) -Math.toDegrees(Math.atan2(d.f_82480_, d.m_165924_())));
    }

    private static void aimHead(FakePlayer p, TrainEntity t) {
        // The compact vanilla collision box cannot contain the couplers.
        // Aim at the oriented rendered model instead of its gameplay box.
        aim(p, world(t.m_20182_(), t.heading(), new Vec3(2.1, 1.8, 1.84)),
                world(t.m_20182_(), t.heading(), new Vec3(0.0, 0.43, 1.84)));
    }

    /**
     * Places a configured train at the exact point p with the given heading before adding it to
     * the level.
     */
    private static TrainEntity spawn(GameTestHelper h, FakePlayer owner, Vec3 p, float yaw,
                                     RailwayKind kind) {
        final TrainEntity t = new TrainEntity(RailwayRegistry.TRAIN.get(), h.m_177100_());
        t.configure(kind, owner.m_20148_());
        t.m_146884_(p);
        t.setHeading(yaw);
        h.m_177100_().m_7967_(t);
        return t;
    }

    /**
     * Places a support block one below, then a railway_rail with the given shape, at origin plus
     * (x, 0, z).
     */
    private static void rail(GameTestHelper h, BlockPos origin, int x, int z, RailShape shape) {
        final BlockPos pos = origin.m_7918_(x, 0, z);
        h.m_177100_().m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        final BaseRailBlock rail = (BaseRailBlock) Axiom.BLOCK_MAP.get("railway_rail").get();
        h.m_177100_().m_7731_(pos, rail.m_49966_().m_61124_(rail.m_7978_(), shape), 2);
    }

    @GameTest(m_177046_ = "test_plant")
    public static void visibleCouplingHeadsCanBeUsedInAllFourOrientations(GameTestHelper h) {
        isolate(h);
        final FakePlayer p = owner(h);
        final CouplingItem tool = (CouplingItem) p.m_21205_().m_41720_();
        // Each heading of 0, 90, 180 and 270 gets its own patch. Even facings use x 20 and odd
        // ones x 50; facings 0–1 use z 20 and 2–3 use z 50. The rail run n = −3..10 is rotated and
        // rounded; for example, facing 1 with n = 4 lands at (−4, 0).
        for (int facing = 0; facing < 4; facing++) {
            final float yaw = facing * 90;
            final BlockPos base = h.m_177449_(new BlockPos(facing % 2 == 0 ? 20 : 50,
                    10, facing < 2 ? 20 : 50));
            for (int n = -3; n <= 10; n++) {
                final Vec3 offset = world(Vec3.f_82478_, yaw, new Vec3(0.0, 0.0, n));
                rail(h, base, (int) Math.round(offset.f_82479_), (int) Math.round(offset.f_82481_),
                        facing % 2 == 0 ? RailShape.NORTH_SOUTH : RailShape.EAST_WEST);
            }
            final Vec3 origin = Vec3.m_82528_(base).m_82520_(0.5, RailwayGeometry.RAIL_HEIGHT, 0.5);
            final TrainEntity engine = spawn(h, p, origin, yaw, RailwayKind.LOCOMOTIVE);
            // The freight spawns 4 blocks ahead along the same heading, close enough for the link
            // to succeed.
            final TrainEntity wagon = spawn(h, p,
                    world(origin, yaw, new Vec3(0.0, 0.0, 4.0)), yaw, RailwayKind.FREIGHT);
            aimHead(p, engine);
            // Only the head turns; the ray below is built from the unchanged body yaw.
            p.m_5616_(p.m_146908_() + 90.0F);
            // The ray runs from the eye along the view vector for the player's entity reach. It
            // must miss the collision box yet hit the rendered coupler bounds, and pickTrain must
            // return the engine.
            final Vec3 rayEnd = p.m_146892_().m_82549_(Vec3.m_82498_(
                    p.m_146909_(), p.m_146908_()).m_82490_(p.getEntityReach()));
            h.m_246336_(engine.m_20191_().m_82371_(p.m_146892_(), rayEnd).isEmpty(),
                    "Regression ray unexpectedly hit the small vanilla collision box");
            h.m_246336_(RailwayGeometry.interactionHit(engine, p.m_146892_(), rayEnd).isPresent(),
                    "Oriented rendered coupler bounds missed the exact head ray at yaw " + yaw);
            h.m_246336_(RailwayGeometry.pickTrain(p) == engine,
                    "Visible end coupler cannot be targeted at yaw " + yaw);
            // The first use must store the engine's UUID. The second, aimed at the wagon, must
            // link both trains to each other, drop the tag and leave one tool.
            tool.m_7203_(h.m_177100_(), p, InteractionHand.MAIN_HAND);
            h.m_246336_(p.m_21205_().m_41783_().m_128342_("CouplingTarget")
                            .equals(engine.m_20148_()),
                    "Ordinary item use failed to select visible head");
            aimHead(p, wagon);
            tool.m_7203_(h.m_177100_(), p, InteractionHand.MAIN_HAND);
            h.m_246336_(engine.links().contains(wagon.m_20148_())
                            && wagon.links().contains(engine.m_20148_()),
                    "Real ray-based item use failed reciprocal coupling at yaw " + yaw);
            h.m_246336_(!p.m_21205_().m_41783_().m_128403_("CouplingTarget")
                            && p.m_21205_().m_41613_() == 1,
                    "Successful coupling kept stale selection or consumed tool");
            // Both trains are removed before the next heading so they cannot be picked on the
            // following patch.
            engine.m_146870_();
            wagon.m_146870_();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void failedCouplingKeepsSelectionAndRayCannotCrossWallOrReachLimit(GameTestHelper h) {
        isolate(h);
        final FakePlayer p = owner(h);
        // A single north–south run from n = −4 to 15 carries the locomotive at 0 and the freight
        // at 8.
        final BlockPos base = h.m_177449_(new BlockPos(30, 10, 30));
        for (int n = -4; n <= 15; n++)
            rail(h, base, 0, n, RailShape.NORTH_SOUTH);
        final Vec3 origin = Vec3.m_82528_(base).m_82520_(0.5, RailwayGeometry.RAIL_HEIGHT, 0.5);
        final TrainEntity first = spawn(h, p, origin, 0.0F, RailwayKind.LOCOMOTIVE);
        final TrainEntity second = spawn(h, p, origin.m_82520_(0.0, 0.0, 8.0), 0.0F, RailwayKind.FREIGHT);
        final CouplingItem tool = (CouplingItem) p.m_21205_().m_41720_();

        aimHead(p, first);
        tool.m_7203_(h.m_177100_(), p, InteractionHand.MAIN_HAND);
        h.m_246336_(p.m_21205_().m_41782_()
                        && p.m_21205_().m_41783_().m_128403_("CouplingTarget"),
                "Initial exact head ray did not store its selected wagon");
        // At 8 blocks apart the link must not form and the stored target must still be the
        // locomotive. Moving the freight to 4 blocks then lets the same selection complete.
        aimHead(p, second);
        tool.m_7203_(h.m_177100_(), p, InteractionHand.MAIN_HAND);
        h.m_246336_(first.links().isEmpty() && p.m_21205_().m_41783_().m_128342_("CouplingTarget")
                        .equals(first.m_20148_()), "A rejected distant wagon lost the player's first selection");
        second.m_146884_(origin.m_82520_(0.0, 0.0, 4.0));
        aimHead(p, second);
        tool.m_7203_(h.m_177100_(), p, InteractionHand.MAIN_HAND);
        h.m_246336_(first.links().contains(second.m_20148_()),
                "Retry did not complete the selected coupling after moving the wagon closer");
        // Links are cleared so the occlusion and reach checks start uncoupled.
        first.uncoupleAll();

        aimHead(p, first);
        final Vec3 eye = p.m_146892_();
        final Vec3 target = world(first.m_20182_(), first.heading(), new Vec3(0.0, 0.43, 1.84));
        // Places a stone block in the cell holding the point 35% of the way from eye to coupler,
        // so it lies on the ray. Neither pickTrain nor item use may then select anything. The
        // block is removed afterwards.
        final BlockPos wall = BlockPos.m_274446_(eye.m_165921_(target, 0.35));
        h.m_177100_().m_7731_(wall, Blocks.f_50069_.m_49966_(), 2);
        h.m_246336_(RailwayGeometry.pickTrain(p) == null,
                "Extended model picking passed through a solid wall");
        tool.m_7203_(h.m_177100_(), p, InteractionHand.MAIN_HAND);
        h.m_246336_(!p.m_21205_().m_41783_().m_128403_("CouplingTarget"),
                "Occluded use selected a train");
        h.m_177100_().m_7731_(wall, Blocks.f_50016_.m_49966_(), 2);

        // Aiming at the coupler from eight blocks to the side must stay beyond survival reach.
        aim(p, world(first.m_20182_(), 0.0, new Vec3(8.0, 1.8, 1.84)), target);
        // Eye-to-target distance is sqrt(8² + 1.37²), about 8.1 blocks. Yaw 0 is used directly
        // because the first train spawned with heading 0.
        h.m_246336_(RailwayGeometry.pickTrain(p) == null,
                "Visible body picking ignored survival reach");
        // Aim just beyond the actual coupler's front.
        aim(p, world(first.m_20182_(), 0.0, new Vec3(2.1, 1.8, 1.98)),
                world(first.m_20182_(), 0.0, new Vec3(0.0, 0.43, 1.98)));
        // Both points use forward offset 1.98 instead of 1.84, 0.14 past the coupler head, and
        // must pick nothing.
        h.m_246336_(RailwayGeometry.pickTrain(p) == null,
                "Tool selected empty space beyond the actual coupler");
        h.m_177412_();
    }
}
