/*
 * Runs a rail car that is a locomotive, a passenger car or a freight car, and joins up to
 * MAX_TRAIN cars into one train through two-way coupling links. Each server tick first walks the
 * coupling graph to sync train size and link warnings and to decide the motion brake, then lets
 * the base minecart move the car, then snaps it to the rail, pushes apart cars that are too close,
 * burns fuel and trades cargo with a nearby dock. Track movement adds a spring pull between linked
 * cars and locomotive traction. Player actions go through interaction, the numeric command codes
 * and coupling, all gated by ownership. The state is kept in synced entity data and in NBT, and a
 * packed item can carry fuel and health between placements.
 */
package dev.axiom.industrial.railway;

import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.logistics.LogisticsEntity;
import dev.axiom.industrial.vehicle.TransportRiderRules;
import dev.axiom.industrial.vehicle.VehicleImpact;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.network.NetworkHooks;

public final class TrainEntity extends AbstractMinecart implements MenuProvider {
    /**
     * Largest fuel total a locomotive may hold; refuel refuses any item that would push fuel past
     * it.
     */
    public static final int FUEL_CAPACITY = 64_000;
    /**
     * Most cars one train may hold; group stops walking once it has gathered one car more than
     * this, and couple refuses a join whose two groups add up to more.
     */
    public static final int MAX_TRAIN = 8;
    /**
     * Car kind stored as an ordinal of RailwayKind and read back through RailwayKind.at.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.m_135353_(TrainEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> FUEL =
            SynchedEntityData.m_135353_(TrainEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> THROTTLE =
            SynchedEntityData.m_135353_(TrainEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Number of cars found by the last group walk, written every server tick and used to scale
     * fuel use and traction.
     */
    private static final EntityDataAccessor<Integer> TRAIN_SIZE =
            SynchedEntityData.m_135353_(TrainEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> REVERSE =
            SynchedEntityData.m_135353_(TrainEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Parking brake; it starts on and is set again whenever the throttle reaches zero or the train
     * is stopped.
     */
    private static final EntityDataAccessor<Boolean> BRAKE =
            SynchedEntityData.m_135353_(TrainEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> AUTOMATION =
            SynchedEntityData.m_135353_(TrainEntity.class, EntityDataSerializers.f_135035_);
    /**
     * True while the last group walk found a one-sided or unresolvable link, a second locomotive
     * or too many cars; such a train is held by the motion brake.
     */
    private static final EntityDataAccessor<Boolean> LINK_WAIT =
            SynchedEntityData.m_135353_(TrainEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Set each server tick when the locomotive really pulls; tractionActive also checks fuel,
     * health and removal.
     */
    private static final EntityDataAccessor<Boolean> TRACTION_ACTIVE =
            SynchedEntityData.m_135353_(TrainEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> HEALTH =
            SynchedEntityData.m_135353_(TrainEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> SPEED =
            SynchedEntityData.m_135353_(TrainEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> HEADING =
            SynchedEntityData.m_135353_(TrainEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(TrainEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Coupling partners by UUID, holding at most two in normal use; a link only counts when the
     * partner holds the matching UUID back.
     */
    private final Set<UUID> links = new LinkedHashSet<>();
    /**
     * Unit horizontal heading vector (-sin yaw, cos yaw), so the default (0, 1) is yaw 0;
     * fuelClock collects fractional fuel use between whole fuel units.
     */
    private double headingX, headingZ = 1.0, fuelClock;
    /**
     * Signed distance the wheels have rolled, with the previous tick's value kept so rendering can
     * interpolate.
     */
    private double wheelTravel, previousWheelTravel;

    @Override
    public boolean m_20067_() { return true; }
    public UUID owner() { return f_19804_.m_135370_(OWNER).orElse(null); }

    // Converts travelled distance into wheel rotation degrees.
    public double wheelRotation(float partial) {
        // The partial tick is clamped to 0..1 and the travel is interpolated, and dividing arc
        // length by the wheel radius gives radians; with a radius r, one block of travel turns the
        // wheel 1/r radians.
        return Math.toDegrees(Mth.m_14139_(Mth.m_14036_(partial, 0, 1),
                previousWheelTravel, wheelTravel) / RailwayGeometry.WHEEL_RADIUS);
    }
    private final VehicleImpact impact = new VehicleImpact();
    /**
     * Set on the first destroy so a second call cannot drop the cargo and ingots again.
     */
    private boolean destroyed;
    /**
     * Worked out on the server before the base tick moves the car, and read while the car moves
     * along the track to zero its motion.
     */
    private boolean motionBrake;
    /**
     * Slot count is reset from the kind in configure, in the data-update hook and on load; a
     * locomotive's slot only accepts items with a fuel value.
     */
    public final ItemStackHandler cargo = new ItemStackHandler(1) {
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            return kind() != RailwayKind.LOCOMOTIVE || TrainEntity.fuelValue(stack) > 0;
        }
    };
    // Exposed to automation: reads are copies, transfers only while parked with automation on.
    private final net.minecraftforge.items.IItemHandler guardedCargo =
            new net.minecraftforge.items.IItemHandler() {
        @Override public int getSlots() { return cargo.getSlots(); }
        @Override public int getSlotLimit(int slot) { return cargo.getSlotLimit(slot); }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return cargo.isItemValid(slot, stack); }
        // Hands out a copy, so callers cannot change the real stack through it.
        @Override public ItemStack getStackInSlot(int slot) { return cargo.getStackInSlot(slot).m_41777_(); }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return automated() ? cargo.insertItem(slot, stack, simulate) : stack;
        }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return automated() ? cargo.extractItem(slot, amount, simulate) : ItemStack.f_41583_;
        }
    };
    /**
     * Recreated in reviveCaps, because an invalidated LazyOptional cannot be handed out again.
     */
    private LazyOptional<net.minecraftforge.items.IItemHandler> itemCap = LazyOptional.of(() -> guardedCargo);

    public TrainEntity(EntityType<?> type, Level level) {
        super(type, level);
        m_274367_(0.5F);
    }

    /**
     * Registers every synced slot with its default; a new car is freight-agnostic kind 0 with full
     * 180 health, brake on and no owner until configure runs.
     */
    @Override protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(KIND, 0);
        f_19804_.m_135372_(FUEL, 0);
        f_19804_.m_135372_(THROTTLE, 0);
        f_19804_.m_135372_(TRAIN_SIZE, 1);
        f_19804_.m_135372_(REVERSE, false);
        f_19804_.m_135372_(BRAKE, true);
        f_19804_.m_135372_(AUTOMATION, false);
        f_19804_.m_135372_(LINK_WAIT, false);
        f_19804_.m_135372_(TRACTION_ACTIVE, false);
        f_19804_.m_135372_(HEALTH, 180.0F);
        f_19804_.m_135372_(SPEED, 0.0F);
        f_19804_.m_135372_(HEADING, 0.0F);
        f_19804_.m_135372_(OWNER, Optional.empty());
    }

    /**
     * Called once on placement; only a locomotive starts braked, and the cargo is resized to the
     * kind's slot count.
     */
    public void configure(RailwayKind kind, UUID owner) {
        f_19804_.m_135381_(KIND, kind.ordinal());
        f_19804_.m_135381_(OWNER, Optional.of(owner));
        f_19804_.m_135381_(HEALTH, kind.health);
        f_19804_.m_135381_(BRAKE, kind == RailwayKind.LOCOMOTIVE);
        cargo.setSize(kind.slots);
    }

    @Override public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // When KIND changes, for instance when a client receives it, the cargo is resized to
        // match; the null check covers a call made before the cargo field initializer has run.
        if (KIND.equals(key) && cargo != null && cargo.getSlots() != kind().slots) cargo.setSize(kind().slots);
    }
    public RailwayKind kind() { return RailwayKind.at(f_19804_.m_135370_(KIND)); }
    public int fuel() { return f_19804_.m_135370_(FUEL); }
    public int throttle() { return f_19804_.m_135370_(THROTTLE); }
    public boolean reverse() { return f_19804_.m_135370_(REVERSE); }
    public boolean brake() { return f_19804_.m_135370_(BRAKE); }
    public boolean automation() { return f_19804_.m_135370_(AUTOMATION); }
    public float speed() { return f_19804_.m_135370_(SPEED); }
    public float health() { return f_19804_.m_135370_(HEALTH); }
    public float heading() { return f_19804_.m_135370_(HEADING); }
    public boolean waitingForLink() { return f_19804_.m_135370_(LINK_WAIT); }
    public int trainSize() { return f_19804_.m_135370_(TRAIN_SIZE); }
    public Set<UUID> links() { return Set.copyOf(links); }
    /**
     * Reads the synced flag but also requires a locomotive with fuel and health that is not
     * removed, so a stale flag never reports traction.
     */
    public boolean tractionActive() {
        return f_19804_.m_135370_(TRACTION_ACTIVE) && kind() == RailwayKind.LOCOMOTIVE && fuel() > 0 && health() > 0 && !m_213877_();
    }
    public boolean ownedBy(Player player) {
        // Players with creative instant-build count as owners of every car.
        return player.m_150110_().f_35937_ || f_19804_.m_135370_(OWNER)
                .filter(player.m_20148_()::equals).isPresent();
    }
    public void setAutomation(boolean value) { f_19804_.m_135381_(AUTOMATION, value); }
    private boolean automated() {
        // The dock exchange and the exposed item handler both use this, so cargo only moves while
        // the car is nearly still; passenger cars never take part.
        return !m_213877_() && automation() && m_20184_().m_165924_() < 0.015
                && kind() != RailwayKind.PASSENGER;
    }
    /**
     * Keeps the heading vector and the synced yaw in step; yaw 90 gives headingX -1 and headingZ
     * about 0.
     */
    public void setHeading(float yaw) {
        headingX = -Math.sin(Math.toRadians(yaw));
        headingZ = Math.cos(Math.toRadians(yaw));
        f_19804_.m_135381_(HEADING, yaw);
    }

    /**
     * Samples the rail 0.3 blocks ahead and behind to get a tangent, and returns null when off
     * rail or when the tangent has almost no horizontal length. The tangent is flipped to point
     * the same way as the current heading, so a car never turns around just by being aligned.
     */
    public RailPose railPose(double x, double y, double z) {
        Vec3 center = m_38179_(x, y, z);
        if (center == null) return null;
        Vec3 forward = m_38096_(x, y, z, 0.3);
        Vec3 backward = m_38096_(x, y, z, -0.3);
        if (forward == null || backward == null) return null;
        Vec3 tangent = forward.m_82546_(backward);
        if (tangent.m_165925_() < 1.0e-8) return null;
        double radians = Math.toRadians(heading());
        if (tangent.f_82479_ * -Math.sin(radians) + tangent.f_82481_ * Math.cos(radians) < 0) {
            tangent = tangent.m_82490_(-1.0);
        }
        return new RailPose(center, tangent.m_82541_());
    }

    /**
     * With projectPosition the car is first moved onto the rail centre and the pose is sampled
     * again there, so the yaw matches the corrected spot; without it only the heading changes.
     */
    private void alignToTrack(boolean projectPosition) {
        RailPose pose = railPose(m_20185_(), m_20186_(), m_20189_());
        if (pose == null) return;
        if (projectPosition) {
            m_146884_(pose.center());
            RailPose moved = railPose(m_20185_(), m_20186_(), m_20189_());
            if (moved != null) pose = moved;
        }
        setHeading(pose.yaw());
    }

    public static int fuelValue(ItemStack stack) {
        // Two vanilla items give 1600 fuel each and the mod's fuel canister gives 6400; anything
        // else gives 0 and cannot fuel a locomotive.
        if (stack.m_150930_(Items.f_42413_) || stack.m_150930_(Items.f_42414_)) return 1600;
        if (stack.m_150930_(MachineEntity.stack("fuel_canister", 1).m_41720_())) return 6400;
        return 0;
    }
    public boolean refuel(ItemStack stack, boolean creative) {
        int amount = fuelValue(stack);
        // Fuel is added only when it fits whole: at 63000, one 1600 item would reach 64600 and is
        // refused.
        if (kind() != RailwayKind.LOCOMOTIVE || amount == 0 || fuel() + amount > FUEL_CAPACITY) return false;
        f_19804_.m_135381_(FUEL, fuel() + amount);
        // Creative callers keep the item.
        if (!creative) stack.m_41774_(1);
        return true;
    }

    public boolean command(Player player, int action) {
        // The caller must own the car, be in the same level and be within 8 blocks, since 64 is a
        // squared distance.
        if (!ownedBy(player) || m_213877_() || player.m_9236_() != m_9236_()
                || player.m_20280_(this) > 64) return false;
        // Action codes: 0 stop, 1 and 2 throttle down and up, 3 reverse, 4 toggle automation, 5
        // ride, 6 uncouple, 7 pack; any other code is refused.
        switch (action) {
            case 0 -> { stopTrain(); return true; }
            case 1, 2 -> {
                if (kind() != RailwayKind.LOCOMOTIVE) return false;
                // Throttle moves in steps of 25 and is clamped to 0..100, so from 100 one step up
                // stays at 100.
                f_19804_.m_135381_(THROTTLE, Mth.m_14045_(throttle() + (action == 1 ? -25 : 25), 0, 100));
                // Reads the throttle just written, so the brake comes on exactly when the throttle
                // is zero.
                f_19804_.m_135381_(BRAKE, throttle() == 0);
                if (throttle() == 0) f_19804_.m_135381_(TRACTION_ACTIVE, false);
                return true;
            }
            case 3 -> {
                // Direction can only flip while no car in the group has a squared horizontal speed above 0.025.
                if (kind() != RailwayKind.LOCOMOTIVE || group().cars().stream()
                        .anyMatch(c -> c.m_20184_().m_165924_() > 0.025)) return false;
                f_19804_.m_135381_(REVERSE, !reverse());
                return true;
            }
            case 4 -> { setAutomation(!automation()); return true; }
            case 5 -> {
                if (kind() == RailwayKind.FREIGHT) return false;
                // Freight cars take no riders; the ride only counts when mounting succeeds.
                if (player.m_20329_(this)) { player.m_6915_(); return true; }
                return false;
            }
            case 6 -> { uncoupleAll(); return true; }
            case 7 -> { return pack(player); }
            default -> { return false; }
        }
    }

    /**
     * Acts on every car the group walk reaches, not only this one: brakes on, traction off,
     * locomotive throttle reset and motion zeroed.
     */
    public void stopTrain() {
        for (TrainEntity car : group().cars()) {
            car.f_19804_.m_135381_(BRAKE, true);
            car.f_19804_.m_135381_(TRACTION_ACTIVE, false);
            if (car.kind() == RailwayKind.LOCOMOTIVE) car.f_19804_.m_135381_(THROTTLE, 0);
            car.m_20256_(Vec3.f_82478_);
        }
    }

    private TrainEntity resolve(UUID id) {
        // Links can only be resolved on the server; on the client, and for unloaded or removed
        // cars, this returns null.
        return m_9236_() instanceof net.minecraft.server.level.ServerLevel level
                && level.m_8791_(id) instanceof TrainEntity train && !train.m_213877_() ? train : null;
    }
    /**
     * missing covers broken or unloaded links, a second locomotive and, once group returns, an
     * oversized train.
     */
    private record Group(List<TrainEntity> cars, TrainEntity engine, boolean missing) {}

    // Walks the coupling graph; flags one-sided or unloaded links, a second locomotive, or an oversized train.
    private Group group() {
        List<TrainEntity> cars = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        Deque<TrainEntity> deque = new ArrayDeque<>();
        deque.add(this); boolean missing = false; TrainEntity engine = null;
        // Walks breadth first and stops after at most MAX_TRAIN + 1 cars, so a huge or cyclic
        // graph still ends and the extra car marks the train as oversized.
        while (!deque.isEmpty() && cars.size() <= MAX_TRAIN) {
            TrainEntity car = deque.removeFirst();
            if (!seen.add(car.m_20148_())) continue;
            cars.add(car);
            if (car.kind() == RailwayKind.LOCOMOTIVE) {
                // A second locomotive sets missing, which holds the train through the motion
                // brake.
                if (engine != null && engine != car) missing = true; else engine = car;
            }
            for (UUID id : car.links) {
                TrainEntity other = resolve(id);
                // A link counts as broken when the partner is gone or does not list this car back.
                if (other == null || !other.links.contains(car.m_20148_())) missing = true;
                else if (!seen.contains(id)) deque.addLast(other);
            }
        }
        return new Group(cars, engine, missing || cars.size() > MAX_TRAIN);
    }

    public String couple(TrainEntity other, Player player) {
        // Both cars must be present, in one level, owned by the player and share the same owner
        // id; a creative player still fails when the two owners differ.
        if (other == this || m_213877_() || other.m_213877_() || other.m_9236_() != m_9236_()
                || !ownedBy(player) || !other.ownedBy(player) || !f_19804_.m_135370_(OWNER).equals(other.f_19804_.m_135370_(OWNER))) {
            return "message.axiom.railway.coupling_owners";
        }
        // Squared distance 36 is 6 blocks, and both cars must be almost still.
        if (m_20280_(other) > 36 || m_20184_().m_165924_() > 0.03 || other.m_20184_().m_165924_() > 0.03) {
            return "message.axiom.railway.coupling_distance";
        }
        // Each car takes at most two couplers, so trains stay chains.
        if (links.size() >= 2 || other.links.size() >= 2) return "message.axiom.railway.coupling_full";
        Group a = group(), b = other.group();
        if (a.missing() || b.missing()) return "message.axiom.railway.coupling_unloaded";
        // If the other car is already reachable, a new link would close a loop.
        if (a.cars().contains(other)) return "message.axiom.railway.coupling_cycle";
        // Example: a 5-car and a 4-car group make 9, over MAX_TRAIN, and two groups that each have
        // a locomotive are refused as well.
        if (a.cars().size() + b.cars().size() > MAX_TRAIN || a.engine() != null && b.engine() != null)
            return "message.axiom.railway.coupling_limit";
        // A ray between the two cars, half a block above their base, must hit no block collider;
        // fluids are ignored.
        Vec3 start = m_20182_().m_82520_(0, 0.5, 0), end = other.m_20182_().m_82520_(0, 0.5, 0);
        if (m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(start, end,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this)).m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS)
            return "message.axiom.railway.coupling_obstacle";
        // Both sides get the link so the walk sees it as two-way, then the joined train is
        // stopped.
        links.add(other.m_20148_()); other.links.add(m_20148_()); stopTrain();
        return "message.axiom.railway.coupled";
    }
    public void uncoupleAll() {
        stopTrain();
        // Iterates over a copy because the set is cleared after the loop; each partner drops its
        // back link and is braked and stopped.
        for (UUID id : List.copyOf(links)) {
            TrainEntity other = resolve(id);
            if (other != null) {
                other.links.remove(m_20148_());
                other.f_19804_.m_135381_(BRAKE, true); other.m_20256_(Vec3.f_82478_);
            }
        }
        links.clear();
    }

    private boolean onTrack() {
        // True when the block at the car's current rail position is any rail block.
        BlockPos pos = getCurrentRailPosition();
        return m_9236_().m_8055_(pos).m_60734_() instanceof net.minecraft.world.level.block.BaseRailBlock;
    }

    @Override public void m_8119_() {
        // Position before the tick, used by the impact check and by the wheel travel.
        Vec3 before = m_20182_();
        previousWheelTravel = wheelTravel;
        if (!m_9236_().f_46443_) {
            for (UUID id : List.copyOf(links)) {
                TrainEntity other = resolve(id);
                // A partner more than 9 blocks away (81 squared) breaks every link of this car,
                // and the loop stops since the links are gone.
                if (other != null && m_20280_(other) > 81) { uncoupleAll(); break; }
            }
            Group group = group();
            f_19804_.m_135381_(TRAIN_SIZE, group.cars().size());
            f_19804_.m_135381_(LINK_WAIT, group.missing());
            // A locomotive refuels from its slot when below 6400; refuel skips an item that would
            // exceed capacity.
            if (kind() == RailwayKind.LOCOMOTIVE && fuel() < 6400 && !cargo.getStackInSlot(0).m_41619_())
                refuel(cargo.getStackInSlot(0), false);
            // The train is held when a link is broken, any car is off rail, or the locomotive is
            // braked, at zero throttle or out of fuel; a train with no locomotive follows this
            // car's own brake.
            motionBrake = group.missing() || group.cars().stream().anyMatch(car -> !car.onTrack())
                    || group.engine() != null && (group.engine().brake() || group.engine().throttle() == 0 || group.engine().fuel() == 0)
                    || group.engine() == null && brake();
        }
        super.m_8119_();
        if (!m_9236_().f_46443_) {
            // Runs after the base tick moved the car, snapping it back to the rail centre before
            // the compression fix measures gaps.
            alignToTrack(true);
            resolveCouplerCompression();
            impact.afterMove(this, before);
            f_19804_.m_135381_(SPEED, (float) m_20184_().m_165924_());
            boolean active = kind() == RailwayKind.LOCOMOTIVE && !motionBrake && throttle() > 0 && onTrack();
            f_19804_.m_135381_(TRACTION_ACTIVE, active);
            if (active) {
                // Fuel use grows with throttle and train size: full throttle with 3 cars adds 1.6
                // per tick, and each 4 collected burns 1 fuel, so about 2 fuel every 5 ticks.
                fuelClock += throttle() / 100.0 * (1.0 + 0.3 * (trainSize() - 1));
                if (fuelClock >= 4) {
                    int used = (int) (fuelClock / 4); fuelClock -= used * 4;
                    f_19804_.m_135381_(FUEL, Math.max(0, fuel() - used));
                }
            }
            // Dock exchange runs once every 20 ticks and only while automated holds.
            if (automated() && f_19797_ % 20 == 0) exchangeDock();
        }
        Vec3 traveled = m_20182_().m_82546_(before);
        double radians = Math.toRadians(heading());
        double forward = traveled.f_82479_ * -Math.sin(radians) + traveled.f_82481_ * Math.cos(radians);
        // Runs on both sides; moves over 2.5 blocks in one tick (6.25 squared) count as jumps and
        // are left out, and travel across the heading adds nothing.
        if (onTrack() && traveled.m_82556_() <= 6.25 && Math.abs(forward) > 1.0e-7)
            wheelTravel += Math.copySign(traveled.m_82553_(), forward);
    }

    @Override protected void m_6401_(BlockPos pos, BlockState state) {
        if (!m_9236_().f_46443_) {
            // Only the heading is updated here, because moving the position now would fight the
            // base movement that follows.
            alignToTrack(false);
            if (motionBrake) m_20256_(Vec3.f_82478_);
            else {
                // Spring-damper pull that keeps linked cars near the coupling distance.
                Vec3 correction = Vec3.f_82478_;
                for (UUID id : links) {
                    TrainEntity other = resolve(id);
                    if (other == null) continue;
                    Vec3 between = other.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1);
                    double distance = between.m_82553_();
                    if (distance < 1.0e-3) continue;
                    Vec3 direction = between.m_82490_(1 / distance);
                    double relativeVelocity = other.m_20184_().m_82546_(m_20184_()).m_82526_(direction);
                    // Positive force pulls toward the partner, stronger when the gap is past
                    // COUPLER_REST_LENGTH or the partner moves away, and is clamped to -0.1..0.14
                    // per partner; one block past rest with no relative speed gives 0.065.
                    double force = Mth.m_14008_((distance - RailwayGeometry.COUPLER_REST_LENGTH) * 0.065 + relativeVelocity * 0.12, -0.1, 0.14);
                    correction = correction.m_82549_(direction.m_82490_(force));
                }
                m_20256_(m_20184_().m_82549_(correction));
                if (kind() == RailwayKind.LOCOMOTIVE && fuel() > 0 && throttle() > 0) {
                    Vec3 axis = railAxis(pos, state);
                    // The rail axis has no set sign, so it is turned to agree with the heading,
                    // then flipped when the reverse flag is set.
                    if (axis.f_82479_ * headingX + axis.f_82481_ * headingZ < 0) axis = axis.m_82490_(-1);
                    if (reverse()) axis = axis.m_82490_(-1);
                    // Throttle 50 targets 0.18 along the axis; the push per call is clamped to
                    // -0.035..limit, and limit shrinks with size, so a 5-car train gains at most
                    // 0.02.
                    double target = 0.36 * throttle() / 100.0;
                    double along = m_20184_().m_82526_(axis);
                    double limit = 0.04 / (1 + 0.25 * (trainSize() - 1));
                    m_20256_(m_20184_().m_82549_(axis.m_82490_(Mth.m_14008_(target - along, -0.035, limit))));
                }
            }
        }
        Entity passenger = m_146895_();
        Vec3 passengerMotion = passenger == null ? null : passenger.m_20184_();
        // The rider's motion is set aside to zero during the base track move so it does not feed
        // into the car's movement, then put back.
        if (passenger != null) passenger.m_20256_(Vec3.f_82478_);
        super.m_6401_(pos, state);
        if (passenger != null) passenger.m_20256_(passengerMotion);
        // Motion is zeroed again afterwards, since the base move may have added speed while the
        // brake holds.
        if (!m_9236_().f_46443_ && motionBrake) m_20256_(Vec3.f_82478_);
    }

    // Pushes this car back along its rail when a linked car on the same straight sits closer than the coupler length.
    private void resolveCouplerCompression() {
        // At most 0.45 blocks of push-back in total per tick, shared between both partners.
        double correctionBudget = 0.45;
        for (UUID id : links) {
            TrainEntity other = resolve(id);
            if (other == null || correctionBudget <= 1.0e-6) continue;
            RailPose own = railPose(m_20185_(), m_20186_(), m_20189_());
            RailPose adjacent = other.railPose(other.m_20185_(), other.m_20186_(), other.m_20189_());
            // Skips partners off rail or more than 0.2 blocks apart in height.
            if (own == null || adjacent == null || Math.abs(own.center().f_82480_ - adjacent.center().f_82480_) > 0.2) {
                continue;
            }
            Vec3 axis = own.forward().m_82542_(1, 0, 1).m_82541_();
            Vec3 adjacentAxis = adjacent.forward().m_82542_(1, 0, 1).m_82541_();
            // Both rails must be nearly parallel, either way round, to count as one straight.
            if (Math.abs(axis.m_82526_(adjacentAxis)) < 0.995) continue;
            Vec3 separation = other.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1);
            double along = separation.m_82526_(axis);
            double spacing = Math.abs(along);
            // Acts only when the gap along the axis is under COUPLER_COMPRESSED_LENGTH and the
            // sideways offset is at most 0.2 blocks (0.04 squared).
            if (spacing < 1.0e-3 || spacing >= RailwayGeometry.COUPLER_COMPRESSED_LENGTH
                    || separation.m_82546_(axis.m_82490_(along)).m_82556_() > 0.04) {
                continue;
            }
            Vec3 nativeAhead = m_38096_(m_20185_(), m_20186_(), m_20189_(), 0.2);
            Vec3 nativeBehind = m_38096_(m_20185_(), m_20186_(), m_20189_(), -0.2);
            if (nativeAhead == null || nativeBehind == null) continue;
            double distance = Math.min(correctionBudget, RailwayGeometry.COUPLER_COMPRESSED_LENGTH - spacing);
            // The rail offset has its own direction, so its sign against the axis is measured to
            // turn "away from the partner" into a signed rail offset.
            double nativeForward = Math.signum(nativeAhead.m_82546_(nativeBehind).m_82526_(axis));
            Vec3 moved = m_38096_(m_20185_(), m_20186_(), m_20189_(),
                    -Math.signum(along) * nativeForward * distance);
            // The push is skipped when the rail cannot be followed that far or the moved bounding
            // box would collide.
            if (moved == null || !m_9236_().m_45756_(this,
                    m_20191_().m_82383_(moved.m_82546_(m_20182_())))) continue;
            m_146884_(moved); alignToTrack(true);
            correctionBudget -= distance;
            Vec3 towardOther = axis.m_82490_(Math.signum(along));
            double closing = m_20184_().m_82526_(towardOther);
            double allowed = Math.max(0.0, other.m_20184_().m_82526_(towardOther));
            // After the push, speed toward the partner is capped at the partner's own speed that
            // way, so the gap does not close again at once.
            if (closing > allowed) m_20256_(m_20184_().m_82546_(towardOther.m_82490_(closing - allowed)));
        }
    }

    /**
     * Maps each rail shape to a unit horizontal axis; the shapes left to the default run along z.
     * The sign is fixed by the caller.
     */
    private Vec3 railAxis(BlockPos pos, BlockState state) {
        RailShape shape = ((net.minecraft.world.level.block.BaseRailBlock) state.m_60734_())
                .getRailDirection(state, m_9236_(), pos, this);
        return switch (shape) {
            case EAST_WEST, ASCENDING_EAST, ASCENDING_WEST -> new Vec3(1, 0, 0);
            case SOUTH_EAST, NORTH_WEST -> new Vec3(1, 0, -1).m_82541_();
            case SOUTH_WEST, NORTH_EAST -> new Vec3(1, 0, 1).m_82541_();
            default -> new Vec3(0, 0, 1);
        };
    }

    @Override public void moveMinecartOnRail(BlockPos pos) {
        // Zeroed before the base rail move so a held car gains no slope or booster speed.
        if (motionBrake && !m_9236_().f_46443_) m_20256_(Vec3.f_82478_);
        super.moveMinecartOnRail(pos);
    }
    /**
     * Keeps 99 percent of horizontal speed and drops vertical speed.
     */
    @Override protected void m_7114_() { m_20256_(m_20184_().m_82542_(0.99, 0, 0.99)); }
    /**
     * Cap of 0.4 per tick, above the 0.36 that full throttle targets.
     */
    @Override public float getMaxCartSpeedOnRail() { return 0.4F; }
    @Override protected double m_7097_() { return 0.4; }
    @Override public boolean isPoweredCart() { return kind() == RailwayKind.LOCOMOTIVE; }
    @Override public boolean canBeRidden() { return false; }
    @Override public AbstractMinecart.Type m_6064_() {
        return kind() == RailwayKind.LOCOMOTIVE ? AbstractMinecart.Type.FURNACE : AbstractMinecart.Type.CHEST;
    }
    @Override protected Item m_213728_() { return MachineEntity.stack(kind().item, 1).m_41720_(); }
    @Override public net.minecraft.world.entity.LivingEntity m_6688_() { return null; }
    @Override public boolean m_6109_() { return false; }
    @Override protected boolean m_7310_(Entity passenger) {
        // Only players ride, one at a time; anyone may board a passenger car, only the owner a
        // locomotive, and nobody a freight car.
        return passenger instanceof Player player && m_20197_().isEmpty()
                && (kind() == RailwayKind.PASSENGER || kind() == RailwayKind.LOCOMOTIVE && ownedBy(player));
    }
    @Override public double m_6048_() { return 0.6; }
    @Override public AABB m_6921_() { return m_20191_().m_82400_(2.0); }
    @Override protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        if (!m_20363_(passenger)) return;
        double yaw = Math.toRadians(heading());
        // A locomotive rider sits 0.75 blocks behind the centre along the heading; other cars seat
        // the rider at the centre.
        double forward = kind() == RailwayKind.LOCOMOTIVE ? -0.75 : 0;
        move.m_20372_(passenger, m_20185_() - Math.sin(yaw) * forward,
                m_20186_() + 0.6 + passenger.m_6049_(), m_20189_() + Math.cos(yaw) * forward);
        TransportRiderRules.constrain(passenger, heading(), heading());
    }
    @Override public void m_7340_(Entity rider) {
        TransportRiderRules.constrain(rider, heading(), heading());
    }
    @Override public boolean m_7337_(Entity other) {
        // Cars of the same train do not collide with or push one another, or the spring and
        // compression fixes would be fought.
        return !(other instanceof TrainEntity train && group().cars().contains(train)) && super.m_7337_(other);
    }
    @Override public void m_7334_(Entity other) {
        if (!(other instanceof TrainEntity train && group().cars().contains(train))) super.m_7334_(other);
    }

    @Override public net.minecraft.world.InteractionResult m_6096_(
            Player player, net.minecraft.world.InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // A coupling item is handled before anything else, on both sides.
        if (held.m_41720_() instanceof CouplingItem coupling) return coupling.useOnTrain(player, this, held);
        if (held.m_150930_(MachineEntity.stack("railway_coupler", 1).m_41720_())) {
            if (!m_9236_().f_46443_) player.m_5661_(Component.m_237115_("message.axiom.railway.coupler_part"), true);
            return net.minecraft.world.InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        // The client reports success at once; the rest of the checks run on the server only.
        if (m_9236_().f_46443_) return net.minecraft.world.InteractionResult.SUCCESS;
        // A non-owner can ride a passenger car by plain use; sneaking skips to the owner checks.
        if (kind() == RailwayKind.PASSENGER && !player.m_36341_())
            return player.m_20329_(this) ? net.minecraft.world.InteractionResult.CONSUME
                    : net.minecraft.world.InteractionResult.PASS;
        if (!ownedBy(player)) {
            player.m_5661_(Component.m_237115_("message.axiom.railway.owner"), true);
            return net.minecraft.world.InteractionResult.CONSUME;
        }
        if (kind() == RailwayKind.LOCOMOTIVE && fuelValue(held) > 0) {
            refuel(held, player.m_150110_().f_35937_); return net.minecraft.world.InteractionResult.CONSUME;
        }
        if (held.m_150930_(MachineEntity.stack("vehicle_repair_kit", 1).m_41720_()) && health() < kind().health) {
            // A repair kit restores 40 health, capped at the kind maximum: 150 of 180 becomes 180.
            f_19804_.m_135381_(HEALTH, Math.min(kind().health, health() + 40));
            if (!player.m_150110_().f_35937_) held.m_41774_(1);
            return net.minecraft.world.InteractionResult.CONSUME;
        }
        openMenu(player);
        return net.minecraft.world.InteractionResult.CONSUME;
    }
    public boolean openMenu(Player player) {
        if (!ownedBy(player) || m_213877_() || player.m_20280_(this) > 64) return false;
        if (player instanceof ServerPlayer serverPlayer) {
            // The entity id is written to the buffer so the client menu can find this car.
            NetworkHooks.openScreen(serverPlayer, this, buffer -> buffer.m_130130_(m_19879_()));
        }
        return true;
    }
    @Override public Component m_5446_() { return Component.m_237115_("item.axiom." + kind().item); }
    @Override public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new RailwayMenu(id, inventory, this);
    }
    @Override public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
    @Override public <T> LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> capability, Direction side) {
        // Passenger cars and removed cars expose no item handler; others get the guarded view,
        // never the raw cargo.
        if (capability == ForgeCapabilities.ITEM_HANDLER && kind() != RailwayKind.PASSENGER && !m_213877_())
            return itemCap.cast();
        return super.getCapability(capability, side);
    }
    @Override public void invalidateCaps() {
        super.invalidateCaps(); itemCap.invalidate();
    }
    @Override public void reviveCaps() {
        super.reviveCaps(); itemCap = LazyOptional.of(() -> guardedCargo);
    }

    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (m_213877_() || m_9236_().f_46443_ || m_6673_(source)
                || source.m_7639_() instanceof Player player && !ownedBy(player)) return false;
        f_19804_.m_135381_(HEALTH, Math.max(0, health() - amount));
        m_38154_(10); m_38160_(-m_38177_()); m_5834_();
        // Health is clamped at zero, and reaching it destroys the car.
        if (health() <= 0) m_7617_(source); return true;
    }
    @Override public void m_7617_(DamageSource source) {
        // Uncouples and ejects riders before anything drops.
        if (destroyed || m_213877_()) return; destroyed = true; uncoupleAll(); m_20153_();
        // With entity drops enabled, each cargo stack drops as a copy and the slot is emptied,
        // plus 12 vanilla ingots for a locomotive or 6 for other kinds.
        if (m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46137_)) {
            for (int i = 0; i < cargo.getSlots(); i++) {
                ItemStack stack = cargo.getStackInSlot(i);
                if (!stack.m_41619_()) m_19983_(stack.m_41777_());
                cargo.setStackInSlot(i, ItemStack.f_41583_);
            }
            m_19983_(new ItemStack(Items.f_42416_, kind() == RailwayKind.LOCOMOTIVE ? 12 : 6));
        }
        m_146870_();
    }

    public boolean pack(Player player) {
        // Packing needs a still car with no riders, no links and empty cargo, so no items or
        // couplings are lost with the entity.
        if (!ownedBy(player) || m_213877_() || m_20184_().m_165924_() > 0.015
                || !m_20197_().isEmpty() || !links.isEmpty()) return false;
        for (int slot = 0; slot < cargo.getSlots(); slot++) if (!cargo.getStackInSlot(slot).m_41619_()) return false;
        ItemStack stack = new ItemStack(m_213728_());
        CompoundTag packed = new CompoundTag();
        packed.m_128405_("Fuel", fuel());
        packed.m_128350_("Health", health());
        packed.m_128347_("FuelClock", fuelClock);
        // The entity is discarded first, then the item goes to the inventory or is dropped when it
        // does not fit.
        stack.m_41700_("PackedTrain", packed); m_146870_();
        if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
        return true;
    }
    public void restorePacked(CompoundTag packed) {
        // Shared by unpacking and loading, so fuel is clamped to 0..FUEL_CAPACITY and forced to 0
        // for non-locomotives; health becomes at least 1, and non-finite health falls back to the
        // kind maximum.
        f_19804_.m_135381_(FUEL, kind() == RailwayKind.LOCOMOTIVE
                ? Mth.m_14045_(packed.m_128451_("Fuel"), 0, FUEL_CAPACITY) : 0);
        float packedHealth = packed.m_128457_("Health");
        f_19804_.m_135381_(HEALTH, Float.isFinite(packedHealth)
                ? Mth.m_14036_(packedHealth, 1.0F, kind().health) : kind().health);
        double packedFuelClock = packed.m_128459_("FuelClock");
        // fuelClock is kept within 0..4, the range it holds between ticks.
        fuelClock = Double.isFinite(packedFuelClock) ? Mth.m_14008_(packedFuelClock, 0, 4) : 0;
    }
    @Override protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag); tag.m_128405_("RailwayKind", kind().ordinal());
        f_19804_.m_135370_(OWNER).ifPresent(owner -> tag.m_128362_("Owner", owner));
        tag.m_128405_("Fuel", fuel()); tag.m_128350_("Health", health());
        tag.m_128405_("Throttle", throttle()); tag.m_128379_("Reverse", reverse());
        tag.m_128379_("Brake", brake()); tag.m_128379_("Automation", automation());
        tag.m_128347_("FuelClock", fuelClock);
        tag.m_128347_("HeadingX", headingX); tag.m_128347_("HeadingZ", headingZ);
        tag.m_128365_("Cargo", cargo.serializeNBT());
        ListTag couplers = new ListTag();
        for (UUID id : links) { CompoundTag linkTag = new CompoundTag(); linkTag.m_128362_("UUID", id); couplers.add(linkTag); }
        tag.m_128365_("Couplers", couplers);
    }
    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Traction is cleared on load and set again by the next tick.
        f_19804_.m_135381_(TRACTION_ACTIVE, false);
        RailwayKind kind = RailwayKind.at(tag.m_128451_("RailwayKind"));
        f_19804_.m_135381_(KIND, kind.ordinal());
        f_19804_.m_135381_(OWNER, tag.m_128403_("Owner")
                ? Optional.of(tag.m_128342_("Owner")) : Optional.empty());
        // Loaded values are clamped or checked so damaged data cannot set a throttle out of range
        // or a broken heading.
        f_19804_.m_135381_(THROTTLE, Mth.m_14045_(tag.m_128451_("Throttle"), 0, 100));
        f_19804_.m_135381_(REVERSE, tag.m_128471_("Reverse"));
        f_19804_.m_135381_(BRAKE, tag.m_128471_("Brake"));
        f_19804_.m_135381_(AUTOMATION, tag.m_128471_("Automation"));
        restorePacked(tag);
        headingX = tag.m_128459_("HeadingX"); headingZ = tag.m_128459_("HeadingZ");
        // A heading that is not finite or far from unit length falls back to (0, 1), yaw 0.
        if (!Double.isFinite(headingX) || !Double.isFinite(headingZ)
                || headingX * headingX + headingZ * headingZ < 0.1) {
            headingX = 0; headingZ = 1;
        }
        // Rebuilds the synced yaw from the vector, the inverse of setHeading.
        f_19804_.m_135381_(HEADING, (float) Math.toDegrees(Math.atan2(-headingX, headingZ)));
        CompoundTag inventory = tag.m_128469_("Cargo").m_6426_();
        // The saved size is replaced by the kind's slot count before the cargo is read.
        inventory.m_128405_("Size", kind.slots);
        cargo.deserializeNBT(inventory);
        links.clear();
        for (Tag linkTag : tag.m_128437_("Couplers", 10)) {
            CompoundTag link = (CompoundTag) linkTag;
            // Links to itself are ignored and at most two are kept.
            if (link.m_128403_("UUID") && !link.m_128342_("UUID").equals(m_20148_()) && links.size() < 2)
                links.add(link.m_128342_("UUID"));
        }
    }

    private void exchangeDock() {
        // Squared distance under 16.0001 means the dock's centre must be within about 4 blocks.
        LogisticsEntity dock = null; double bestDistance = 16.0001;
        // Scans a 9 by 5 by 9 box around the car, skipping unloaded positions, and keeps the
        // nearest loading or unloading dock.
        for (BlockPos pos : BlockPos.m_121940_(m_20183_().m_7918_(-4, -2, -4), m_20183_().m_7918_(4, 2, 4))) {
            if (!m_9236_().m_46805_(pos) || m_9236_().m_276867_(pos)
                    || !(m_9236_().m_7702_(pos) instanceof LogisticsEntity candidate)
                    || !(candidate.id().equals("cargo_loading_dock")
                    || candidate.id().equals("cargo_unloading_dock"))) continue;
            double distance = pos.m_203193_(m_20182_());
            if (distance < bestDistance) { bestDistance = distance; dock = candidate; }
        }
        if (dock == null) return;
        net.minecraftforge.items.IItemHandler handler = dock.getCapability(ForgeCapabilities.ITEM_HANDLER).resolve().orElse(null);
        if (handler == null) return;
        // A loading dock feeds the train and an unloading dock takes from it; each call moves one
        // batch at most.
        if (dock.id().equals("cargo_loading_dock")) transfer(handler, cargo);
        else transfer(cargo, handler);
    }
    // Moves at most one batch of up to 8 items from the first slot that can be accepted.
    private static void transfer(net.minecraftforge.items.IItemHandler from, net.minecraftforge.items.IItemHandler to) {
        for (int slot = 0; slot < from.getSlots(); slot++) {
            // Both steps are simulated first so only the amount the target accepts is pulled out
            // for real.
            ItemStack extracted = from.extractItem(slot, 8, true);
            if (extracted.m_41619_()) continue;
            ItemStack leftover = ItemHandlerHelper.insertItemStacked(to, extracted, true);
            int movable = extracted.m_41613_() - leftover.m_41613_();
            if (movable <= 0) continue;
            ItemStack actual = from.extractItem(slot, movable, false);
            leftover = ItemHandlerHelper.insertItemStacked(to, actual, false);
            // Anything the real insert refuses is put back into the same source slot.
            if (!leftover.m_41619_()) from.insertItem(slot, leftover, false);
            return;
        }
    }

    public record RailPose(Vec3 center, Vec3 forward) {
        public float yaw() {
            // Inverse of the heading vector: forward (0, 0, 1) is yaw 0 and (-1, 0, 0) is yaw 90.
            return (float) Math.toDegrees(Math.atan2(-forward.f_82479_, forward.f_82481_));
        }

        public float pitch() {
            // Negative of the climb angle, so a rail rising ahead gives a negative pitch.
            return (float) -Math.toDegrees(Math.atan2(forward.f_82480_, forward.m_165924_()));
        }
    }
}
