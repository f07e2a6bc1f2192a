/*
 * Gives a player a tatyrzhiy item from mining through a roll of one in a hundred per qualifying
 * block break, rolling only while a persistent grant flag is unset. Each break opens a Scope
 * pushed on a per-thread stack: beginBreak calls begin, blockChanged reports the removal, the loot
 * modifier calls bonus while drops are computed, and finishBreaks at tick end completes or aborts
 * every open scope, newest first. When no matching loot was seen, complete rolls and drops the
 * item itself. The flag is set only once a tatyrzhiy item entity recorded by observeCandidateSpawn
 * is still in the level, and COUNTERS keeps per-player statistics read by stats.
 */
package dev.axiom.industrial.loot;

import dev.axiom.industrial.Axiom;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "axiom")
public final class MiningLootHooks {
    /**
     * State of one break: who broke which block where, the state captured at open, and flags that
     * advance from removal reported, loot seen and rolled to won; candidates holds item entities
     * that may prove the item really spawned.
     */
    private static final class Scope {
        final ServerPlayer player;
        final ServerLevel level;
        final BlockPos pos;
        final BlockState before;
        final List<ItemEntity> candidates = new ArrayList<>();
        boolean removed;
        boolean lootSeen;
        boolean rolled;
        boolean won;

        Scope(ServerPlayer player, ServerLevel level, BlockPos pos) {
            this.player = player;
            this.level = level;
            this.pos = pos.m_7949_();
            // Read when the scope opens, before the break changes the block; bonus compares the
            // loot state to it by identity and complete uses it to see that the block changed.
            this.before = level.m_8055_(pos);
        }

        /**
         * A roll is allowed only after removal was reported, with m_60795_ false for the prior
         * state, the three player checks false, the block not the collectible ore itself, rule
         * f_46136_ on, no grant yet, and no other open scope of the same player already won.
         */
        boolean eligible() {
            return removed && !before.m_60795_()
                    && !player.m_7500_() && !player.m_5833_() && !player.m_213877_()
                    && !BuiltInRegistries.f_256975_.m_7981_(before.m_60734_()).equals(COLLECTIBLE_ORE)
                    && level.m_46469_().m_46207_(GameRules.f_46136_)
                    && !hasGranted(player) && !MiningLootHooks.reservedByParent(this);
        }
    }

    /**
     * Key of the boolean grant flag inside the player's PlayerPersisted compound.
     */
    private static final String GRANTED = "axiomTatyrzhiyGranted";
    private static final ResourceLocation COLLECTIBLE_ORE =
            new ResourceLocation("axiom", "tatyrzhiy_ore");
    /**
     * Snapshot of the four COUNTERS slots in index order: rolls, wins, fallback drops, grants.
     */
    public record Stats(long rolls, long wins, long fallbackDrops, long grants) {}

    /**
     * Innermost scope on top; close drops the thread's deque once it empties.
     */
    private static final ThreadLocal<ArrayDeque<Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);
    /** Per-player roll statistics. Entries are held weakly so they don't keep
     *  players in memory. */
    private static final Map<ServerPlayer, long[]> COUNTERS = new WeakHashMap<>();

    public static Stats stats(ServerPlayer player) {
        long[] counts = COUNTERS.get(player);
        // Players who never rolled report all zeros; the record holds plain long values, so later
        // increments don't change a returned snapshot.
        return counts == null ? new Stats(0, 0, 0, 0) : new Stats(counts[0], counts[1], counts[2], counts[3]);
    }

    public static boolean hasGranted(ServerPlayer player) {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128471_(GRANTED);
    }

    private static void setGranted(ServerPlayer player) {
        var root = player.getPersistentData();
        var persisted = root.m_128469_("PlayerPersisted");
        persisted.m_128379_(GRANTED, true);
        // Writing persisted back under the same key makes sure root holds the compound that now
        // carries the flag.
        root.m_128365_("PlayerPersisted", persisted);
    }

    /** Carries the grant flag over to the cloned player. */
    @SubscribeEvent
    public static void copyGrantOnClone(PlayerEvent.Clone event) {
        // Only a flag already set on the old player is copied; nothing here clears the new
        // player's flag.
        if (event.getOriginal() instanceof ServerPlayer oldPlayer
                && event.getEntity() instanceof ServerPlayer newPlayer
                && hasGranted(oldPlayer)) {
            setGranted(newPlayer);
        }
    }

    /** Another active scope of the same player that already won reserves the
     *  collectible, so nested breaks cannot yield a second one. */
    private static boolean reservedByParent(Scope current) {
        // Compares players by identity across every open scope on this thread, so a won outer
        // break blocks a roll in a break nested inside it.
        for (Scope other : SCOPES.get()) {
            if (other != current && other.player == current.player && other.won) {
                return true;
            }
        }
        return false;
    }

    /** Records tatyrzhiy item entities that join the scope's level after its
     *  roll was won; they are checked before the grant is committed. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void observeCandidateSpawn(EntityJoinLevelEvent event) {
        // Only the innermost scope records, and only after its roll has won; lowest priority with
        // cancelled events included means a cancelled join is recorded too, which is why
        // commitActualGrant rechecks that the entity is really in the level.
        Scope scope = SCOPES.get().peek();
        if (scope != null && scope.won && event.getLevel() == scope.level && event.getEntity() instanceof ItemEntity item
                && item.m_32055_().m_150930_(Axiom.ITEM_MAP.get("tatyrzhiy").get())) {
            scope.candidates.add(item);
        }
    }

    /**
     * The scope is returned as an opaque token that must later reach complete or abort while it is
     * still the top of this thread's stack.
     */
    public static Object begin(ServerPlayer player, ServerLevel level, BlockPos pos) {
        Scope scope = new Scope(player, level, pos);
        SCOPES.get().push(scope);
        return scope;
    }

    public static void removed(boolean removed, ServerPlayer player, ServerLevel level, BlockPos pos) {
        var stack = SCOPES.get();
        Scope scope = stack.peek();
        // The report counts only for the innermost scope with the same player and level by
        // identity and an equal position; the OR keeps a true once set.
        if (scope != null && scope.player == player && scope.level == level && scope.pos.equals(pos)) {
            scope.removed |= removed;
        }
    }

    private static boolean roll(Scope scope) {
        // Rolls at most once per scope; later calls return the stored result, so bonus and the
        // fallback in complete can't both count a roll.
        if (!scope.rolled) {
            scope.rolled = true;
            long[] counts = COUNTERS.computeIfAbsent(scope.player, p -> new long[4]);
            counts[0]++;
            // Slot 0 counts every roll and slot 1 every win, a win being m_188503_(100) returning
            // 0.
            scope.won = scope.player.m_217043_().m_188503_(100) == 0;
            if (scope.won) {
                counts[1]++;
            }
        }
        return scope.won;
    }

    /** Rolls once for the loot of the scope's own break: same level, position,
     *  prior block state and breaking player. */
    static ItemStack bonus(LootContext context) {
        // Returns f_41583_ unless an eligible, not yet looted scope is on top and the context's
        // level is that scope's level.
        Scope scope = SCOPES.get().peek();
        if (scope == null || !scope.eligible() || scope.lootSeen || context.m_78952_() != scope.level) {
            return ItemStack.f_41583_;
        }
        Vec3 origin = context.m_78953_(LootContextParams.f_81460_);
        BlockState state = context.m_78953_(LootContextParams.f_81461_);
        // The context must describe this very break: an origin inside the block at scope.pos, the
        // exact BlockState instance captured at open, and the breaking player as the f_81455_
        // parameter.
        if (origin == null || !BlockPos.m_274446_(origin).equals(scope.pos)
                || state != scope.before || context.m_78953_(LootContextParams.f_81455_) != scope.player) {
            return ItemStack.f_41583_;
        }
        // Set before rolling so a second loot pass for the same break and the fallback in complete
        // both stand down.
        scope.lootSeen = true;
        return roll(scope) ? new ItemStack(Axiom.ITEM_MAP.get("tatyrzhiy").get()) : ItemStack.f_41583_;
    }

    /** If the block was removed but its loot was never observed, rolls anyway
     *  and pops the collectible at the block position. Then commits the grant
     *  and closes the scope. */
    public static void complete(boolean returned, Object token) {
        // A token that isn't the top scope is ignored and leaves the stack untouched.
        if (!(token instanceof Scope scope) || SCOPES.get().peek() != scope) {
            return;
        }
        try {
            // Fallback: removal was reported and the block now differs from before, yet no
            // matching loot context was seen, so the roll happens here and a won item is dropped
            // at the position.
            if (returned && scope.eligible() && !scope.lootSeen && scope.level.m_8055_(scope.pos) != scope.before
                    && roll(scope)) {
                Block.m_49840_(scope.level, scope.pos, new ItemStack(Axiom.ITEM_MAP.get("tatyrzhiy").get()));
                // The entry exists because roll created it through computeIfAbsent; slot 2 counts
                // fallback drops.
                COUNTERS.get(scope.player)[2]++;
            }
            // Runs on both the loot and fallback paths; the finally closes the scope even if
            // dropping or granting throws.
            commitActualGrant(scope);
        } finally {
            close(token);
        }
    }

    private static void commitActualGrant(Scope scope) {
        // A lost roll or an existing grant leaves nothing to commit.
        if (!scope.won || hasGranted(scope.player)) {
            return;
        }
        for (ItemEntity item : scope.candidates) {
            // A candidate counts only if m_213877_ is false, the level's m_8791_ lookup by its
            // m_20148_ returns this very entity, and its stack is still tatyrzhiy with m_41619_
            // false; the first such one sets the flag and bumps slot 3.
            if (!item.m_213877_() && scope.level.m_8791_(item.m_20148_()) == item && item.m_32055_().m_150930_(Axiom.ITEM_MAP.get("tatyrzhiy").get()) && !item.m_32055_().m_41619_()) {
                setGranted(scope.player);
                COUNTERS.get(scope.player)[3]++;
                return;
            }
        }
    }

    /** Ends the scope without a fallback drop, still committing the grant for
     *  collectibles that were already spawned. */
    public static void abort(Object token) {
        // Same top-of-stack guard as complete, but no roll and no fallback drop happen here.
        if (!(token instanceof Scope scope) || SCOPES.get().peek() != scope) {
            return;
        }
        try {
            commitActualGrant(scope);
        } finally {
            close(token);
        }
    }

    /** Breaks begun this server tick, innermost first, each with the break event that began it. */
    private static final ArrayDeque<Object[]> BREAKS = new ArrayDeque<>();

    /** A player's block break (ServerPlayerGameMode#destroyBlock posts this event first) opens a scope. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void beginBreak(BlockEvent.BreakEvent event) {
        // Breaks outside a ServerPlayer or ServerLevel open no scope; the pair keeps the event so
        // finishBreaks can later check whether it was cancelled.
        if (event.getPlayer() instanceof ServerPlayer player && event.getLevel() instanceof ServerLevel level) {
            BREAKS.push(new Object[] {event, begin(player, level, event.getPos())});
        }
    }

    /** The broken block changing to its replacement reports the removal to the open scope. */
    @SubscribeEvent
    public static void blockChanged(BlockEvent.NeighborNotifyEvent event) {
        // The change is credited to the newest break's player; removed then ignores it unless
        // level and position match the top scope.
        Object[] open = BREAKS.peek();
        if (open != null && event.getLevel() instanceof ServerLevel level) {
            removed(true, (ServerPlayer) ((BlockEvent.BreakEvent) open[0]).getPlayer(), level, event.getPos());
        }
    }

    /** Closes the tick's breaks after their drops: a cancelled break aborts, any other completes. */
    @SubscribeEvent
    public static void finishBreaks(TickEvent.ServerTickEvent event) {
        // Only the END phase closes breaks, after the tick's drops and spawns have happened.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // poll takes the newest entry first, the same order as the SCOPES stack, so each token is
        // the top scope when complete or abort checks it.
        for (Object[] open; (open = BREAKS.poll()) != null; ) {
            if (((BlockEvent.BreakEvent) open[0]).isCanceled()) abort(open[1]); else complete(true, open[1]);
        }
    }

    /**
     * Pops only a matching top scope; removing the ThreadLocal once empty makes the next get start
     * a fresh deque.
     */
    private static Scope close(Object token) {
        var stack = SCOPES.get();
        if (token instanceof Scope scope && stack.peek() == scope) {
            stack.pop();
            if (stack.isEmpty()) {
                SCOPES.remove();
            }
            return scope;
        }
        return null;
    }

    private MiningLootHooks() {}
}
