// Stand-in for Minecraft Entity: members this mod calls, plain behaviour.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.commands.CommandSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.entity.PartEntity;

public abstract class Entity implements CommandSource {
    public static final AtomicInteger f_19843_ = new AtomicInteger();
    private static final double EPSILON = 1.0E-7;

    private final EntityType<?> type;
    private Level level;
    private int id = f_19843_.incrementAndGet();
    private UUID uuid;
    protected final SynchedEntityData f_19804_;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    public int f_19797_;
    public int f_19802_;
    public float f_19859_;
    public float f_19860_;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    public boolean f_19862_;
    public boolean f_19863_;
    public boolean f_19864_;
    public boolean f_19794_;
    public float f_19789_;
    private float walkDist;
    private float nextStep = 1.0F;
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private AABB bb;
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    private float eyeHeight;
    private boolean onGround;
    private float maxUpStep;
    private boolean noGravity;
    private boolean silent;
    private boolean invulnerable;
    private boolean shiftKeyDown;
    private Component customName;
    private RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private CompoundTag persistentData;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = UUID.randomUUID();
        this.dimensions = type.m_20680_();
        this.bb = dimensions.m_20384_(0, 0, 0);
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.m_6034_(0.0, 0.0, 0.0);
        this.eyeHeight = m_6380_(pose, dimensions);
    }

    protected abstract void m_8097_();

    protected abstract void m_7378_(CompoundTag tag);

    protected abstract void m_7380_(CompoundTag tag);

    /**
     * Empty in this stub; Minecraft refreshes the entity's dimensions here when the synced pose
     * entry changes.
     */
    public void m_7350_(EntityDataAccessor<?> key) {}

    public SynchedEntityData m_20088_() { return f_19804_; }

    public Packet<ClientGamePacketListener> m_5654_() { return null; }

    // identity
    public int m_19879_() { return id; }

    public void m_20234_(int id) { this.id = id; }

    public UUID m_20148_() { return uuid; }

    public void m_20084_(UUID uuid) { this.uuid = uuid; }

    public EntityType<?> m_6095_() { return type; }

    public Level m_9236_() { return level; }

    public RandomSource m_217043_() { return f_19796_; }

    public DamageSources m_269291_() { return level.m_269111_(); }

    // position
    public Vec3 m_20182_() { return position; }

    public double m_20185_() { return position.f_82479_; }

    public double m_20186_() { return position.f_82480_; }

    public double m_20189_() { return position.f_82481_; }

    public BlockPos m_20183_() { return BlockPos.m_274561_(position.f_82479_, position.f_82480_, position.f_82481_); }

    public BlockPos m_20097_() { return BlockPos.m_274561_(position.f_82479_, position.f_82480_ - 0.2, position.f_82481_); }

    public void m_6034_(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = m_142242_();
    }

    public void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }

    public void m_7678_(double x, double y, double z, float yaw, float pitch) {
        this.f_19854_ = this.f_19790_ = x;
        this.f_19855_ = this.f_19791_ = y;
        this.f_19856_ = this.f_19792_ = z;
        m_146922_(yaw);
        m_146926_(pitch);
        this.f_19859_ = yaw;
        this.f_19860_ = pitch;
        m_6034_(x, y, z);
    }

    public void m_146867_() {
        this.f_19854_ = this.f_19790_ = m_20185_();
        this.f_19855_ = this.f_19791_ = m_20186_();
        this.f_19856_ = this.f_19792_ = m_20189_();
        this.f_19859_ = yRot;
        this.f_19860_ = xRot;
    }

    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_146922_(yaw);
        m_146926_(pitch);
    }

    public float m_20192_() { return eyeHeight; }

    /** The eye height for a pose and size; most entities look from 85 % of their height. */
    protected float m_6380_(Pose pose, EntityDimensions dimensions) { return dimensions.f_20378_ * 0.85F; }

    public double m_20188_() { return position.f_82480_ + eyeHeight; }

    public Vec3 m_146892_() { return new Vec3(m_20185_(), m_20188_(), m_20189_()); }

    public Vec3 m_20154_() { return m_20252_(1.0F); }

    /**
     * The partial-tick argument is ignored, unlike Minecraft, which interpolates between the
     * previous and current rotation; this stub always uses the current pitch and yaw.
     */
    public Vec3 m_20252_(float partial) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cos = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos);
    }

    public double m_20280_(Entity other) { return m_20275_(other.m_20185_(), other.m_20186_(), other.m_20189_()); }

    public double m_20275_(double x, double y, double z) {
        double dx = m_20185_() - x, dy = m_20186_() - y, dz = m_20189_() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20238_(Vec3 pos) { return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }

    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }

    // motion
    public Vec3 m_20184_() { return deltaMovement; }

    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; }

    public void m_20334_(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }

    /**
     * Unlike Minecraft, this adds to the motion without also setting the impulse flag that tells
     * the server to resend the velocity.
     */
    public void m_5997_(double x, double y, double z) { this.deltaMovement = deltaMovement.m_82520_(x, y, z); }

    // rotation
    public float m_146908_() { return yRot; }

    public void m_146922_(float yRot) { this.yRot = yRot; }

    public float m_146909_() { return xRot; }

    public void m_146926_(float xRot) { this.xRot = xRot; }

    public float m_6080_() { return 0.0F; }

    public void m_5616_(float yHeadRot) {}

    public void m_5618_(float yBodyRot) {}

    public void m_19884_(double dy, double dx) {
        float pitch = (float) dx * 0.15F;
        float yaw = (float) dy * 0.15F;
        m_146926_(Math.max(-90.0F, Math.min(90.0F, xRot + pitch)));
        m_146922_(yRot + yaw);
        this.f_19860_ = Math.max(-90.0F, Math.min(90.0F, f_19860_ + pitch));
        this.f_19859_ += yaw;
        if (vehicle != null) vehicle.m_7340_(this);
    }

    // dimensions and bounds
    public AABB m_20191_() { return bb; }

    public void m_20011_(AABB box) { this.bb = box; }

    protected AABB m_142242_() { return dimensions.m_20393_(position); }

    public AABB m_6921_() { return bb; }

    public EntityDimensions m_6972_(Pose pose) { return type.m_20680_(); }

    public void m_6210_() {
        this.dimensions = m_6972_(pose);
        this.eyeHeight = m_6380_(pose, dimensions);
        this.bb = m_142242_();
    }

    public float m_20205_() { return dimensions.f_20377_; }

    public float m_20206_() { return dimensions.f_20378_; }

    public Pose m_20089_() { return pose; }

    // movement
    public boolean m_20096_() { return onGround; }

    public void m_6853_(boolean onGround) { this.onGround = onGround; }

    public float m_274421_() { return maxUpStep; }

    public void m_274367_(float step) { this.maxUpStep = step; }

    public boolean m_20068_() { return noGravity; }

    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }

    /**
     * A reduced form of Minecraft's move: there is no piston handling, stuck-in-block speed,
     * sneaking edge check, block speed factor or fire check, and collision uses only block shapes
     * and collidable entities, not the world border.
     */
    public void m_6478_(MoverType type, Vec3 movement) {
        if (f_19794_) {
            m_6034_(m_20185_() + movement.f_82479_, m_20186_() + movement.f_82480_, m_20189_() + movement.f_82481_);
            return;
        }
        Vec3 done = collide(movement);
        m_6034_(m_20185_() + done.f_82479_, m_20186_() + done.f_82480_, m_20189_() + done.f_82481_);
        boolean blockedX = Math.abs(movement.f_82479_ - done.f_82479_) > EPSILON;
        boolean blockedZ = Math.abs(movement.f_82481_ - done.f_82481_) > EPSILON;
        this.f_19862_ = blockedX || blockedZ;
        this.f_19863_ = Math.abs(movement.f_82480_ - done.f_82480_) > EPSILON;
        this.onGround = f_19863_ && movement.f_82480_ < 0.0;
        if (f_19862_ || f_19863_) {
            Vec3 motion = m_20184_();
            m_20334_(blockedX ? 0.0 : motion.f_82479_, f_19863_ ? 0.0 : motion.f_82480_, blockedZ ? 0.0 : motion.f_82481_);
        }
        if (onGround) f_19789_ = 0.0F;
        else if (movement.f_82480_ < 0.0) f_19789_ -= (float) movement.f_82480_;
        if (onGround && (type == MoverType.SELF || type == MoverType.PLAYER)) {
            walkDist += (float) Math.sqrt(done.f_82479_ * done.f_82479_ + done.f_82481_ * done.f_82481_) * 0.6F;
            if (walkDist > nextStep) {
                nextStep = walkDist + 1.0F;
                BlockPos below = m_20097_();
                BlockState state = level.m_8055_(below);
                if (!state.m_60795_()) m_7355_(below, state);
            }
        }
        m_20101_();
    }

    protected void m_20101_() {
        AABB box = m_20191_();
        int x0 = (int) Math.floor(box.f_82288_ + EPSILON), y0 = (int) Math.floor(box.f_82289_ + EPSILON), z0 = (int) Math.floor(box.f_82290_ + EPSILON);
        int x1 = (int) Math.floor(box.f_82291_ - EPSILON), y1 = (int) Math.floor(box.f_82292_ - EPSILON), z1 = (int) Math.floor(box.f_82293_ - EPSILON);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    if (m_213877_()) return;
                    BlockPos pos = new BlockPos(x, y, z);
                    level.m_8055_(pos).m_60682_(level, pos, this);
                }
            }
        }
    }

    private Vec3 collide(Vec3 movement) {
        AABB box = m_20191_();
        AABB region = expand(expand(box, movement.f_82479_, movement.f_82480_, movement.f_82481_), 0.0, Math.max(0.0F, maxUpStep), 0.0);
        List<AABB> boxes = blockBoxes(region);
        for (Entity other : level.m_6249_(this, region.m_82400_(EPSILON), e -> !e.m_5833_() && m_7337_(e))) boxes.add(other.m_20191_());
        Vec3 done = clip(box, boxes, movement);
        boolean falling = onGround || (movement.f_82480_ != done.f_82480_ && movement.f_82480_ < 0.0);
        boolean blocked = movement.f_82479_ != done.f_82479_ || movement.f_82481_ != done.f_82481_;
        if (maxUpStep > 0.0F && falling && blocked) {
            Vec3 stepped = clip(box, boxes, new Vec3(movement.f_82479_, maxUpStep, movement.f_82481_));
            AABB raised = move(box, stepped.f_82479_, stepped.f_82480_, stepped.f_82481_);
            double down = clipAxis(raised, boxes, 1, -stepped.f_82480_ + Math.min(0.0, movement.f_82480_));
            stepped = new Vec3(stepped.f_82479_, stepped.f_82480_ + down, stepped.f_82481_);
            if (stepped.f_82479_ * stepped.f_82479_ + stepped.f_82481_ * stepped.f_82481_
                    > done.f_82479_ * done.f_82479_ + done.f_82481_ * done.f_82481_ + EPSILON) return stepped;
        }
        return done;
    }

    private static Vec3 clip(AABB box, List<AABB> boxes, Vec3 movement) {
        double dy = clipAxis(box, boxes, 1, movement.f_82480_);
        box = move(box, 0, dy, 0);
        boolean xFirst = Math.abs(movement.f_82479_) >= Math.abs(movement.f_82481_);
        double dx, dz;
        if (xFirst) {
            dx = clipAxis(box, boxes, 0, movement.f_82479_);
            dz = clipAxis(move(box, dx, 0, 0), boxes, 2, movement.f_82481_);
        } else {
            dz = clipAxis(box, boxes, 2, movement.f_82481_);
            dx = clipAxis(move(box, 0, 0, dz), boxes, 0, movement.f_82479_);
        }
        return new Vec3(dx, dy, dz);
    }

    private static double clipAxis(AABB box, List<AABB> boxes, int axis, double d) {
        if (Math.abs(d) < EPSILON) return 0.0;
        double[] a = bounds(box);
        for (AABB other : boxes) {
            double[] b = bounds(other);
            boolean overlap = true;
            for (int i = 0; i < 3; i++) {
                if (i != axis && (b[i + 3] - EPSILON <= a[i] || b[i] + EPSILON >= a[i + 3])) overlap = false;
            }
            if (!overlap) continue;
            if (d > 0.0 && b[axis] >= a[axis + 3] - EPSILON) d = Math.min(d, b[axis] - a[axis + 3]);
            else if (d < 0.0 && b[axis + 3] <= a[axis] + EPSILON) d = Math.max(d, b[axis + 3] - a[axis]);
        }
        return d;
    }

    private static double[] bounds(AABB box) {
        return new double[]{box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_};
    }

    private static AABB move(AABB box, double x, double y, double z) {
        return new AABB(box.f_82288_ + x, box.f_82289_ + y, box.f_82290_ + z, box.f_82291_ + x, box.f_82292_ + y, box.f_82293_ + z);
    }

    private static AABB expand(AABB box, double x, double y, double z) {
        return new AABB(Math.min(box.f_82288_, box.f_82288_ + x), Math.min(box.f_82289_, box.f_82289_ + y), Math.min(box.f_82290_, box.f_82290_ + z),
                Math.max(box.f_82291_, box.f_82291_ + x), Math.max(box.f_82292_, box.f_82292_ + y), Math.max(box.f_82293_, box.f_82293_ + z));
    }

    private List<AABB> blockBoxes(AABB region) {
        List<AABB> out = new ArrayList<>();
        for (VoxelShape shape : level.m_186434_(this, region)) out.addAll(shape.m_83299_());
        return out;
    }

    // ticking
    public void m_8119_() { m_6075_(); }

    /**
     * Only records the previous position and rotation and discards the entity below a fixed Y of
     * -128; Minecraft's base tick also handles fire, fluids and portals and uses the level's
     * minimum build height minus 64 as the cutoff.
     */
    public void m_6075_() {
        this.f_19854_ = this.f_19790_ = m_20185_();
        this.f_19855_ = this.f_19791_ = m_20186_();
        this.f_19856_ = this.f_19792_ = m_20189_();
        this.f_19859_ = yRot;
        this.f_19860_ = xRot;
        if (m_20186_() < -128.0) m_146870_();
    }

    public void m_6083_() {
        m_20256_(Vec3.f_82478_);
        m_8119_();
        if (vehicle != null) vehicle.m_7332_(this);
    }

    // riding
    public List<Entity> m_20197_() { return List.copyOf(passengers); }

    public Entity m_146895_() { return passengers.isEmpty() ? null : passengers.get(0); }

    public Entity m_20202_() { return vehicle; }

    public Entity m_20201_() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    public boolean m_20159_() { return vehicle != null; }

    public boolean m_20160_() { return !passengers.isEmpty(); }

    public boolean m_20363_(Entity passenger) { return passengers.contains(passenger); }

    public boolean m_20365_(Entity other) { return m_20201_() == other.m_20201_(); }

    public boolean m_20329_(Entity target) { return m_7998_(target, false); }

    /**
     * Skips Minecraft's own ride check (sneaking, boarding cooldown) and Forge's mount event, so
     * force only decides whether the target's passenger check runs.
     */
    public boolean m_7998_(Entity target, boolean force) {
        if (target == this || target == vehicle) return false;
        for (Entity e = target; e != null; e = e.vehicle) if (e == this) return false;
        if (!force && !target.m_7310_(this)) return false;
        if (vehicle != null) m_8127_();
        this.vehicle = target;
        target.m_20348_(this);
        target.m_7332_(this);
        return true;
    }

    public void m_8127_() {
        if (vehicle == null) return;
        Entity old = vehicle;
        this.vehicle = null;
        old.m_20351_(this);
        if (this instanceof LivingEntity living) {
            Vec3 exit = old.m_7688_(living);
            m_6034_(exit.f_82479_, exit.f_82480_, exit.f_82481_);
        }
    }

    public void m_20153_() {
        for (Entity passenger : m_20197_()) passenger.m_8127_();
    }

    protected void m_20348_(Entity passenger) { passengers.add(passenger); }

    protected void m_20351_(Entity passenger) { passengers.remove(passenger); }

    protected boolean m_7310_(Entity passenger) { return passengers.isEmpty(); }

    public void m_7332_(Entity passenger) { m_19956_(passenger, Entity::m_6034_); }

    protected void m_19956_(Entity passenger, MoveFunction move) {
        if (!m_20363_(passenger)) return;
        move.m_20372_(passenger, m_20185_(), m_20186_() + m_6048_() + passenger.m_6049_(), m_20189_());
    }

    public double m_6048_() { return m_20206_() * 0.75; }

    public double m_6049_() { return 0.0; }

    public void m_7340_(Entity passenger) {}

    public Vec3 m_7688_(LivingEntity passenger) { return new Vec3(m_20185_(), m_20191_().f_82292_, m_20189_()); }

    public LivingEntity m_6688_() { return null; }

    public boolean m_6109_() { return false; }

    @FunctionalInterface
    public interface MoveFunction {
        void m_20372_(Entity entity, double x, double y, double z);
    }

    /** Travel to another level: Forge's travel event may cancel it (null), else the entity moves over at its position. */
    public Entity m_5489_(net.minecraft.server.level.ServerLevel destination) {
        // Unlike Minecraft, which builds a copy of the entity in the destination and removes this
        // one, this stub moves the same instance and uses no teleporter.
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityTravelToDimensionEvent(this, destination.m_46472_()))) return null;
        level.forget(this);
        this.level = destination;
        destination.m_7967_(this);
        return this;
    }

    // removal
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }

    /**
     * Minecraft drops the vehicle only for reasons that destroy the entity and also tells the
     * level about the removal; this stub always dismounts in both directions and does not notify
     * the level.
     */
    public void m_142687_(RemovalReason reason) {
        if (removalReason != null) return;
        this.removalReason = reason;
        m_20153_();
        m_8127_();
        invalidateCaps();
    }

    public void m_6074_() { m_142687_(RemovalReason.KILLED); }

    public boolean m_213877_() { return removalReason != null; }

    public boolean m_6084_() { return !m_213877_(); }

    public enum RemovalReason {
        /**
         * Minecraft gives each reason a second flag for whether the entity is saved, which leaves
         * UNLOADED_WITH_PLAYER and CHANGED_DIMENSION unsaved there; this stub has only the destroy
         * flag.
         */
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) { this.destroy = destroy; }

        public boolean m_146965_() { return destroy; }
    }

    // damage
    public boolean m_6469_(DamageSource source, float amount) { return !m_6673_(source); }

    /**
     * Tests the source's id against a fixed string rather than Minecraft's tag of damage types
     * that bypass invulnerability.
     */
    public boolean m_6673_(DamageSource source) {
        return m_213877_() || invulnerable && !"outOfWorld".equals(source.m_19385_())
                && !(source.m_7639_() instanceof Player player && player.m_150110_().f_35937_);
    }

    public boolean m_20147_() { return invulnerable; }

    public boolean m_7307_(Entity other) { return false; }

    public boolean m_6097_() { return true; }

    public boolean m_7306_(Entity other) { return this == other; }

    public Direction m_6350_() { return Direction.m_122364_(yRot); }

    // flags
    public boolean m_20067_() { return silent; }

    public void m_20225_(boolean silent) { this.silent = silent; }

    public boolean m_6144_() { return shiftKeyDown; }

    public void m_20260_(boolean down) { this.shiftKeyDown = down; }

    public boolean m_5833_() { return false; }

    public boolean m_20145_() { return false; }

    public boolean m_20069_() { return inFluid(FluidTags.f_13131_); }

    public boolean m_20077_() { return inFluid(FluidTags.f_13132_); }

    /**
     * Scans every block the box touches on each call, with no fluid height test; Minecraft answers
     * from state updated once per tick and counts only fluid the box actually reaches.
     */
    private boolean inFluid(TagKey<Fluid> tag) {
        AABB box = m_20191_();
        for (int x = (int) Math.floor(box.f_82288_); x <= (int) Math.floor(box.f_82291_ - EPSILON); x++) {
            for (int y = (int) Math.floor(box.f_82289_); y <= (int) Math.floor(box.f_82292_ - EPSILON); y++) {
                for (int z = (int) Math.floor(box.f_82290_); z <= (int) Math.floor(box.f_82293_ - EPSILON); z++) {
                    if (level.m_6425_(new BlockPos(x, y, z)).m_205070_(tag)) return true;
                }
            }
        }
        return false;
    }

    public boolean m_5829_() { return false; }

    public boolean m_6087_() { return false; }

    public boolean m_6094_() { return false; }

    public boolean m_6063_() { return true; }

    public boolean m_275843_() { return true; }

    public boolean m_7337_(Entity other) { return other.m_5829_() && !m_20365_(other); }

    public void m_7334_(Entity other) {
        if (m_20365_(other) || other.f_19794_ || f_19794_) return;
        double dx = other.m_20185_() - m_20185_();
        double dz = other.m_20189_() - m_20189_();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max < 0.01) return;
        double dist = Math.sqrt(max);
        dx = dx / dist * Math.min(1.0, 1.0 / dist) * 0.05;
        dz = dz / dist * Math.min(1.0, 1.0 / dist) * 0.05;
        if (!m_20160_() && m_6094_()) m_5997_(-dx, 0.0, -dz);
        if (!other.m_20160_() && other.m_6094_()) other.m_5997_(dx, 0.0, dz);
    }

    public InteractionResult m_6096_(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public ItemStack m_142340_() { return ItemStack.f_41583_; }

    // names
    public Component m_7755_() { return customName != null ? customName : Component.m_237115_(type.m_20675_()); }

    /**
     * Minecraft adds team formatting and a hover event to the display name; this returns the plain
     * name.
     */
    public Component m_5446_() { return m_7755_(); }

    public boolean m_8077_() { return customName != null; }

    public Component m_7770_() { return customName; }

    // sounds and drops
    protected void m_7355_(BlockPos pos, BlockState state) {}

    public SoundSource m_5720_() { return SoundSource.NEUTRAL; }

    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        if (!silent) level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), sound, m_5720_(), volume, pitch);
    }

    public ItemEntity m_19983_(ItemStack stack) { return m_19984_(stack, 0.0F); }

    /**
     * No Forge capture-drops list here: a non-empty stack on the server always goes straight into
     * the level.
     */
    public ItemEntity m_19984_(ItemStack stack, float yOffset) {
        if (stack.m_41619_() || level.f_46443_) return null;
        ItemEntity item = new ItemEntity(level, m_20185_(), m_20186_() + yOffset, m_20189_(), stack);
        item.m_32010_(10);
        level.m_7967_(item);
        return item;
    }

    // data

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /**
     * With only the destroy flag, unload and dimension-change reasons count as savable here, and
     * passengers and vehicles are not checked, unlike Minecraft.
     */
    public boolean m_142391_() { return removalReason == null || !removalReason.m_146965_(); }

    /**
     * Stores a subset of Minecraft's fields, and the custom name as plain text instead of the JSON
     * form Minecraft writes; loading reads it back the same plain way.
     */
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("Pos", doubles(m_20185_(), m_20186_(), m_20189_()));
        tag.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        tag.m_128350_("YRot", yRot);
        tag.m_128350_("XRot", xRot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", uuid);
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6);
        ListTag motion = tag.m_128437_("Motion", 6);
        if (pos.size() == 3) m_6034_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));
        if (motion.size() == 3) m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        m_146922_(tag.m_128457_("YRot"));
        m_146926_(tag.m_128457_("XRot"));
        this.f_19859_ = yRot;
        this.f_19860_ = xRot;
        m_146867_();
        this.f_19789_ = tag.m_128457_("FallDistance");
        this.onGround = tag.m_128471_("OnGround");
        this.invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) this.uuid = tag.m_128342_("UUID");
        if (tag.m_128441_("CustomName")) this.customName = Component.m_237113_(tag.m_128461_("CustomName"));
        this.silent = tag.m_128471_("Silent");
        this.noGravity = tag.m_128471_("NoGravity");
        if (tag.m_128441_("ForgeData")) this.persistentData = tag.m_128469_("ForgeData").m_6426_();
        m_7378_(tag);
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(net.minecraft.nbt.DoubleTag.m_128500_(v));
        return list;
    }

    // commands
    @Override
    public void m_213846_(Component message) {}

    @Override
    public boolean m_6999_() { return true; }

    @Override
    public boolean m_7028_() { return true; }

    @Override
    public boolean m_6102_() { return true; }

    public boolean m_20310_(int level) { return false; }

    public MinecraftServer m_20194_() { return level.m_7654_(); }

    public void m_5834_() { this.f_19864_ = true; }

    // Forge capabilities and parts
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) { return LazyOptional.empty(); }

    public <T> LazyOptional<T> getCapability(Capability<T> capability) { return getCapability(capability, null); }

    public void invalidateCaps() {}

    public void reviveCaps() {}

    public boolean isMultipartEntity() { return false; }

    public PartEntity<?>[] getParts() { return null; }
}
