/*
 * Runs a configurable land, water or air vehicle as a world entity that an owning player can
 * board, drive, fire from, refuel, repair and pack back into an item. Its shared state sits in
 * synchronized data entries that the other side reads back, so the server writes fuel, health,
 * speed, bank, aim and shot count, and clients read them for display. On the server, acceptInput
 * stores the pilot's controls and the update method turns them into motion through drive,
 * turnWithClearance and the move override, which clips the hull against collision prisms before
 * running vanilla movement on a tiny proxy box. Cargo items and a fluid tank are exposed to
 * automation only while the dock flag is set and the vehicle stands still, and every 20 ticks the
 * vehicle trades with the nearest loading or unloading dock. Twelve body-part entities follow the
 * hull and take consecutive ids right after the vehicle's own.
 */
package dev.axiom.industrial.vehicle;

import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.logistics.LogisticsEntity;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.network.NetworkHooks;

public final class VehicleEntity extends Entity implements MenuProvider {
    /**
     * KIND holds the VehicleKind ordinal, and kind() turns it back through VehicleKind.at, so
     * reordering the enum changes what saved and synced vehicles become.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(VehicleEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> FUEL = SynchedEntityData.m_135353_(VehicleEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> AMMO = SynchedEntityData.m_135353_(VehicleEntity.class, EntityDataSerializers.f_135028_);
    /**
     * LIQUID is a synced copy of the tank amount that liquidAmount returns on the f_46443_ side;
     * the server refreshes it every 20 ticks, after bucket interaction and after each tanker dock
     * exchange.
     */
    private static final EntityDataAccessor<Integer> LIQUID = SynchedEntityData.m_135353_(VehicleEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> HEALTH = SynchedEntityData.m_135353_(VehicleEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> SPEED = SynchedEntityData.m_135353_(VehicleEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> BANK = SynchedEntityData.m_135353_(VehicleEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> STEERING = SynchedEntityData.m_135353_(VehicleEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> AIM_YAW = SynchedEntityData.m_135353_(VehicleEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> AIM_PITCH = SynchedEntityData.m_135353_(VehicleEntity.class, EntityDataSerializers.f_135029_);
    /**
     * SHOT only ever counts upward; each increase seen by the data-changed hook restarts the
     * 8-tick recoil and flash animation.
     */
    private static final EntityDataAccessor<Integer> SHOT = SynchedEntityData.m_135353_(VehicleEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DOCK = SynchedEntityData.m_135353_(VehicleEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> ENGINE_RUNNING =
            SynchedEntityData.m_135353_(VehicleEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.m_135353_(VehicleEntity.class, EntityDataSerializers.f_135041_);

    /**
     * Starts with 27 slots, but configure and the data-changed hook resize it to kind().slots.
     */
    public final ItemStackHandler cargo = new ItemStackHandler(27);
    /**
     * Loading caps the stored amount at this same 48000.
     */
    public final FluidTank liquidTank = new FluidTank(48_000);
    /**
     * Every mutating call is gated by automationAllowed: when it fails, insert hands the whole
     * stack back, extract yields ItemStack.f_41583_ and isItemValid is false. Slot count and
     * limits always pass through.
     */
    private final LazyOptional<IItemHandler> cargoCapability = LazyOptional.of(() -> new IItemHandler() {
        @Override
        public int getSlots() {
            return cargo.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return cargo.getStackInSlot(slot).m_41777_();
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return automationAllowed() ? cargo.insertItem(slot, stack, simulate) : stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return automationAllowed() ? cargo.extractItem(slot, amount, simulate) : ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return cargo.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return automationAllowed() && cargo.isItemValid(slot, stack);
        }
    });
    /**
     * Exposes the tank as a single tank that accepts any fluid, with fill returning 0 and both
     * drains returning FluidStack.EMPTY unless automationAllowed holds. getCapability hands it out
     * only for TANKER_TRUCK.
     */
    private final LazyOptional<IFluidHandler> liquidCapability = LazyOptional.of(() -> new IFluidHandler() {
        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return liquidTank.getFluid().copy();
        }

        @Override
        public int getTankCapacity(int tank) {
            return liquidTank.getCapacity();
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return true;
        }

        @Override
        public int fill(FluidStack stack, FluidAction action) {
            return automationAllowed() ? liquidTank.fill(stack, action) : 0;
        }

        @Override
        public FluidStack drain(FluidStack stack, FluidAction action) {
            return automationAllowed() ? liquidTank.drain(stack, action) : FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int amount, FluidAction action) {
            return automationAllowed() ? liquidTank.drain(amount, action) : FluidStack.EMPTY;
        }
    });

    /**
     * forward, turn and vertical are each clamped to -1, 0 or 1 by acceptInput and reset to 0 once
     * input goes stale.
     */
    private int forward;
    private int turn;
    private int vertical;
    /**
     * Starting at -100 makes the expiry test f_19797_ - inputTick > 10 true from the first update,
     * so no input counts before a pilot sends some; loading resets it the same way.
     */
    private int inputTick = -100;
    /**
     * Counts ticks with the engine running; fuel drops by one each time it reaches 2 for aircraft,
     * 4 for boats or 5 otherwise.
     */
    private int fuelClock;
    /**
     * Set to 24 for tracked kinds and 10 for others after a shot, lowered by one per server tick;
     * fire refuses while it is positive.
     */
    private int weaponCooldown;
    private boolean brake;
    private boolean destroyed;
    /**
     * Server-side speed along the heading, negative when reversing; drive copies it into SPEED
     * every tick.
     */
    private float signedSpeed;
    /**
     * The lerp fields hold the target that m_6453_ sets; each client update moves 1/lerpSteps of
     * the remaining gap and lowers lerpSteps.
     */
    private int lerpSteps;
    private double lerpX;
    private double lerpY;
    private double lerpZ;
    private float lerpYaw;
    private float lerpPitch;

    public final VehicleWheelMotion wheelMotion = new VehicleWheelMotion();
    private final VehicleImpact impact = new VehicleImpact();
    private int shotAnimationTicks;
    private double enginePhase;
    private double previousEnginePhase;
    private Vec3 lastShotOrigin = Vec3.f_82478_;
    private Vec3 lastShotEnd = Vec3.f_82478_;
    /**
     * Index i of this array is matched with index i of VehicleGeometry.bodyHitBoxes, so that list
     * must have at least 12 boxes.
     */
    private final VehicleBodyPart[] bodyParts = new VehicleBodyPart[12];
    /**
     * Together with lastExplosionTick this lets one explosion source deal damage only once per
     * game tick.
     */
    private DamageSource lastExplosionSource;
    private long lastExplosionTick = Long.MIN_VALUE;

    public VehicleEntity(EntityType<? extends VehicleEntity> type, Level level) {
        super(type, level);
        // Sets the value that the move override later reads through m_274421_ as its step-up
        // height.
        this.m_274367_(1.0F);

        // The parts have to exist before the id is set, because the id override numbers them from
        // the vehicle's id.
        for (int i = 0; i < this.bodyParts.length; ++i) {
            this.bodyParts[i] = new VehicleBodyPart(this);
        }
        // Reserve consecutive ids for the body parts right after this entity's own id.
        this.m_20234_(f_19843_.getAndAdd(this.bodyParts.length + 1) + 1);

        // Places the parts once, since the geometry calls before this point returned early with no
        // parts.
        this.updateBodyParts();
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public VehicleBodyPart[] getParts() {
        return this.bodyParts;
    }

    /**
     * Each part i gets id + i + 1, which fills the block reserved in the constructor. The null
     * checks cover calls made before the array is assigned or filled, such as any from the
     * superclass constructor.
     */
    @Override
    public void m_20234_(int id) {
        super.m_20234_(id);

        if (this.bodyParts != null) {
            for (int i = 0; i < this.bodyParts.length; ++i) {
                if (this.bodyParts[i] != null) {
                    this.bodyParts[i].m_20234_(id + i + 1);
                }
            }
        }
    }

    /**
     * Moving the vehicle through this override also moves every body part, so parts never lag
     * behind a teleport or placement.
     */
    @Override
    public void m_6034_(double x, double y, double z) {
        super.m_6034_(x, y, z);
        this.updateBodyParts();
    }

    /**
     * Each yaw change re-lays the parts, which turnWithClearance relies on when it tests trial
     * yaws.
     */
    @Override
    public void m_146922_(float yRot) {
        super.m_146922_(yRot);
        this.updateBodyParts();
    }

    /**
     * Returns early while parts are not yet built. For each part it stores its current coordinates
     * in f_19854_ to f_19856_ before moving it, then puts it at its box's horizontal centre and
     * bottom edge and gives it exactly that box.
     */
    private void updateBodyParts() {
        if (this.bodyParts == null || this.bodyParts[0] == null) {
            return;
        }

        List<AABB> boxes = VehicleGeometry.bodyHitBoxes(this);
        for (int i = 0; i < this.bodyParts.length; ++i) {
            VehicleBodyPart part = this.bodyParts[i];
            if (part != null) {
                AABB box = boxes.get(i);
                part.f_19854_ = part.m_20185_();
                part.f_19855_ = part.m_20186_();
                part.f_19856_ = part.m_20189_();
                part.m_6034_(box.m_82399_().f_82479_, box.f_82289_, box.m_82399_().f_82481_);
                part.m_20011_(box);
            }
        }
    }

    /**
     * Health starts at 140 here; configure overwrites it with the kind's own maximum.
     */
    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(KIND, 0);
        f_19804_.m_135372_(FUEL, 0);
        f_19804_.m_135372_(AMMO, 0);
        f_19804_.m_135372_(LIQUID, 0);
        f_19804_.m_135372_(HEALTH, 140.0F);
        f_19804_.m_135372_(SPEED, 0.0F);
        f_19804_.m_135372_(BANK, 0.0F);
        f_19804_.m_135372_(STEERING, 0.0F);
        f_19804_.m_135372_(AIM_YAW, 0.0F);
        f_19804_.m_135372_(AIM_PITCH, 0.0F);
        f_19804_.m_135372_(SHOT, 0);
        f_19804_.m_135372_(DOCK, false);
        f_19804_.m_135372_(ENGINE_RUNNING, false);
        f_19804_.m_135372_(OWNER, Optional.empty());
    }

    /**
     * Sets kind, full health and owner, then resizes cargo. Forge's ItemStackHandler.setSize
     * replaces the slot list, so anything in the cargo is dropped; loading therefore calls this
     * before reading the cargo back.
     */
    public void configure(VehicleKind kind, UUID owner) {
        f_19804_.m_135381_(KIND, kind.ordinal());
        f_19804_.m_135381_(HEALTH, kind.health);
        f_19804_.m_135381_(OWNER, Optional.ofNullable(owner));
        cargo.setSize(kind.slots);
        m_6210_();
        this.updateBodyParts();
    }

    public VehicleKind kind() {
        return VehicleKind.at(f_19804_.m_135370_(KIND));
    }

    public int fuel() {
        return f_19804_.m_135370_(FUEL);
    }

    public int ammunition() {
        return f_19804_.m_135370_(AMMO);
    }

    /**
     * When f_46443_ is set it returns the synced LIQUID copy, which may trail by up to 20 ticks;
     * otherwise it reads the tank directly.
     */
    public int liquidAmount() {
        if (m_9236_().f_46443_) {
            return f_19804_.m_135370_(LIQUID);
        }
        return this.liquidTank.getFluidAmount();
    }

    public float health() {
        return f_19804_.m_135370_(HEALTH);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Width comes from the kind's footprint and height from the kind, so dimensions follow
        // KIND.
        return EntityDimensions.m_20395_((float) VehicleGeometry.footprint(kind()).width(), kind().height);
    }

    @Override
    protected AABB m_142242_() {
        // The synced data is still null while the superclass is being constructed, so the parent
        // box is used until bounds can be computed from the kind.
        return f_19804_ == null ? super.m_142242_() : VehicleGeometry.bodyBounds(this);
    }

    @Override
    public AABB m_6921_() {
        return VehicleGeometry.renderBounds(this);
    }

    @Override
    public void m_6478_(MoverType type, Vec3 movement) {
        // With f_19794_ set the hull clipping is skipped, but the box and parts are still rebuilt
        // after the plain move.
        if (this.f_19794_) {
            super.m_6478_(type, movement);
            this.m_20011_(this.m_142242_());
            this.updateBodyParts();
            return;
        }

        // Clips the requested movement against the vehicle's own collision prisms; this result is
        // what vanilla movement is later told to perform.
        List<VehicleCollisionGeometry.Prism> prisms = VehicleCollisionGeometry.parts(this);
        Vec3 stepTravel = VehicleCollisionGeometry.clip(this, prisms, movement);

        // A grounded land vehicle blocked sideways tries to step up:
        // lift the whole hull, advance across, then settle back down.
        if (!this.kind().aircraft()
                && !this.kind().boat()
                && this.m_20096_()
                && stepTravel.m_165925_() + 1.0E-8 < movement.m_165925_()) {
            // First probes how far the hull can rise, up to the step-up height.
            Vec3 stepUp = VehicleCollisionGeometry.clip(
                    this,
                    prisms,
                    new Vec3(0.0, this.m_274421_(), 0.0)
            );
            // For example, a horizontal move of 0.3 clipped to 0 by a one-block ledge, with 1.0 of
            // headroom, advances 0.3 on the raised hull, then asks to drop movement.y - 1.0 (for a
            // y of -0.06 that is -1.06), which lands on top of the ledge.
            if (stepUp.f_82480_ > 0.0) {
                List<VehicleCollisionGeometry.Prism> raised = VehicleCollisionGeometry.shifted(
                        prisms,
                        stepUp
                );
                Vec3 advance = VehicleCollisionGeometry.clip(
                        this,
                        raised,
                        new Vec3(movement.f_82479_, 0.0, movement.f_82481_)
                );
                List<VehicleCollisionGeometry.Prism> advanced = VehicleCollisionGeometry.shifted(
                        raised,
                        advance
                );
                Vec3 drop = VehicleCollisionGeometry.clip(
                        this,
                        advanced,
                        new Vec3(0.0, movement.f_82480_ - stepUp.f_82480_, 0.0)
                );
                // The stepped path is used only if it gets further horizontally than the plain
                // clip did; otherwise the plain result stands.
                if (advance.m_165925_() > stepTravel.m_165925_()) {
                    stepTravel = stepUp.m_82549_(advance).m_82549_(drop);
                }
            }
        }
        // Any axis that lost more than 1e-7 of its requested travel counts as clipped.
        boolean clippedY = Math.abs(stepTravel.f_82480_ - movement.f_82480_) > 1.0E-7;
        boolean clippedXZ = Math.abs(stepTravel.f_82479_ - movement.f_82479_) > 1.0E-7
                || Math.abs(stepTravel.f_82481_ - movement.f_82481_) > 1.0E-7;

        // Vanilla movement runs against a small proxy box; the hulls were already clipped above.
        AABB collisionProxy = new AABB(
                this.m_20185_() - 0.1,
                this.m_20186_(),
                this.m_20189_() - 0.1,
                this.m_20185_() + 0.1,
                this.m_20186_() + 0.2,
                this.m_20189_() + 0.1
        );
        this.m_20011_(collisionProxy);
        float savedStep = this.m_274421_();
        // Step height is set to 0 so the superclass does not try its own step on the proxy; the
        // finally block restores it and rebuilds the real box and parts even if the move throws.
        this.m_274367_(0.0F);
        try {
            super.m_6478_(type, stepTravel);
        } finally {
            this.m_274367_(savedStep);
            this.m_20011_(this.m_142242_());
            this.updateBodyParts();
        }

        // Ors the clip results into f_19862_ and f_19863_, which drive reads after moving to cut
        // speed and cancel vertical motion.
        this.f_19862_ |= clippedXZ;
        this.f_19863_ |= clippedY;
        // A downward move that was cut short calls m_6853_(true), so falling onto the ground
        // registers as a landing.
        if (clippedY && movement.f_82480_ < 0.0) {
            this.m_6853_(true);
        }
    }

    /**
     * Rotates toward desiredYaw only as far as the hull stays clear. Samples are spaced so a point
     * at rotationRadius moves at most about 0.06 per sample; for example 3.4 degrees at radius 3
     * gives 0.0593 rad × 3 / 0.06 = 2.97, so 3 samples. The starting yaw is taken as clear without
     * a check.
     */
    private void turnWithClearance(float desiredYaw) {
        float start = this.m_146908_();
        float delta = Mth.m_14177_(desiredYaw - start);
        if (Math.abs(delta) < 1.0E-5) {
            return;
        }

        double radius = VehicleCollisionGeometry.rotationRadius(this);
        int samples = Math.max(1, (int) Math.ceil(Math.toRadians(Math.abs(delta)) * radius / 0.06));
        float safeYaw = start;
        for (int sample = 1; sample <= samples; ++sample) {
            float candidate = start + delta * sample / samples;
            this.m_146922_(candidate);
            if (VehicleGeometry.clearForPlacement(this)) {
                safeYaw = candidate;
                continue;
            }

            // Bisect between the last clear yaw and the blocked one.
            float blocked = candidate;
            for (int i = 0; i < 5; ++i) {
                float trial = (safeYaw + blocked) / 2.0F;
                this.m_146922_(trial);
                if (VehicleGeometry.clearForPlacement(this)) {
                    safeYaw = trial;
                } else {
                    blocked = trial;
                }
            }
            break;
        }

        // Every trial moved the parts, so the final yaw must be set again to leave the parts and
        // box at the chosen angle.
        this.m_146922_(safeYaw);
        this.m_20011_(this.m_142242_());
    }

    /**
     * On any side, a KIND change resizes the cargo to the new slot count and refreshes dimensions.
     * A SHOT change starts the 8-tick animation only when the count is positive, so the initial 0
     * does not.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (KIND.equals(key)) {
            m_6210_();
            if (cargo != null && cargo.getSlots() != kind().slots) {
                cargo.setSize(kind().slots);
            }
        }
        if (SHOT.equals(key) && shotSequence() > 0) {
            shotAnimationTicks = 8;
        }
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public Component m_7755_() {
        // Uses the custom name when present, otherwise the translation key "item.axiom." followed
        // by the kind's item id.
        return m_8077_() ? m_7770_() : Component.m_237115_("item.axiom." + kind().item);
    }

    @Override
    public Component m_5446_() {
        return m_7755_();
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    @Override
    public boolean m_5829_() {
        return !m_213877_();
    }

    @Override
    public boolean m_7337_(Entity entity) {
        // A body part is replaced by its parent, so the vehicle never collides with its own parts
        // and treats another vehicle's part as that vehicle.
        if (entity instanceof PartEntity<?> part) {
            entity = part.getParent();
        }
        return entity != this && !m_20365_(entity) && entity.m_5829_();
    }
    @Override
    public boolean m_6094_() {
        return true;
    }
    @Override
    public boolean m_6063_() {
        return false;
    }
    @Override
    public boolean m_275843_() {
        return false;
    }

    @Override
    protected boolean m_7310_(Entity entity) {
        // Only one passenger fits, and only a player who passes ownedBy may board.
        return m_20197_().isEmpty()
                && entity instanceof Player player
                && this.ownedBy(player);
    }

    public LivingEntity pilot() {
        // The pilot is whoever m_146895_ returns, provided it is a living entity; the menu, input
        // and fire checks all compare against it.
        return m_146895_() instanceof LivingEntity living ? living : null;
    }

    @Override
    public LivingEntity m_6688_() {
        // Returns null even when pilot() has a rider; control reaches the vehicle only through
        // acceptInput.
        return null;
    }

    @Override
    public boolean m_6109_() {
        return false;
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        if (!this.m_20363_(passenger)) {
            return;
        }
        // Seat offsets are measured from the model bottom, so the seat height is shifted by
        // modelBottom before being applied relative to the entity's position.
        VehicleKind.Seat seat = this.kind().seat();
        double yaw = Math.toRadians(this.m_146908_());
        double lateral = seat.lateral();
        double height = seat.height() - VehicleGeometry.modelBottom(this.kind());
        double forward = seat.forward();

        // For aircraft the offset is first rolled by bank in the lateral/height plane, then
        // pitched in the height/forward plane, so the rider tilts with the airframe.
        if (this.kind().aircraft()) {
            double roll = Math.toRadians(this.bank());
            double pitch = Math.toRadians(this.m_146909_());
            double rolledLateral = lateral * Math.cos(roll) - height * Math.sin(roll);
            double rolledHeight = lateral * Math.sin(roll) + height * Math.cos(roll);
            lateral = rolledLateral;
            height = rolledHeight * Math.cos(pitch) - forward * Math.sin(pitch);
            forward = rolledHeight * Math.sin(pitch) + forward * Math.cos(pitch);
        }

        // The yaw rotation maps lateral to x and forward to z: at yaw 0 the seat sits at x +
        // lateral, z + forward; at yaw 90 it sits at x - forward, z + lateral.
        move.m_20372_(passenger,
                this.m_20185_() + lateral * Math.cos(yaw) - forward * Math.sin(yaw),
                this.m_20186_() + height + passenger.m_6049_(),
                this.m_20189_() + lateral * Math.sin(yaw) + forward * Math.cos(yaw));
        TransportRiderRules.constrain(passenger, this.m_146908_(), this.f_19859_);
    }

    @Override
    public void m_7340_(Entity passenger) {
        TransportRiderRules.constrain(passenger, this.m_146908_(), this.f_19859_);
    }

    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        // Tries eight exits at 45-degree steps starting 90 degrees off the heading, at a radius of
        // width × 0.65 + 1; width 2 gives 2.3 blocks. The first spot where the standing box fits
        // wins, otherwise the rider goes on top at height + 0.3.
        for (int i = 0; i < 8; ++i) {
            double angle = Math.toRadians(this.m_146908_() + 90.0F + i * 45);
            Vec3 candidate = this.m_20182_().m_82520_(-Math.sin(angle) * (kind().width * 0.65 + 1.0), 0.15, Math.cos(angle) * (kind().width * 0.65 + 1.0));
            if (m_9236_().m_45756_(passenger, passenger.m_6972_(Pose.STANDING).m_20384_(candidate.f_82479_, candidate.f_82480_, candidate.f_82481_))) {
                return candidate;
            }
        }
        return this.m_20182_().m_82520_(0.0, kind().height + 0.3, 0.0);
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Non-owners get the owner message, sent only on the server side, and nothing else
        // happens.
        if (!ownedBy(player)) {
            if (!m_9236_().f_46443_) {
                player.m_5661_(Component.m_237115_("message.axiom.vehicle.owner"), true);
            }
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        if (m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }

        // The held item is checked before sneaking, so sneaking with a canister, ammunition or kit
        // still uses the item rather than opening the cargo.
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_150930_(MachineEntity.stack("fuel_canister", 1).m_41720_())) {
            // A canister adds exactly 2000 and is refused unless all of it fits: capacity 5000
            // with 4000 stored is refused.
            if (fuel() + 2000 <= kind().fuelCapacity) {
                f_19804_.m_135381_(FUEL, fuel() + 2000);
                if (!player.m_150110_().f_35937_) {
                    stack.m_41774_(1);
                }
                status(player, "message.axiom.vehicle.refueled");
            } else {
                status(player, "message.axiom.vehicle.fuel_space");
            }
        } else if (stack.m_150930_(MachineEntity.stack("vehicle_ammunition", 1).m_41720_())) {
            // Ammunition tops up to 512 from the whole stack: 480 loaded plus a stack of 64 adds
            // 32 and takes 32 items.
            if (kind().armed && ammunition() < 512) {
                int added = Math.min(stack.m_41613_(), 512 - ammunition());
                f_19804_.m_135381_(AMMO, ammunition() + added);
                if (!player.m_150110_().f_35937_) {
                    stack.m_41774_(added);
                }
                status(player, "message.axiom.vehicle.ammo_loaded", added);
            } else {
                status(player, "message.axiom.vehicle.ammo_full");
            }
        } else if (stack.m_150930_(MachineEntity.stack("vehicle_repair_kit", 1).m_41720_())) {
            // A kit restores 40 health capped at the kind's maximum, and does nothing, with no
            // message, at full health.
            if (health() < kind().health) {
                f_19804_.m_135381_(HEALTH, Math.min(kind().health, health() + 40.0F));
                if (!player.m_150110_().f_35937_) {
                    stack.m_41774_(1);
                }
                status(player, "message.axiom.vehicle.repaired");
            }
        } else if (kind() == VehicleKind.TANKER_TRUCK && FluidUtil.interactWithFluidHandler(player, hand, this.liquidTank)) {
            f_19804_.m_135381_(LIQUID, this.liquidTank.getFluidAmount());
        } else if (player.m_6144_()) {
            openCargo(player);
        } else if (m_20197_().isEmpty()) {
            player.m_20329_(this);
            status(player, kind().aircraft()
                            ? "message.axiom.vehicle.boarded_air" : "message.axiom.vehicle.boarded_land",
                    kind().armed ? Component.m_237115_("message.axiom.vehicle.boarded_armed")
                            : Component.m_237119_());
        }
        return InteractionResult.CONSUME;
    }

    private void status(Player player, String key, Object... arguments) {
        player.m_5661_(Component.m_237110_(key, arguments), true);
    }

    public boolean openCargo(Player player) {
        // Rejects non-owners, removed vehicles and players whose m_20280_ value exceeds 64.
        if (!ownedBy(player) || player.m_20280_(this) > 64.0 || m_213877_()) {
            return false;
        }
        if (player instanceof ServerPlayer server) {
            // Writes m_19879_ into the opening buffer so the receiving side can find this vehicle
            // for the menu.
            NetworkHooks.openScreen(server, this, (Consumer<FriendlyByteBuf>) buffer -> buffer.m_130130_(this.m_19879_()));
        }
        return true;
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        // The owner check is repeated here, so a menu is built only for an owner and null is
        // returned otherwise.
        return ownedBy(player) ? new VehicleMenu(id, inventory, this) : null;
    }

    public boolean ownedBy(Player player) {
        // Passes when the player's UUID equals the owner or the player's f_35937_ ability flag is
        // set; with no owner only flagged players pass.
        return player != null && (player.m_20148_().equals(owner()) || player.m_150110_().f_35937_);
    }

    public UUID owner() {
        return f_19804_.m_135370_(OWNER).orElse(null);
    }

    public boolean dockEnabled() {
        return f_19804_.m_135370_(DOCK);
    }

    public void setDockEnabled(boolean enabled) {
        // Only the server writes the flag; a call on the other side is ignored.
        if (!m_9236_().f_46443_) {
            f_19804_.m_135381_(DOCK, enabled);
        }
    }

    private boolean automationAllowed() {
        // Uses the synced speed, so automation works only below 0.035 blocks per tick, roughly
        // standing still.
        return !m_213877_() && dockEnabled() && Math.abs(speed()) < 0.035F;
    }

    /**
     * Accepted only on the server from the owner who is both the pilot and riding this vehicle.
     * The stored inputs last 10 ticks from the recorded tick unless renewed.
     */
    public boolean acceptInput(Player player, int forward, int turn, int vertical, boolean brake) {
        if (m_9236_().f_46443_ || !ownedBy(player) || pilot() != player || player.m_20202_() != this) {
            return false;
        }
        this.forward = Mth.m_14045_(forward, -1, 1);
        this.turn = Mth.m_14045_(turn, -1, 1);
        this.vertical = Mth.m_14045_(vertical, -1, 1);
        this.brake = brake;
        this.inputTick = f_19797_;
        return true;
    }

    @Override
    public void m_8119_() {
        Vec3 previousPosition = this.m_20182_();
        float previousYaw = this.m_146908_();
        super.m_8119_();
        // Engine phase advances 0.17 per tick on both sides while engineRunning holds;
        // enginePhase(partialTick) interpolates it for rendering.
        this.previousEnginePhase = this.enginePhase;
        if (this.engineRunning()) {
            this.enginePhase += 0.17;
        }
        if (this.shotAnimationTicks > 0) {
            this.shotAnimationTicks--;
        }
        // The f_46443_ side only eases toward the received position and yaw, animates wheels from
        // the change and returns before any simulation.
        if (m_9236_().f_46443_) {
            if (this.lerpSteps > 0) {
                this.m_6034_(this.m_20185_() + (this.lerpX - this.m_20185_()) / this.lerpSteps,
                        this.m_20186_() + (this.lerpY - this.m_20186_()) / this.lerpSteps,
                        this.m_20189_() + (this.lerpZ - this.m_20189_()) / this.lerpSteps);
                this.m_146922_(this.m_146908_() + Mth.m_14177_(this.lerpYaw - this.m_146908_()) / this.lerpSteps);
                this.m_146926_(this.m_146909_() + (this.lerpPitch - this.m_146909_()) / this.lerpSteps);
                --this.lerpSteps;
            }
            this.wheelMotion.advance(kind(), previousPosition, this.m_20182_(), previousYaw,
                    this.m_146908_(), this.steeringInput(),
                    !kind().aircraft() || this.m_20096_());
            return;
        }

        if (weaponCooldown > 0) {
            weaponCooldown--;
        }

        // Input expires when the pilot stops sending it.
        if (f_19797_ - inputTick > 10 || pilot() == null) {
            forward = turn = vertical = 0;
            brake = false;
        }
        f_19804_.m_135381_(STEERING, (float) turn);
        // Aim is updated before drive, so AIM_YAW is relative to the yaw from before this tick's
        // turn.
        updateAim();
        drive();
        this.wheelMotion.advance(kind(), previousPosition, this.m_20182_(), previousYaw,
                this.m_146908_(), this.steeringInput(),
                !kind().aircraft() || this.m_20096_());

        // Once every 20 ticks the tank copy is resynced and, if automation is allowed, one dock
        // exchange happens.
        if (f_19797_ % 20 == 0) {
            f_19804_.m_135381_(LIQUID, this.liquidTank.getFluidAmount());
            if (automationAllowed()) {
                exchangeDock();
            }
        }
    }

    /**
     * Checks the block one above, at and one below the origin, in that order, and returns the
     * first matching fluid block's y plus the height m_76155_ gives. It returns NaN when none
     * matches, which drive tests with isFinite.
     */
    private double waterSurface() {
        BlockPos origin = BlockPos.m_274561_(m_20185_(), m_20186_(), m_20189_());
        for (int vertical = 1; vertical >= -1; --vertical) {
            BlockPos candidate = origin.m_7918_(0, vertical, 0);
            FluidState fluid = m_9236_().m_6425_(candidate);
            if (fluid.m_205070_(FluidTags.f_13131_)) {
                return candidate.m_123342_() + fluid.m_76155_(m_9236_(), candidate);
            }
        }
        return Double.NaN;
    }

    private void drive() {
        VehicleKind kind = kind();
        double waterY = waterSurface();
        boolean afloat = kind.boat() && Double.isFinite(waterY);
        boolean powered = fuel() > 0 && health() > 0.0F;
        // No fuel, no health or braking leaves throttle at 0, so drag alone acts.
        int throttle = powered && !brake ? forward : 0;
        float top = kind.speed;
        // A boat out of water is capped at 5% of top speed, and a non-boat kind with m_20069_ true
        // at 12%.
        if (kind.boat() && !afloat) {
            top *= 0.05F;
        }
        if (!kind.boat() && m_20069_()) {
            top *= 0.12F;
        }

        double thrust = kind.aircraft() ? 0.009 : kind.boat() ? 0.007 : 0.012;
        // Thrust adds 0.009, 0.007 or 0.012 per tick of throttle. Aircraft cannot reverse; other
        // kinds reverse up to 40% of top.
        signedSpeed = (float) (signedSpeed + throttle * thrust);
        if (kind.aircraft()) {
            signedSpeed = Mth.m_14036_(signedSpeed, 0.0F, top);
        } else {
            signedSpeed = Mth.m_14036_(signedSpeed, -top * 0.4F, top);
        }
        // Drag factors are 0.72 when braking, 0.995 for an airborne aircraft, 0.965 with no
        // forward input and 0.997 otherwise: a land vehicle at 0.1 with throttle goes to 0.112 ×
        // 0.997 ≈ 0.1117.
        signedSpeed *= brake ? 0.72F : kind.aircraft() && !m_20096_() ? 0.995F
                : forward == 0 ? 0.965F : 0.997F;
        if (Math.abs(signedSpeed) < 0.0008F) {
            signedSpeed = 0.0F;
        }

        float turnRate = kind.aircraft() ? 1.9F : kind.boat() ? 2.5F : 3.4F;
        // Turn rate scales with speed up to full at 0.12 and flips sign in reverse. A land vehicle
        // at 0.06 turning fully subtracts 3.4 × 0.5 = 1.7 degrees per tick.
        this.turnWithClearance(this.m_146908_()
                - turn * turnRate * Math.min(1.0F, Math.abs(signedSpeed) / 0.12F)
                * (signedSpeed < 0.0F ? -1 : 1));
        this.m_20011_(this.m_142242_());
        // Bank eases with factor 0.16 toward -22 degrees per unit of turn for an airborne
        // aircraft, and toward 0 otherwise.
        f_19804_.m_135381_(BANK, Mth.m_14179_(0.16F, bank(), kind.aircraft() && !m_20096_() ? -turn * 22.0F : 0.0F));

        double vertical = m_20184_().f_82480_;
        if (afloat) {
            // A floating boat is pulled so that its origin sits 0.42 below the water surface, at
            // 22% of the gap per tick, capped at ±0.16.
            vertical = Mth.m_14008_((waterY - (m_20186_() + 0.42)) * 0.22, -0.16, 0.16);
        } else if (kind.aircraft()) {
            // Lift goes from 0 at speed 0.18 to 0.035 at 0.36, where it cancels the fixed 0.035
            // sink. At 0.27 lift is 0.0175, so vertical becomes v × 0.88 - 0.0175.
            double lift = Mth.m_14008_((signedSpeed - 0.18) / 0.18, 0.0, 1.0) * 0.035;
            vertical = vertical * 0.88 - 0.035 + lift;
            // Climb and dive input act only above speed 0.25, while braking or reversing adds an
            // extra 0.012 sink.
            if (powered && signedSpeed > 0.25) {
                vertical += this.vertical * 0.035;
            }
            if (brake || forward < 0) {
                vertical -= 0.012;
            }
            vertical = Mth.m_14008_(vertical, -0.55, 0.32);
            // Pitch eases toward the flight path angle, with speed floored at 0.1 so a slow
            // aircraft does not snap to vertical.
            m_146926_(Mth.m_14179_(0.12F, m_146909_(), (float) -Math.toDegrees(Math.atan2(vertical, Math.max(0.1, signedSpeed)))));
        } else {
            // Land vehicles and stranded boats gain 0.06 downward per tick, up to 0.65.
            vertical = Math.max(-0.65, vertical - 0.06);
        }
        // Holding a grounded vehicle at -0.06 keeps it pressed down so it stays grounded on the
        // next move.
        if (m_20096_() && vertical < 0.0) {
            vertical = -0.06;
        }

        double heading = Math.toRadians(m_146908_());
        Vec3 motion = new Vec3(-Math.sin(heading) * signedSpeed, vertical, Math.cos(heading) * signedSpeed);
        // Stop horizontally before unloaded chunks and the world border.
        BlockPos next = BlockPos.m_274446_(m_20182_().m_82549_(motion));
        // On those blocks the forward speed is zeroed too, so the vehicle does not keep pushing at
        // the edge.
        if (!m_9236_().m_46805_(next) || !m_9236_().m_6857_().m_61937_(next)) {
            signedSpeed = 0.0F;
            motion = new Vec3(0.0, vertical, 0.0);
        }
        // Speeds are captured before the move because collision handling below reduces
        // signedSpeed.
        double landingSpeed = motion.f_82480_;
        float impactSpeed = Math.abs(signedSpeed);
        Vec3 beforeMove = m_20182_();
        this.m_20256_(motion);
        this.m_6478_(MoverType.SELF, motion);
        this.impact.afterMove(this, beforeMove);
        // A sideways clip cuts speed to 35%. Above 0.28 it deals impactSpeed × 28 damage on ticks
        // divisible by 10: speed 0.4 deals 11.2.
        if (this.f_19862_) {
            signedSpeed *= 0.35F;
            if (impactSpeed > 0.28F && f_19797_ % 10 == 0) {
                m_6469_(m_269291_().m_269515_(), impactSpeed * 28.0F);
            }
        }
        // A landing faster than 0.32 downward deals (-v - 0.25) × 65: a fall speed of 0.55 deals
        // 19.5.
        if (m_20096_() && landingSpeed < -0.32) {
            m_6469_(m_269291_().m_268989_(), (float) (-landingSpeed - 0.25) * 65.0F);
        }
        if (kind.aircraft() && m_20096_()) {
            m_146926_(0.0F);
        }
        // Any vertical clip removes vertical velocity, so the next tick's gravity starts from 0.
        if (this.f_19863_) {
            m_20256_(m_20184_().m_82542_(1.0, 0.0, 1.0));
        }

        f_19804_.m_135381_(SPEED, signedSpeed);
        // The engine counts as running with throttle, or for an airborne aircraft gliding above
        // 0.2, and only when powered.
        boolean engineRunning = powered && (Math.abs(throttle) > 0
                || kind.aircraft() && !m_20096_() && signedSpeed > 0.2);
        f_19804_.m_135381_(ENGINE_RUNNING, engineRunning);
        if (engineRunning && ++fuelClock >= (kind.aircraft() ? 2 : kind.boat() ? 4 : 5)) {
            fuelClock = 0;
            f_19804_.m_135381_(FUEL, fuel() - 1);
        }
        // While m_20077_ holds the vehicle takes 12 damage every 20 ticks.
        if (m_20077_() && f_19797_ % 20 == 0) {
            m_6469_(m_269291_().m_269233_(), 12.0F);
        }
    }

    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        this.lerpX = x;
        this.lerpY = y;
        this.lerpZ = z;
        this.lerpYaw = yaw;
        this.lerpPitch = pitch;
        // At least 2 steps, so even an instant update is spread over two client ticks.
        this.lerpSteps = Math.max(2, steps);
    }

    private void exchangeDock() {
        BlockPos origin = m_20183_();
        LogisticsEntity dock = null;
        // Only docks whose m_203193_ value is at most 25 qualify, and a closer one replaces the
        // current pick.
        double best = 25.0001;
        // Blocks within ±5, ±2, ±5 of the origin that are unloaded or outside the build height are
        // skipped. The nearest loading or unloading dock wins.
        for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-5, -2, -5), origin.m_7918_(5, 2, 5))) {
            if (!m_9236_().m_46805_(pos) || m_9236_().m_276867_(pos)) {
                continue;
            }
            if (!(m_9236_().m_7702_(pos) instanceof LogisticsEntity logistics)) {
                continue;
            }
            if (!logistics.id().equals("cargo_loading_dock") && !logistics.id().equals("cargo_unloading_dock")) {
                continue;
            }
            double distance = pos.m_203193_(m_20182_());
            if (distance < best) {
                best = distance;
                dock = logistics;
            }
        }
        if (dock == null) {
            return;
        }
        // Each call moves at most one item batch and one fluid batch; a loading dock fills the
        // vehicle and an unloading dock empties it.
        IItemHandler external = dock.getCapability(ForgeCapabilities.ITEM_HANDLER).resolve().orElse(null);
        if (external == null) {
            return;
        }
        if (dock.id().equals("cargo_loading_dock")) {
            transfer(external, cargo);
        } else {
            transfer(cargo, external);
        }
        if (kind() == VehicleKind.TANKER_TRUCK) {
            if (dock.id().equals("cargo_loading_dock")) {
                transferFluid(dock.fluidBuffer, this.liquidTank);
            } else {
                transferFluid(this.liquidTank, dock.fluidBuffer);
            }
            f_19804_.m_135381_(LIQUID, this.liquidTank.getFluidAmount());
        }
    }

    private static void transferFluid(FluidTank source, FluidTank destination) {
        // Simulates first so nothing leaves the source unless the destination takes some. If the
        // source has 5000 and the destination takes 600, exactly 600 is drained and filled.
        FluidStack sample = source.drain(1_000, IFluidHandler.FluidAction.SIMULATE);
        if (sample.isEmpty()) {
            return;
        }
        int accepted = destination.fill(sample, IFluidHandler.FluidAction.SIMULATE);
        if (accepted <= 0) {
            return;
        }
        sample.setAmount(Math.min(1_000, accepted));
        FluidStack drained = source.drain(sample, IFluidHandler.FluidAction.EXECUTE);
        int delivered = destination.fill(drained, IFluidHandler.FluidAction.EXECUTE);
        // Whatever the real fill refused is put back into the source.
        if (delivered < drained.getAmount()) {
            drained.shrink(delivered);
            source.fill(drained, IFluidHandler.FluidAction.EXECUTE);
        }
    }

    // Moves up to 8 items from the first slot that can give anything, then stops.
    private void transfer(IItemHandler from, IItemHandler to) {
        // Scans at most 128 slots and simulates both sides, so only the amount the target accepts
        // is really extracted.
        for (int slot = 0; slot < Math.min(128, from.getSlots()); ++slot) {
            ItemStack simulatedExtract = from.extractItem(slot, 8, true);
            if (simulatedExtract.m_41619_()) {
                continue;
            }
            ItemStack leftover = ItemHandlerHelper.insertItemStacked(to, simulatedExtract, true);
            int accepted = simulatedExtract.m_41613_() - leftover.m_41613_();
            if (accepted <= 0) {
                continue;
            }
            ItemStack extracted = from.extractItem(slot, accepted, false);
            leftover = ItemHandlerHelper.insertItemStacked(to, extracted, false);
            // Items the target refused on the real insert go back to the same slot, then to any
            // slot of the source, and are dropped at the vehicle as a last resort.
            if (!leftover.m_41619_()) {
                leftover = from.insertItem(slot, leftover, false);
                if (!leftover.m_41619_()) {
                    leftover = ItemHandlerHelper.insertItemStacked(from, leftover, false);
                }
                if (!leftover.m_41619_()) {
                    this.m_19983_(leftover);
                }
            }
            // Stops after the first slot that moved anything, so each call moves at most 8 items.
            break;
        }
    }

    private void updateAim() {
        if (!kind().armed) {
            return;
        }
        LivingEntity pilot = pilot();
        if (pilot == null) {
            return;
        }
        // Aircraft guns stay fixed forward. Ground guns take the pilot's yaw relative to the hull
        // and pitch clamped to -35 up to 20 for tracked kinds or 35 for others.
        float yaw = kind().aircraft() ? 0.0F
                : Mth.m_14177_(pilot.m_146908_() - this.m_146908_());
        float pitch = kind().aircraft() ? 0.0F
                : Mth.m_14036_(pilot.m_146909_(), -35.0F, kind().tracked() ? 20.0F : 35.0F);
        // Values are rounded to quarter degrees: 12.37 gives round(49.48) = 49, so 12.25.
        f_19804_.m_135381_(AIM_YAW, Math.round(yaw * 4.0F) / 4.0F);
        f_19804_.m_135381_(AIM_PITCH, Math.round(pitch * 4.0F) / 4.0F);
    }

    public boolean fire(Player player) {
        if (m_9236_().f_46443_ || !kind().armed || !ownedBy(player) || pilot() != player
                || m_213877_() || health() <= 0.0F || weaponCooldown > 0 || ammunition() <= 0) {
            return false;
        }
        updateAim();
        VehicleArmament.GunPose gun = VehicleArmament.pose(this);
        // Refuses to fire, without spending ammunition, when a block lies between breech and
        // muzzle.
        BlockHitResult block = m_9236_().m_45547_(new ClipContext(gun.breech(), gun.muzzle(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (block.m_6662_() != HitResult.Type.MISS) {
            player.m_5661_(Component.m_237115_("message.axiom.vehicle.muzzle_blocked"), true);
            return false;
        }

        // Ammo, cooldown and SHOT change before the trace, so a shot that hits nothing is still
        // spent.
        f_19804_.m_135381_(AMMO, ammunition() - 1);
        weaponCooldown = kind().tracked() ? 24 : 10;
        f_19804_.m_135381_(SHOT, shotSequence() + 1);
        shotAnimationTicks = 8;

        Vec3 start = gun.muzzle();
        Vec3 direction = gun.direction();
        double range = kind().aircraft() ? 96.0 : 64.0;
        Vec3 end = start.m_82549_(direction.m_82490_(range));
        // The range is 96 for aircraft and 64 otherwise, cut short at the first block hit.
        block = m_9236_().m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (block.m_6662_() != HitResult.Type.MISS) {
            end = block.m_82450_();
        }
        // Candidates are living entities, vehicles and other vehicles' parts, excluding the firing
        // player and anything for which m_20365_ holds.
        EntityHitResult entityHit = ProjectileUtil.m_37304_(m_9236_(), this, start, end,
                new AABB(start, end).m_82400_(1.0), entity -> entity.m_6084_()
                        && !entity.m_5833_()
                        && entity != player
                        && !entity.m_20365_(this)
                        && (entity instanceof LivingEntity
                        || entity instanceof VehicleEntity
                        || (entity instanceof VehicleBodyPart part && part.getParent() != this)));
        if (entityHit != null) {
            end = entityHit.m_82450_();
            Entity target = entityHit.m_82443_();
            if (target instanceof PartEntity<?> part) {
                target = part.getParent();
            }
            // Non-player targets are always allowed; a player is hit only when m_7099_ holds for
            // the shooter and the server reports m_129799_ true.
            boolean allowed = !(target instanceof Player struck)
                    || player.m_7099_(struck) && m_9236_().m_7654_() != null
                    && m_9236_().m_7654_().m_129799_();
            // Vehicles with an equal owner are spared, which includes two vehicles that both lack
            // an owner.
            if (target instanceof VehicleEntity vehicle
                    && Objects.equals(vehicle.owner(), owner())) {
                allowed = false;
            }
            if (allowed) {
                // Damage is 16 from tracked kinds and 9 otherwise, credited to the firing player,
                // and a part hit goes to its parent.
                target.m_6469_(m_269291_().m_269075_(player),
                        kind().tracked() ? 16.0F : 9.0F);
            }
        }

        this.lastShotOrigin = start;
        this.lastShotEnd = end;
        if (m_9236_() instanceof ServerLevel level) {
            Vec3 path = end.m_82546_(start);
            // One tracer particle per block of path plus one, capped at 32: a 20.4-block shot
            // gives 21.
            int particles = Math.min(32, (int) path.m_82553_() + 1);
            for (int particle = 0; particle < particles; ++particle) {
                Vec3 point = start.m_82549_(path.m_82490_((double) particle / particles));
                level.m_8767_(ParticleTypes.f_123797_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
            }
            level.m_8767_(ParticleTypes.f_123762_, start.f_82479_, start.f_82480_, start.f_82481_, 6, 0.06, 0.06, 0.06, 0.025);
            level.m_8767_(ParticleTypes.f_123744_, start.f_82479_, start.f_82480_, start.f_82481_, 3, 0.03, 0.03, 0.03, 0.008);
        }
        m_9236_().m_6263_(null, start.f_82479_, start.f_82480_, start.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.65F, 1.7F);
        return true;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Ignored on the f_46443_ side, once removed or destroyed, when m_6673_ holds for the
        // source, and for non-finite or non-positive amounts.
        if (m_9236_().f_46443_ || m_213877_() || destroyed
                || m_6673_(source) || !Float.isFinite(amount) || amount <= 0.0F) {
            return false;
        }
        // Count the same explosion only once per tick.
        if (source.m_269533_(DamageTypeTags.f_268415_)) {
            // The check is on object identity of the source plus game time, so a different source
            // from the same blast still counts.
            if (lastExplosionSource == source && lastExplosionTick == m_9236_().m_46467_()) {
                return false;
            }
            lastExplosionSource = source;
            lastExplosionTick = m_9236_().m_46467_();
        }
        // Tracked kinds take 60%: 20 damage removes 12 health. Health never goes below 0.
        float scale = kind().tracked() ? 0.6F : 1.0F;
        f_19804_.m_135381_(HEALTH, Math.max(0.0F, health() - amount * scale));
        m_5834_();
        if (health() <= 0.0F) {
            // The destroyed flag makes later hits in the same tick return early before removal
            // completes.
            destroyed = true;
            m_20153_();
            if (m_9236_().m_46469_().m_46207_(GameRules.f_46137_)) {
                // Drops happen only when the game rule is on: all cargo, ammunition in stacks of
                // up to 64 (150 rounds give 64, 64 and 22), and 4 of Items.f_42416_.
                for (int slot = 0; slot < cargo.getSlots(); ++slot) {
                    ItemStack stack = cargo.extractItem(slot, Integer.MAX_VALUE, false);
                    if (!stack.m_41619_()) {
                        m_19983_(stack);
                    }
                }
                for (int rounds = ammunition(); rounds > 0; rounds -= 64) {
                    m_19983_(MachineEntity.stack("vehicle_ammunition", Math.min(64, rounds)));
                }
                m_19983_(new ItemStack(Items.f_42416_, 4));
            }
            m_146870_();
        }
        return true;
    }

    public boolean pack(Player player) {
        // Packing needs the owner, the server side, no riders, a speed of at most 0.035, an empty
        // tank and empty cargo, so only fuel, health and ammunition are carried on the item.
        if (!ownedBy(player) || m_9236_().f_46443_ || m_213877_() || !m_20197_().isEmpty()
                || Math.abs(speed()) > 0.035 || !this.liquidTank.isEmpty()) {
            return false;
        }
        for (int slot = 0; slot < cargo.getSlots(); ++slot) {
            if (!cargo.getStackInSlot(slot).m_41619_()) {
                return false;
            }
        }
        ItemStack result = MachineEntity.stack(kind().item, 1);
        CompoundTag data = new CompoundTag();
        data.m_128405_("Fuel", fuel());
        data.m_128350_("Health", health());
        data.m_128405_("Ammo", ammunition());
        // Stored under "PackedVehicle" in the item's tag, with the same keys that restorePacked
        // reads.
        result.m_41784_().m_128365_("PackedVehicle", data);
        m_146870_();
        ItemHandlerHelper.giveItemToPlayer(player, result);
        return true;
    }

    public void restorePacked(CompoundTag data) {
        // Fuel is clamped to the kind's capacity and ammunition to 0..512, so configure must set
        // the kind first.
        f_19804_.m_135381_(FUEL, Mth.m_14045_(data.m_128451_("Fuel"), 0, kind().fuelCapacity));
        f_19804_.m_135381_(AMMO, Mth.m_14045_(data.m_128451_("Ammo"), 0, 512));
        float storedHealth = data.m_128457_("Health");
        // Health is clamped to at least 1, so a restored vehicle always comes back alive; a
        // non-finite value gives full health.
        f_19804_.m_135381_(HEALTH, Float.isFinite(storedHealth)
                ? Mth.m_14036_(storedHealth, 1.0F, kind().health) : kind().health);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Kind", kind().ordinal());
        if (owner() != null) {
            tag.m_128362_("Owner", owner());
        }
        tag.m_128405_("Fuel", fuel());
        tag.m_128350_("Health", health());
        tag.m_128405_("Ammo", ammunition());
        tag.m_128379_("Dock", dockEnabled());
        tag.m_128405_("FuelClock", fuelClock);
        tag.m_128405_("WeaponCooldown", weaponCooldown);
        tag.m_128365_("Cargo", cargo.serializeNBT());
        tag.m_128365_("Liquid", this.liquidTank.writeToNBT(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // configure clears the cargo when it resizes, so it has to run before the cargo is read
        // back.
        configure(VehicleKind.at(tag.m_128451_("Kind")), tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null);
        restorePacked(tag);
        f_19804_.m_135381_(DOCK, tag.m_128471_("Dock"));
        fuelClock = Mth.m_14045_(tag.m_128451_("FuelClock"), 0, 5);
        weaponCooldown = Mth.m_14045_(tag.m_128451_("WeaponCooldown"), 0, 24);
        CompoundTag cargoTag = tag.m_128469_("Cargo").m_6426_();
        // The stored size is overridden with the kind's slot count, so a saved list of another
        // size cannot change the handler.
        cargoTag.m_128405_("Size", kind().slots);
        cargo.deserializeNBT(cargoTag);
        // Any stack above its own maximum size is cut down to that maximum.
        for (int slot = 0; slot < cargo.getSlots(); ++slot) {
            if (cargo.getStackInSlot(slot).m_41613_() > cargo.getStackInSlot(slot).m_41741_()) {
                cargo.getStackInSlot(slot).m_41764_(cargo.getStackInSlot(slot).m_41741_());
            }
        }
        this.liquidTank.readFromNBT(tag.m_128469_("Liquid"));
        // Only tankers keep fluid, and the amount is capped at 48000.
        if (kind() != VehicleKind.TANKER_TRUCK) {
            this.liquidTank.setFluid(FluidStack.EMPTY);
        }
        if (this.liquidTank.getFluidAmount() > 48_000) {
            this.liquidTank.getFluid().setAmount(48_000);
        }
        f_19804_.m_135381_(LIQUID, this.liquidTank.getFluidAmount());
        // Motion and input start fresh after loading; only position, yaw and stored items carry
        // over.
        forward = turn = vertical = 0;
        signedSpeed = 0.0F;
        inputTick = -100;
        f_19804_.m_135381_(SPEED, 0.0F);
        f_19804_.m_135381_(BANK, 0.0F);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction facing) {
        // The item handler is offered for every kind and the fluid handler only for tankers, and
        // neither once removed.
        if (!m_213877_() && capability == ForgeCapabilities.ITEM_HANDLER) {
            return cargoCapability.cast();
        }
        if (!m_213877_() && kind() == VehicleKind.TANKER_TRUCK && capability == ForgeCapabilities.FLUID_HANDLER) {
            return liquidCapability.cast();
        }
        return super.getCapability(capability, facing);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Both lazies are invalidated, so holders of either handler see them as no longer valid.
        cargoCapability.invalidate();
        liquidCapability.invalidate();
    }

    @Override
    public ItemStack m_142340_() {
        return MachineEntity.stack(kind().item, 1);
    }

    public float steeringInput() {
        return f_19804_.m_135370_(STEERING);
    }

    public float speed() {
        return f_19804_.m_135370_(SPEED);
    }

    public float bank() {
        return f_19804_.m_135370_(BANK);
    }

    public float aimYaw() {
        return f_19804_.m_135370_(AIM_YAW);
    }

    public float aimPitch() {
        return f_19804_.m_135370_(AIM_PITCH);
    }

    public int shotSequence() {
        return f_19804_.m_135370_(SHOT);
    }

    public Vec3 lastShotOrigin() {
        return this.lastShotOrigin;
    }

    public Vec3 lastShotEnd() {
        return this.lastShotEnd;
    }

    public float recoil(float partialTick) {
        // With 8 ticks left and partial 0 the time is 0. The curve rises as a quarter sine over
        // the first 2 ticks and fades linearly to 0 at 8: with 7 left it is sin(π/4) × 0.875 ≈
        // 0.619.
        float animationTime = 8 - this.shotAnimationTicks + partialTick;
        return shotAnimationTicks <= 0 ? 0.0F
                : (float) (Math.sin(Math.min(1.0F, animationTime / 2.0F) * Math.PI / 2.0)
                * Math.max(0.0F, 1.0F - animationTime / 8.0F));
    }

    public boolean muzzleFlash() {
        // True for the counter values 8, 7 and 6, so the flash lasts the first three ticks of the
        // animation.
        return this.shotAnimationTicks >= 6;
    }

    public double enginePhase(float partialTick) {
        // Partial tick is clamped to 0..1, so the value always stays between the previous and
        // current phase.
        return Mth.m_14139_(Mth.m_14036_(partialTick, 0.0F, 1.0F),
                this.previousEnginePhase, this.enginePhase);
    }

    public boolean engineRunning() {
        // Combines the synced flag with fuel, health and removal as seen locally, so the engine
        // can read as stopped before ENGINE_RUNNING is updated.
        return f_19804_.m_135370_(ENGINE_RUNNING) && fuel() > 0 && health() > 0.0F && !m_213877_();
    }
}
