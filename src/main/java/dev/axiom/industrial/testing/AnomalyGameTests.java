/*
 * Drives each anomaly mob kind through attack scenarios on live server ticks, checking windup,
 * impact, recovery, cooldown, cover, allies, saved state and spawn eggs. Each test calls arena,
 * which force-loads the needed chunks, lays a floored empty box and runs the scenario body 20
 * ticks later. The body places mobs and 500-health cows, then queues later checks with
 * Arena.after. Arena.pump runs due steps and then observers, and the constructor hands it to the
 * helper. Steps often queue more steps, so delays count from when the scheduling step runs. Each
 * scenario ends in succeed, which removes tracked entities and releases the chunks this arena
 * forced.
 */
package dev.axiom.industrial.testing;

import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.adventure.AdventureRegistry;
import dev.axiom.industrial.adventure.AnomalyMob;
import dev.axiom.industrial.adventure.ArcWarden;
import dev.axiom.industrial.adventure.SecuritySentinel;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

// These run on real Minecraft server ticks. The synchronized state is also
// rebuilt from encoded packet bytes, as entity tracking would deliver it.
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class AnomalyGameTests {
    /**
     * Maps each kind to its registered entity type. The switch expression has no default, so
     * adding a kind constant stops compilation until it is mapped here.
     */
    private static EntityType<? extends AnomalyMob> type(AnomalyMob.Kind kind) {
        return switch (kind) {
            case LAB_MUTANT -> AdventureRegistry.MUTANT.get();
            case SECURITY_SENTINEL -> AdventureRegistry.SENTINEL.get();
            case SCRAP_CRAWLER -> AdventureRegistry.CRAWLER.get();
            case SPORE_CARRIER -> AdventureRegistry.SPORE_CARRIER.get();
            case ARC_WARDEN -> AdventureRegistry.ARC_WARDEN.get();
        };
    }

    /**
     * Per-test scenario state: the helper, level and origin, the entities to remove and the chunk
     * tickets to release on close, plus a step queue ordered by due tick.
     */
    private static final class Arena {
        final GameTestHelper h;
        final ServerLevel level;
        final BlockPos origin;
        /**
         * Entities added through add, plus the egg-spawned mobs appended directly, so close
         * removes all of them.
         */
        final List<Entity> entities = new ArrayList<>();
        /**
         * Packed chunk keys this arena forced itself. Only these are released, so a chunk that was
         * already forced before the test stays forced afterwards.
         */
        final Set<Long> tickets = new HashSet<>();
        /**
         * Set by close. pump checks it before and between steps and observers, so nothing runs
         * after success or a failure.
         */
        boolean finished;

        /**
         * order breaks ties between steps due on the same tick. A PriorityQueue does not keep
         * insertion order for equal keys, so without it two steps queued for one tick could run in
         * either order.
         */
        private record Pending(long tick, long order, Runnable action) {}
        private final PriorityQueue<Pending> pending = new PriorityQueue<>(
                Comparator.comparingLong(Pending::tick).thenComparingLong(Pending::order));
        /**
         * Observers run on every pump call after the due steps and stay registered until close.
         */
        private final List<Runnable> observers = new ArrayList<>();
        /**
         * Increases by one per scheduled step; as a long it will not wrap within a test.
         */
        private long order;

        /**
         * The origin comes from the local position (2, 3, 2) through the helper. Every offset used
         * by at, wall and arena is measured from that origin.
         */
        Arena(GameTestHelper helper) {
            this.h = helper;
            level = helper.m_177100_();
            origin = helper.m_177449_(new BlockPos(2, 3, 2));
            helper.m_177423_(this::pump);
        }

        /**
         * Local offsets go along x, depth offsets go along z, and height stays at the origin. For
         * example, at(6, 10) is eight blocks further along z than at(6, 2), the usual mob spot.
         */
        Vec3 at(double local, double depth) {
            return new Vec3(origin.m_123341_() + local, origin.m_123342_(), origin.m_123343_() + depth);
        }

        /**
         * The delay must be positive, or the check fails instead of running the action at once.
         * The due tick is the helper's current tick plus the delay: scheduling 10 at tick 40 runs
         * at 40 + 10 = 50.
         */
        void after(int ticks, Runnable action) {
            h.m_246336_(ticks > 0, "Scenario steps require a future real tick");
            pending.add(new Pending(h.m_177436_() + ticks, order++, action));
        }

        void observe(Runnable observer) { observers.add(observer); }

        /**
         * A step that schedules another step always lands at least one tick later, because after
         * rejects delays of zero or less. The draining loop therefore ends within one call.
         */
        private void pump() {
            if (finished) return;
            try {
                // Run every step that is due by the current tick, in scheduling order.
                while (!finished && !pending.isEmpty() && pending.peek().tick() <= h.m_177436_()) {
                    pending.remove().action().run();
                }
                // Iterates over a copy, so an observer that registers another observer does not
                // break the loop.
                for (Runnable observer : List.copyOf(observers)) {
                    // A step or an earlier observer may have called succeed; the remaining
                    // observers are skipped.
                    if (finished) return;
                    observer.run();
                }
            } catch (RuntimeException error) {
                close();
                throw error;
            }
        }

        /**
         * Clears pending work before removing entities, so no queued step can touch a removed mob.
         * Each ticket key is unpacked back into chunk x and z, and that chunk's forced flag is
         * cleared.
         */
        void close() {
            finished = true;
            pending.clear();
            observers.clear();
            entities.forEach(Entity::m_146870_);
            for (long id : tickets) {
                ChunkPos pos = new ChunkPos(id);
                level.m_8602_(pos.f_45578_, pos.f_45579_, false);
            }
            tickets.clear();
        }

        /**
         * Cleans up before reporting success, so the arena's entities and tickets never outlive
         * the passing test.
         */
        void succeed() {
            close();
            h.m_177412_();
        }

        <E extends Entity> E add(E entity) {
            // A null entity, or one the level refuses, fails the check with the chunk message.
            // Only entities the level accepted get tracked.
            h.m_246336_(entity != null && level.m_7967_(entity),
                    "Anomaly test entity could not enter a loaded ticking chunk");
            entities.add(entity);
            return entity;
        }

        /**
         * Creates the kind through type, sets flags on it, places it at the local spot with yaw 0
         * and tracks it. The crawler pursuit test later resets the first two flags to false so the
         * mob moves on its own.
         */
        AnomalyMob mob(AnomalyMob.Kind kind, double local, double depth) {
            AnomalyMob mob = type(kind).m_20615_(level);
            mob.m_21557_(true); mob.m_20242_(true); mob.m_21530_();
            mob.m_146884_(at(local, depth)); mob.m_146922_(0.0F); return add(mob);
        }

        /**
         * A target with the first attribute's base and the current health both set to 500. Tests
         * detect any hit by comparing health against that 500; the second attribute is set to 1.
         */
        Cow cow(double local, double depth) {
            Cow cow = EntityType.f_20557_.m_20615_(level);
            cow.m_21557_(true); cow.m_20242_(true);
            cow.m_21051_(Attributes.f_22276_).m_22100_(500);
            cow.m_21051_(Attributes.f_22278_).m_22100_(1);
            cow.m_21153_(500.0F); cow.m_146884_(at(local, depth)); return add(cow);
        }

        /**
         * Sets a four-block column from origin height upward at the local x and z. It uses the
         * floor's block when solid and air otherwise, so the same column can be placed and later
         * cleared.
         */
        void wall(int x, int z, boolean solid) {
            for (int y = 0; y < 4; y++)
                level.m_46597_(origin.m_7918_(x, y, z), solid ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_());
        }
    }

    /**
     * Chunk coordinates are the arena's x and z bounds, origin - 1 to origin + 13, shifted right
     * by 4. For example, an origin x of 37 covers 36 >> 4 = 2 through 50 >> 4 = 3. Only chunks not
     * already in the forced set get a ticket recorded.
     */
    private static void arena(GameTestHelper h, Consumer<Arena> body) {
        Arena a = new Arena(h);
        // Force-load every chunk the arena spans so its entities keep ticking.
        for (int x = (a.origin.m_123341_() - 1) >> 4; x <= (a.origin.m_123341_() + 13) >> 4; x++)
            for (int z = (a.origin.m_123343_() - 1) >> 4; z <= (a.origin.m_123343_() + 13) >> 4; z++) {
                long id = ChunkPos.m_45589_(x, z);
                if (!a.level.m_8902_().contains(id)) {
                    a.level.m_8602_(x, z, true); a.tickets.add(id);
                }
            }
        // Fills a 15 by 6 by 15 box, from -1 to 13 in x and z and -1 to 4 in height. The layer
        // just below the origin becomes a solid floor and everything else becomes air, using
        // update flag 2.
        for (BlockPos pos : BlockPos.m_121940_(a.origin.m_7918_(-1, -1, -1), a.origin.m_7918_(13, 4, 13)))
            a.level.m_7731_(pos, pos.m_123342_() == a.origin.m_123342_() - 1 ? Blocks.f_50069_.m_49966_()
                    : Blocks.f_50016_.m_49966_(), 2);
        // The body runs 20 ticks after setup, on a pumped tick rather than during the test method
        // call.
        a.after(20, () -> body.accept(a));
    }

    /**
     * Runs every anomaly kind in turn on real server ticks: windup without
     * instant damage, synchronized attack state rebuilt from packet bytes,
     * a single impact, recovery, cooldown, and a subsequent legal attack.
     */
    @GameTest(m_177046_ = "test_empty", m_177043_ = "anomaly_combat", m_177042_ = 650)
    public static void everyAnomalyUsesWindupSingleImpactRecoveryCooldownAndSynchronizedLateTracking(GameTestHelper h) {
        // Starts with the first kind; cycle moves through the rest one kind at a time within the
        // 650-tick limit.
        arena(h, a -> cycle(a, 0));
    }

    /**
     * Handles one kind per call, in declaration order. Its final step removes that kind's pair and
     * calls the next index, and an index equal to the kind count ends the test with success.
     * Scheduling a step two ticks before windup ends requires every kind's windup to exceed 2.
     */
    private static void cycle(Arena a, int index) {
        if (index == AnomalyMob.Kind.values().length) { a.succeed(); return; }
        final AnomalyMob.Kind kind = AnomalyMob.Kind.values()[index];
        AnomalyMob mob = a.mob(kind, 6, 2);
        // Sets the gap along depth: 8 for the sentinel, 2.5 for the crawler's lunge and 1.8 for
        // the other kinds.
        double distance = switch (kind) {
            case SECURITY_SENTINEL -> 8.0;
            case SCRAP_CRAWLER -> 2.5;
            default -> 1.8;
        };
        // The victim stands straight ahead of the mob along depth; for the sentinel that is 2 + 8
        // = depth 10.
        Cow victim = a.cow(6, 2 + distance);
        float start = victim.m_21223_();
        Vec3 startPosition = mob.m_20182_();
        // Starting must succeed without touching health. The second start, made on the same tick,
        // must be refused, so an attack in progress cannot be restarted.
        a.h.m_246336_(mob.tryStartAttack(victim) && victim.m_21223_() == start,
                "Attack started with instant damage: " + kind);
        a.h.m_246336_(!mob.tryStartAttack(victim), "Duplicate attack restarted windup: " + kind);

        // Two ticks before windup ends, the mob must still be attacking and the victim untouched.
        // Its synchronized values are then encoded into a data packet, decoded back and applied to
        // a fresh, unspawned entity. The copy must show the same attack progress at partial tick
        // 0.5 and the same attack yaw.
        a.after(kind.windup - 2, () -> {
            a.h.m_246336_(mob.isAttacking() && victim.m_21223_() == start,
                    "Windup was skipped or stopped: " + kind + " phase=" + mob.attackTick(0));
            List<SynchedEntityData.DataValue<?>> packed = mob.m_20088_().m_252804_();
            a.h.m_246336_(packed != null, "Active mob has no synchronized state");
            // The buffer is released in finally, including when the comparison check throws.
            FriendlyByteBuf bytes = new FriendlyByteBuf(Unpooled.buffer());
            try {
                new ClientboundSetEntityDataPacket(mob.m_19879_(), packed).m_5779_(bytes);
                ClientboundSetEntityDataPacket packet = new ClientboundSetEntityDataPacket(bytes);
                AnomalyMob lateJoiner = type(kind).m_20615_(a.level);
                lateJoiner.m_20088_().m_135356_(packet.f_133144_());
                a.h.m_246336_(Math.abs(lateJoiner.attackTick(0.5F) - mob.attackTick(0.5F)) < 0.001
                        && Math.abs(lateJoiner.attackYaw() - mob.attackYaw()) < 0.001,
                        "Late entity tracking restarted an attack animation: " + kind);
            } finally { bytes.release(); }
        });

        // The crawler's impact is checked against tick 16 instead of its windup; other kinds use
        // their windup. The check runs two ticks later for slack, so a windup of 12 is checked at
        // tick 14.
        int release = kind == AnomalyMob.Kind.SCRAP_CRAWLER ? 16 : kind.windup;
        a.after(release + 2, () -> {
            a.h.m_246336_(victim.m_21223_() < start, "Real ticking attack never impacted: " + kind
                    + " phase=" + mob.attackTick(0) + " mob=" + mob.m_20182_() + " victim=" + victim.m_20182_()
                    + " distance=" + mob.m_20270_(victim) + " velocity=" + mob.m_20184_()
                    + " hp=" + victim.m_21223_());
            if (kind == AnomalyMob.Kind.LAB_MUTANT || kind == AnomalyMob.Kind.SPORE_CARRIER)
                a.h.m_246336_(victim.m_21023_(MobEffects.f_19614_), "Organic attack lost its short poison: " + kind);
            // The crawler must have moved more than 0.5 from its start, yet end with its box clear
            // of the victim's box and more than 1.05 away.
            if (kind == AnomalyMob.Kind.SCRAP_CRAWLER) {
                a.h.m_246336_(mob.m_20182_().m_82554_(startPosition) > 0.5,
                        "Crawler bit without its actual forward lunge");
                a.h.m_246336_(!mob.m_20191_().m_82381_(victim.m_20191_())
                        && mob.m_20270_(victim) > 1.05,
                        "Crawler lunge ended inside its victim: crawler=" + mob.m_20191_()
                                + " victim=" + victim.m_20191_());
            }
            // Health is sampled after this call, and the victim's f_19802_ field is zeroed. The
            // recovery check compares against this value, so any later drop means a second impact.
            victim.m_21219_();
            float afterImpact = victim.m_21223_();
            victim.f_19802_ = 0;
            // Queued from inside the impact step, so it runs duration + 4 ticks after the cycle
            // began: (release + 2) + (duration - release + 2). The mob must have stopped attacking
            // with no further damage and must still refuse a new attack.
            a.after(kind.duration - release + 2, () -> {
                a.h.m_246336_(!mob.isAttacking() && victim.m_21223_() == afterImpact,
                        "Recovery repeated the damage: " + kind);
                a.h.m_246336_(!mob.tryStartAttack(victim), "Recovery bypassed attack cooldown: " + kind);
            });
        });

        // Runs duration + cooldown + 3 ticks after the cycle began. The recovery check at duration
        // + 4 comes before it only when cooldown is greater than 1. Both entities are put back at
        // their starting spots, since the crawler lunged, so the next attack must be accepted
        // purely because the cooldown is over.
        a.after(kind.duration + kind.cooldown + 3, () -> {
            mob.m_146884_(startPosition);
            victim.m_146884_(a.at(6, 2 + distance));
            a.h.m_246336_(mob.tryStartAttack(victim), "Cooldown never released: " + kind);
            // The removed pair stays in the entity list and the next kind adds a new pair, so
            // close may remove these again.
            mob.m_146870_(); victim.m_146870_(); cycle(a, index + 1);
        });
    }

    @GameTest(m_177046_ = "test_empty", m_177043_ = "anomaly_combat", m_177042_ = 150)
    public static void sentinelAimCanBeDodgedAndNewCoverCancelsThePendingShot(GameTestHelper h) {
        // The sentinel at depth 2 aims at a cow at depth 10. Ten ticks in, the cow shifts three
        // blocks sideways, so by tick 28 it must be unharmed while the sentinel is still in its
        // attack.
        arena(h, a -> {
            AnomalyMob s = a.mob(AnomalyMob.Kind.SECURITY_SENTINEL, 6, 2);
            Cow victim = a.cow(6, 10);
            float start = victim.m_21223_();
            h.m_246336_(s.tryStartAttack(victim), "Clear sentinel attack did not start");
            a.after(10, () -> victim.m_146884_(a.at(9, 10)));
            a.after(28, () -> {
                h.m_246336_(victim.m_21223_() == start, "Sentinel homed onto a target that left the charged aim line");
                h.m_246336_(s.isAttacking(), "Dodging erased the visible recovery");
            });
            // At tick 86 the cow returns and a second shot starts. Only afterwards is a wall
            // placed at depth 6, between the two.
            a.after(86, () -> {
                victim.m_146884_(a.at(6, 10));
                h.m_246336_(s.tryStartAttack(victim), "Second clear shot did not start after cooldown");
                a.wall(6, 6, true);
            });
            // By tick 115 the pending shot must have dealt nothing and ended, and a fresh start
            // through the wall is refused.
            a.after(115, () -> {
                h.m_246336_(victim.m_21223_() == start && !s.isAttacking(),
                        "Sentinel dealt damage through newly placed cover");
                h.m_246336_(!s.tryStartAttack(victim), "Covered sentinel attack was accepted");
                a.succeed();
            });
        });
    }

    @GameTest(m_177046_ = "test_empty", m_177043_ = "anomaly_combat", m_177042_ = 180)
    public static void meleeCannotHitAfterVictimEscapesAndLoadedAttackCannotResumeItsImpact(GameTestHelper h) {
        // The mutant's victim stands 1.8 ahead, then moves to depth 8 after 6 ticks. By tick 32 it
        // must show neither damage nor poison.
        arena(h, a -> {
            AnomalyMob mutant = a.mob(AnomalyMob.Kind.LAB_MUTANT, 6, 3);
            Cow victim = a.cow(6, 4.8);
            float start = victim.m_21223_();
            h.m_246336_(mutant.tryStartAttack(victim), "Mutant attack did not start");
            a.after(6, () -> victim.m_146884_(a.at(6, 8)));
            a.after(32, () -> {
                h.m_246336_(victim.m_21223_() == start && !victim.m_21023_(MobEffects.f_19614_),
                        "Mutant damaged an escaped target");
                mutant.m_146870_();

                // The warden starts an attack on a victim 2 ahead. Twelve ticks later it is saved
                // to a tag, removed and loaded into a new entity that is added to the level.
                AnomalyMob warden = a.mob(AnomalyMob.Kind.ARC_WARDEN, 6, 6);
                victim.m_146884_(a.at(6, 8));
                h.m_246336_(warden.tryStartAttack(victim), "Warden reload fixture could not start");
                a.after(12, () -> {
                    CompoundTag saved = warden.m_20240_(new CompoundTag());
                    warden.m_146870_();
                    ArcWarden loaded = AdventureRegistry.ARC_WARDEN.get().m_20615_(a.level);
                    loaded.m_20258_(saved); a.add(loaded);
                    // The loaded entity must not be attacking and must report a negative attack
                    // tick. It must still refuse to start, so the saved cooldown survives while
                    // the pending impact does not.
                    h.m_246336_(!loaded.isAttacking() && loaded.attackTick(0) < 0
                            && !loaded.tryStartAttack(victim),
                            "Loading a pending attack replayed or removed its cooldown");
                    a.after(55, () -> {
                        h.m_246336_(victim.m_21223_() == start && !loaded.isAttacking(),
                                "A saved unfinished attack later caused a phantom hit");
                        // This tag holds only health and a flag, with no attack keys; loading it
                        // must leave the entity idle. The entity is never added to the level or
                        // tracked.
                        CompoundTag old = new CompoundTag();
                        old.m_128350_("Health", 72.0F); old.m_128379_("NoAI", true);
                        ArcWarden legacy = AdventureRegistry.ARC_WARDEN.get().m_20615_(a.level);
                        legacy.m_20258_(old);
                        h.m_246336_(!legacy.isAttacking(), "Legacy entity NBT loaded into an attack");
                        a.succeed();
                    });
                });
            });
        });
    }

    @GameTest(m_177046_ = "test_empty", m_177043_ = "anomaly_combat", m_177042_ = 120)
    public static void sporeBurstAndWardenArcRespectCoverAlliesAndBoundedVictimCounts(GameTestHelper h) {
        arena(h, a -> {
            // Spore mob at (6, 4) with an exposed cow straight ahead at depth 6.2 and a second cow
            // at (8.6, 6.2) behind a wall at local x 7. A crawler ally stands at (5, 6).
            AnomalyMob spore = a.mob(AnomalyMob.Kind.SPORE_CARRIER, 6, 4);
            Cow visible = a.cow(6, 6.2);
            Cow covered = a.cow(8.6, 6.2);
            AnomalyMob ally = a.mob(AnomalyMob.Kind.SCRAP_CRAWLER, 5, 6);
            a.wall(7, 5, true); a.wall(7, 6, true);
            // The covered cow is in range: from (6, 4) to (8.6, 6.2) is sqrt(2.6² + 2.2²) =
            // sqrt(11.6) ≈ 3.41, under 3.5. The level query must also accept its position against
            // the wall.
            h.m_246336_(a.level.m_45786_(covered) && spore.m_20270_(covered) < 3.5,
                    "Covered target must be inside burst range and outside the wall collider");
            // Attacking the ally must be refused, and the alliance test between the two mobs must
            // report true.
            h.m_246336_(!spore.tryStartAttack(ally) && spore.m_7307_(ally),
                    "Shared anomaly faction attacks its own mob");
            h.m_246336_(spore.tryStartAttack(visible), "Spore fixture did not start");
            // Thirty ticks later the exposed cow must be poisoned and hurt, while the covered cow
            // and the ally stay at full health with no poison.
            a.after(30, () -> {
                h.m_246336_(visible.m_21023_(MobEffects.f_19614_) && visible.m_21223_() < 500,
                        "Open spore cone did not affect the exposed victim");
                h.m_246336_(covered.m_21223_() == 500 && !covered.m_21023_(MobEffects.f_19614_)
                        && ally.m_21223_() == ally.m_21233_(),
                        "Spore burst crossed cover or poisoned an ally: coveredHP=" + covered.m_21223_()
                                + " poison=" + covered.m_21023_(MobEffects.f_19614_)
                                + " pos=" + covered.m_20182_() + " bbox=" + covered.m_20191_()
                                + " allyHP=" + ally.m_21223_() + " max=" + ally.m_21233_()
                                + " allied=" + spore.m_7307_(ally));
                // Clears the spore fixture and its walls before the warden stage reuses the same
                // area.
                spore.m_146870_(); visible.m_146870_(); covered.m_146870_(); ally.m_146870_();
                a.wall(7, 5, false); a.wall(7, 6, false);

                // The warden at (6, 4) targets a cow at (6, 6). Three candidate secondaries are
                // open and a fourth at (8.5, 5) sits behind walls at local x 7, depths 4 and 5.
                AnomalyMob warden = a.mob(AnomalyMob.Kind.ARC_WARDEN, 6, 4);
                Cow primary = a.cow(6, 6);
                Cow secondA = a.cow(4.6, 6);
                Cow secondB = a.cow(7, 7.2);
                Cow extra = a.cow(6, 7.5);
                Cow blocked = a.cow(8.5, 5);
                a.wall(7, 4, true); a.wall(7, 5, true);
                for (Cow target : List.of(primary, secondA, secondB, extra, blocked))
                    h.m_246336_(a.level.m_45786_(target), "Arc target intersects a fixture collider: "
                            + target.m_20182_() + " " + target.m_20191_());
                // Each candidate needs a clear collider ray both from 1.15 above the warden's
                // position and from the primary. This way the limit check below is about the cap,
                // not cover.
                for (Cow target : List.of(secondA, secondB, extra))
                    h.m_246336_(a.level.m_45547_(new ClipContext(
                                warden.m_20182_().m_82520_(0, 1.15, 0), target.m_146892_(),
                                ClipContext.Block.COLLIDER,
                                ClipContext.Fluid.NONE, warden)).m_6662_()
                                    == HitResult.Type.MISS
                                && a.level.m_45547_(new ClipContext(
                                    primary.m_146892_(), target.m_146892_(),
                                    ClipContext.Block.COLLIDER,
                                    ClipContext.Fluid.NONE, warden)).m_6662_()
                                        == HitResult.Type.MISS,
                            "All three arc-limit candidates must have open sight lines");
                h.m_246336_(warden.tryStartAttack(primary), "Warden fixture did not start");
                // The primary must be hurt and one or two of the three open candidates hurt, never
                // all three. The walled cow must stay at 500.
                a.after(37, () -> {
                    long secondaries = List.of(secondA, secondB, extra).stream().filter(c -> c.m_21223_() < 500).count();
                    h.m_246336_(primary.m_21223_() < 500 && secondaries <= 2 && secondaries >= 1,
                            "Warden arc was missing or exceeded its two-secondary limit: primary=" + primary.m_21223_()
                                    + " secondary=" + List.of(secondA.m_21223_(), secondB.m_21223_(), extra.m_21223_())
                                    + " positions=" + List.of(secondA.m_20182_(), secondB.m_20182_(), extra.m_20182_())
                                    + " phase=" + warden.attackTick(0));
                    h.m_246336_(blocked.m_21223_() == 500, "Warden arc crossed solid cover: hp="
                                    + blocked.m_21223_() + " pos=" + blocked.m_20182_());
                    a.succeed();
                });
            });
        });
    }

    /**
     * The crawler chases its target with its normal AI and lands the
     * telegraphed lunge; a diagonal lunge and a sideways dodge then check the
     * body-clearance clamp.
     */
    @GameTest(m_177046_ = "test_empty", m_177043_ = "anomaly_combat", m_177042_ = 280)
    public static void crawlerPursuesWithNormalAiThenUsesTheSameTelegraphedLunge(GameTestHelper h) {
        arena(h, a -> {
            // The crawler starts at depth 2 with its victim at depth 10, out of lunge range.
            // Resetting the two flags and setting the target leaves closing the distance to the
            // mob's own behaviour.
            AnomalyMob crawler = a.mob(AnomalyMob.Kind.SCRAP_CRAWLER, 6, 2);
            Cow victim = a.cow(6, 10);
            Vec3 start = crawler.m_20182_();
            crawler.m_21557_(false); crawler.m_20242_(false); crawler.m_6710_(victim);
            // A one-element array lets the observer lambda record that windup was seen.
            boolean[] windup = new boolean[]{false};
            // On every pump while the crawler attacks an unhurt victim, this marks windup as seen
            // and requires a non-negative attack tick.
            a.observe(() -> {
                if (crawler.isAttacking() && victim.m_21223_() == 500.0F) {
                    windup[0] = true;
                    h.m_246336_(crawler.attackTick(0) >= 0, "Normal AI lost synchronized attack time");
                }
            });
            // After 180 ticks the crawler must have been seen winding up, moved more than 2 blocks
            // and hurt the victim without ending inside it.
            a.after(180, () -> {
                h.m_246336_(windup[0] && crawler.m_20182_().m_82554_(start) > 2.0
                        && victim.m_21223_() < 500.0F, "Normal AI failed pursuit and its real lunge: pos="
                        + crawler.m_20182_() + " target=" + victim.m_20182_() + " hp=" + victim.m_21223_()
                        + " phase=" + crawler.attackTick(0) + " windupSeen=" + windup[0]);
                h.m_246336_(!crawler.m_20191_().m_82381_(victim.m_20191_()),
                        "Normal AI lunge left the crawler overlapping its victim");
                crawler.m_146870_(); victim.m_146870_();

                // The target sits 2 across and 2 ahead, so the lunge runs diagonally; after 18
                // ticks it must have hit without overlap.
                AnomalyMob diagonal = a.mob(AnomalyMob.Kind.SCRAP_CRAWLER, 6, 2);
                Cow diagonalTarget = a.cow(8, 4);
                h.m_246336_(diagonal.tryStartAttack(diagonalTarget), "Diagonal lunge did not start");
                a.after(18, () -> {
                    h.m_246336_(diagonalTarget.m_21223_() < 500.0F
                                    && !diagonal.m_20191_().m_82381_(diagonalTarget.m_20191_()),
                            "Diagonal lunge missed or interpenetrated its target: "
                                    + diagonal.m_20191_() + " " + diagonalTarget.m_20191_());
                    diagonal.m_146870_(); diagonalTarget.m_146870_();

                    // The target starts 2.3 ahead and moves 3 blocks sideways after 6 ticks. At
                    // tick 18 it must be unhurt, and the crawler must have kept its x within 0.001
                    // of its start while passing depth 3. The lunge follows its original heading.
                    AnomalyMob dodged = a.mob(AnomalyMob.Kind.SCRAP_CRAWLER, 6, 2);
                    Cow dodger = a.cow(6, 4.3);
                    h.m_246336_(dodged.tryStartAttack(dodger), "Dodge lunge did not start");
                    a.after(6, () -> dodger.m_146884_(a.at(9, 4.3)));
                    a.after(18, () -> {
                        h.m_246336_(dodger.m_21223_() == 500.0F
                                        && Math.abs(dodged.m_20185_() - a.at(6, 2).f_82479_) < 0.001
                                        && dodged.m_20189_() > a.at(6, 3).f_82481_,
                                "Body-clearance clamp homed onto a sideways dodge: crawler="
                                        + dodged.m_20182_() + " target=" + dodger.m_20182_() + " hp=" + dodger.m_21223_());
                        a.succeed();
                    });
                });
            });
        });
    }

    /**
     * Creative and spectator players and dead victims cannot be attacked, and
     * an attacker killed during its windup never delivers the queued impact.
     */
    @GameTest(m_177046_ = "test_empty", m_177043_ = "anomaly_combat", m_177042_ = 120)
    public static void creativeSpectatorDeadVictimsAndAttackerDeathCannotDeliverAnAttack(GameTestHelper h) {
        arena(h, a -> {
            // For every kind, a fake player 1.5 ahead is refused in creative and then in spectator
            // mode. A cow put through the death call must be refused too. The player is never
            // added to the level or tracked.
            for (AnomalyMob.Kind kind : AnomalyMob.Kind.values()) {
                AnomalyMob mob = a.mob(kind, 6, 4);
                FakePlayer player = new FakePlayer(a.level, new GameProfile(UUID.randomUUID(), "AnomalyProtected"));
                player.m_146884_(a.at(6, 5.5));
                player.m_143403_(GameType.CREATIVE);
                h.m_246336_(!mob.tryStartAttack(player), "Anomaly targeted creative: " + kind);
                player.m_143403_(GameType.SPECTATOR);
                h.m_246336_(!mob.tryStartAttack(player), "Anomaly targeted spectator: " + kind);
                Cow corpse = a.cow(6, 5.5);
                corpse.m_6074_();
                h.m_246336_(!mob.tryStartAttack(corpse), "Anomaly targeted a dead victim: " + kind);
                corpse.m_146870_(); mob.m_146870_();
            }

            // The sentinel is put through the death call 10 ticks into its attack; at tick 45 its
            // victim must still be at 500.
            AnomalyMob mob = a.mob(AnomalyMob.Kind.SECURITY_SENTINEL, 6, 2);
            Cow victim = a.cow(6, 10);
            h.m_246336_(mob.tryStartAttack(victim), "Death cancellation fixture did not begin");
            a.after(10, mob::m_6074_);
            a.after(45, () -> {
                h.m_246336_(victim.m_21223_() == 500.0F, "A dead attacker delivered its queued impact");
                a.succeed();
            });
        });
    }

    /** Switches the server to peaceful mid-attack and restores the previous difficulty afterwards. */
    @GameTest(m_177046_ = "test_empty", m_177043_ = "anomaly_peaceful", m_177042_ = 100)
    public static void peacefulModeRejectsNewAttacksAndCancelsQueuedDamage(GameTestHelper h) {
        arena(h, a -> {
            // The previous difficulty is saved here so every exit path can restore it.
            MinecraftServer server = a.level.m_7654_();
            Difficulty old = server.m_129910_().m_5472_();
            AnomalyMob m = a.mob(AnomalyMob.Kind.ARC_WARDEN, 6, 4);
            Cow victim = a.cow(6, 6);
            // The warden attack must start before the switch to peaceful, so the later check
            // covers an attack already queued.
            h.m_246336_(m.tryStartAttack(victim), "Peaceful fixture must start from a hostile world");
            server.m_129827_(Difficulty.PEACEFUL, true);
            try {
                // Fresh mobs of every kind, created but never added to the level, must refuse to
                // start while peaceful.
                for (AnomalyMob.Kind kind : AnomalyMob.Kind.values()) {
                    AnomalyMob fresh = type(kind).m_20615_(a.level);
                    fresh.m_146884_(a.at(6, 4));
                    h.m_246336_(!fresh.tryStartAttack(victim), "Peaceful mode admitted a new attack: " + kind);
                }
            } catch (RuntimeException error) {
                server.m_129827_(old, true); throw error;
            }
            a.after(38, () -> {
                try {
                    // The queued attack must do no damage. The mob may either report true from the
                    // first call or simply no longer be attacking. The difficulty is restored in
                    // finally whether the check passes or not.
                    h.m_246336_(victim.m_21223_() == 500.0F && (m.m_213877_() || !m.isAttacking()),
                            "Queued attack survived peaceful mode");
                } finally { server.m_129827_(old, true); }
                a.succeed();
            });
        });
    }

    /** Places each spawn egg through the player's game mode handler and checks the spawned mob and item count. */
    @GameTest(m_177046_ = "test_empty", m_177043_ = "anomaly_combat", m_177042_ = 100)
    public static void fiveNativeSpawnEggsPlaceTheirOwnRegisteredMobsAndConsumeExactlyOneItem(GameTestHelper h) {
        arena(h, a -> {
            FakePlayer player = new FakePlayer(a.level, new GameProfile(UUID.randomUUID(), "AnomalyEggs"));
            player.m_143403_(GameType.SURVIVAL); player.m_146884_(a.at(6, 3));
            int x = 0;
            for (AnomalyMob.Kind kind : AnomalyMob.Kind.values()) {
                // Each egg is looked up by the kind id plus a suffix, as a stack of two. The check
                // requires a spawn egg item with a stack limit of 64.
                ItemStack egg = new ItemStack(Axiom.ITEM_MAP.get(kind.id + "_spawn_egg").get(), 2);
                h.m_246336_(egg.m_41720_() instanceof SpawnEggItem && egg.m_41741_() == 64,
                        "Egg is not a real stackable spawn item: " + kind);
                player.m_21008_(InteractionHand.MAIN_HAND, egg);
                // Eggs go onto floor blocks at local x 1, 3, 5, 7 and 9 along depth 8. The hit
                // point is the top face, block centre plus 0.5.
                BlockPos floor = a.origin.m_7918_(1 + x * 2, -1, 8);
                BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(floor).m_82520_(0, 0.5, 0),
                        Direction.UP, floor, false);
                InteractionResult result = player.f_8941_.m_7179_(player, a.level, egg, InteractionHand.MAIN_HAND, hit);
                // The use must report success and leave exactly one of the two items.
                h.m_246336_(result.m_19077_() && egg.m_41613_() == 1,
                        "Native egg placement did not consume exactly one item: " + kind);
                // The search box is the block above the floor widened by 0.6 on x and z.
                // Neighbouring boxes overlap by 0.2 on x, so the exact-type filter is what limits
                // each count to this kind's mob.
                List<AnomalyMob> spawned = a.level.m_6443_(AnomalyMob.class,
                        new AABB(floor.m_7494_()).m_82377_(0.6, 2, 0.6), m -> m.m_6095_() == type(kind));
                h.m_246336_(spawned.size() == 1, "Spawn egg produced the wrong native entity: " + kind);
                // Spawned mobs join the tracked list so close removes them, and the same flag set
                // on arena mobs is applied here.
                a.entities.addAll(spawned);
                spawned.get(0).m_21557_(true);
                x++;
            }
            a.succeed();
        });
    }

    /** The legacy melee and ranged entry points still cannot bypass the required windup. */
    static void legacyMonstersCombat(GameTestHelper h) {
        arena(h, a -> {
            // The melee entry must report true yet do no damage and no poison on that tick; 18
            // ticks later both must appear.
            AnomalyMob mutant = a.mob(AnomalyMob.Kind.LAB_MUTANT, 6, 3);
            Cow victim = a.cow(6, 4.8);
            float start = victim.m_21223_();
            h.m_246336_(mutant.m_7327_(victim) && victim.m_21223_() == start &&
                    !victim.m_21023_(MobEffects.f_19614_), "Legacy melee entry bypassed its visible windup");
            a.after(18, () -> {
                h.m_246336_(victim.m_21223_() < start && victim.m_21023_(MobEffects.f_19614_),
                        "Mutant lost its real delayed contact toxin");
                mutant.m_146870_(); victim.m_146870_();

                Cow shotTarget = a.cow(6, 10);
                // The cast relies on the sentinel kind producing a SecuritySentinel. Otherwise the
                // ClassCastException reaches pump, which closes the arena and rethrows.
                SecuritySentinel sentinel = (SecuritySentinel) a.mob(AnomalyMob.Kind.SECURITY_SENTINEL, 6, 2);
                sentinel.performRangedAttack(shotTarget, 1.0F);
                h.m_246336_(shotTarget.m_21223_() == 500.0F && sentinel.isAttacking(),
                        "Legacy ranged entry dealt instant damage");
                a.after(28, () -> {
                    h.m_246336_(shotTarget.m_21223_() < 500.0F, "Clear delayed sentinel shot caused no damage");
                    sentinel.m_146870_();
                    // A new sentinel with a wall placed at depth 6 before it starts must refuse
                    // the covered target, leaving health unchanged.
                    AnomalyMob coveredShooter = a.mob(AnomalyMob.Kind.SECURITY_SENTINEL, 6, 2);
                    float before = shotTarget.m_21223_(); a.wall(6, 6, true);
                    h.m_246336_(!coveredShooter.tryStartAttack(shotTarget) &&
                            shotTarget.m_21223_() == before, "Sentinel started through solid cover");
                    a.succeed();
                });
            });
        });
    }

    /**
     * Holds only static tests and helpers, so no instance is created.
     */
    private AnomalyGameTests() {}
}
