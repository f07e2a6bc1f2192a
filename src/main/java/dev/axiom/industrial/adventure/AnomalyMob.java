/*
 * Hostile mobs run a timed attack whose timing and effect depend on their Kind. AttackGoal walks
 * toward the target until it is in range and in sight, then calls tryStartAttack. That call writes
 * a synced start time, facing yaw and aim vector, and sets the server-only cooldown. Each server
 * tick, m_8119_ advances the attack: it cancels on an invalid mob, level or target, holds the
 * pose, runs the crawler lunge and the particle effects, and calls impact exactly once. impact
 * dispatches by kind to melee, a ray shot, a spore cone or a chained arc. The remaining cooldown
 * is saved, clamped, and restored on load.
 */
package dev.axiom.industrial.adventure;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AnomalyMob extends Monster {
    /**
     * Per-kind tuning. windup, duration and cooldown are tick counts compared with attackTick;
     * range is in blocks and compared squared against squared distance; health, speed and damage
     * feed attributes(), while impact() uses its own fixed hit numbers.
     */
    public enum Kind {
        /**
         * Example: a lab mutant strikes at tick 14, ends its attack at tick 28, and may start
         * again 28 + 34 = 62 ticks after the previous start.
         */
        LAB_MUTANT("lab_mutant", 14, 28, 34, 2.3D, 36.0D, 0.26D, 6.0D),
        SECURITY_SENTINEL("security_sentinel", 24, 40, 42, 18.0D, 30.0D, 0.23D, 5.0D),
        SCRAP_CRAWLER("scrap_crawler", 10, 28, 30, 3.6D, 22.0D, 0.29D, 5.0D),
        SPORE_CARRIER("spore_carrier", 26, 44, 56, 3.5D, 38.0D, 0.20D, 2.0D),
        ARC_WARDEN("arc_warden", 32, 54, 62, 3.0D, 72.0D, 0.17D, 9.0D);

        public final String id;
        public final int windup;
        public final int duration;
        public final int cooldown;
        public final double range;
        public final double health;
        public final double speed;
        public final double damage;

        Kind(String id, int windup, int duration, int cooldown, double range, double health, double speed, double damage) {
            this.id = id;
            this.windup = windup;
            this.duration = duration;
            this.cooldown = cooldown;
            this.range = range;
            this.health = health;
            this.speed = speed;
            this.damage = damage;
        }
    }

    /**
     * World time at which the current attack began; -1 means idle, and every attack-state check
     * tests for a value of at least 0.
     */
    private static final EntityDataAccessor<Long> START = SynchedEntityData.m_135353_(AnomalyMob.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Float> YAW = SynchedEntityData.m_135353_(AnomalyMob.class, EntityDataSerializers.f_135029_);
    /**
     * AIM_X/Y/Z hold the normalized aim vector chosen at attack start, read back through
     * aimDirection().
     */
    private static final EntityDataAccessor<Float> AIM_X = SynchedEntityData.m_135353_(AnomalyMob.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> AIM_Y = SynchedEntityData.m_135353_(AnomalyMob.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> AIM_Z = SynchedEntityData.m_135353_(AnomalyMob.class, EntityDataSerializers.f_135029_);
    /**
     * Resolved again each tick through the server level, so an unloaded or vanished target comes
     * back null and fails validTarget; it is neither synced nor saved.
     */
    private UUID attackTarget;
    /**
     * World time before which tryStartAttack refuses to begin a new attack.
     */
    private long nextAttackAt;
    /**
     * Guarantees a single impact per attack; while it is false the target must stay valid, in
     * leash range and visible.
     */
    private boolean impactDelivered;

    protected AnomalyMob(EntityType<? extends AnomalyMob> type, Level level) {
        super(type, level);
        // kind() runs here before the subclass constructor body, so subclasses must return a
        // constant without reading their own fields.
        this.f_21364_ = kind() == Kind.ARC_WARDEN ? 12 : 5;
    }

    public abstract Kind kind();

    /**
     * Treating every AnomalyMob as allied makes validTarget exclude them from targeting, shots and
     * area damage.
     */
    @Override public boolean m_7307_(Entity entity) { return entity instanceof AnomalyMob || super.m_7307_(entity); }
    @Override protected SoundEvent m_7515_() { return AnomalySounds.sound(kind(), AnomalySounds.Cue.AMBIENT); }
    @Override public int m_8100_() { return 180; }
    @Override protected float m_6121_() { return 0.65F; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return AnomalySounds.sound(kind(), AnomalySounds.Cue.HURT); }
    @Override protected SoundEvent m_5592_() { return AnomalySounds.sound(kind(), AnomalySounds.Cue.DEATH); }
    @Override protected void m_7355_(BlockPos position, BlockState state) {
        // Pitch varies randomly between 0.96 and 1.04.
        m_5496_(AnomalySounds.sound(kind(), AnomalySounds.Cue.STEP), 0.24F, 0.96F + this.f_19796_.m_188501_() * 0.08F);
    }

    /**
     * Maps the Kind stats onto attributes; the last attribute is 0.65 for the warden, 0.25 for the
     * sentinel and 0 for the others.
     */
    public static AttributeSupplier.Builder attributes(Kind kind) {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, kind.health)
                .m_22268_(Attributes.f_22279_, kind.speed)
                .m_22268_(Attributes.f_22281_, kind.damage)
                .m_22268_(Attributes.f_22277_, 24.0D)
                .m_22268_(Attributes.f_22278_, kind == Kind.ARC_WARDEN ? 0.65D : kind == Kind.SECURITY_SENTINEL ? 0.25D : 0.0D);
    }

    @Override protected void m_8097_() {
        super.m_8097_();
        // START defaults to -1 so a freshly spawned mob is idle; the aim defaults to a unit vector
        // along +Z.
        this.f_19804_.m_135372_(START, -1L);
        this.f_19804_.m_135372_(YAW, 0.0F);
        this.f_19804_.m_135372_(AIM_X, 0.0F);
        this.f_19804_.m_135372_(AIM_Y, 0.0F);
        this.f_19804_.m_135372_(AIM_Z, 1.0F);
    }

    /**
     * AttackGoal at priority 2 outranks wandering and looking; targeting prefers whoever hurt the
     * mob, then the nearest player.
     */
    @Override protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new AttackGoal());
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Player.class, true));
    }

    public boolean isAttacking() { return this.f_19804_.m_135370_(START) >= 0L; }
    /**
     * Elapsed ticks plus the partial fraction, floored at 0, or -1 when idle. Example: start 1000,
     * time 1005, partial 0.5 gives 5.5.
     */
    public float attackTick(float partial) { return isAttacking() ? Math.max(0.0F, (float) (m_9236_().m_46467_() - this.f_19804_.m_135370_(START)) + partial) : -1.0F; }
    public int attackDuration() { return kind().duration; }
    public int attackWindup() { return kind().windup; }
    /**
     * Aliases returning the same Kind values.
     */
    public int attackDurationTicks() { return attackDuration(); }
    public int attackWindupTicks() { return attackWindup(); }
    public float attackYaw() { return this.f_19804_.m_135370_(YAW); }
    public Vec3 aimDirection() { return new Vec3(this.f_19804_.m_135370_(AIM_X), this.f_19804_.m_135370_(AIM_Y), this.f_19804_.m_135370_(AIM_Z)); }

    /**
     * During an attack the locked attack yaw is used so the muzzle stays put while the body yaw
     * might change.
     */
    public Vec3 emitterPosition() {
        double radians = Math.toRadians(isAttacking() ? attackYaw() : m_146908_());
        // The first offset is perpendicular to the facing and the second runs along the facing
        // (-sin, 0, cos). Example: yaw 0 puts the muzzle at (-0.30, 1.38, +0.22) from the feet.
        return m_20182_().m_82520_(-Math.cos(radians) * 0.30D, 1.38D, -Math.sin(radians) * 0.30D).m_82520_(-Math.sin(radians) * 0.22D, 0.0D, Math.cos(radians) * 0.22D);
    }

    /**
     * The first checks (server side, alive, idle, cooldown over, valid target, within range
     * squared, clear eye-to-eye line) change nothing when they fail. A later failure of the aim
     * check leaves the yaw written and the pose turned, but starts no attack.
     */
    public boolean tryStartAttack(LivingEntity target) {
        if (!(m_9236_() instanceof ServerLevel) || !m_6084_() || isAttacking()
                || m_9236_().m_46467_() < this.nextAttackAt || !validTarget(target)
                || m_20280_(target) > kind().range * kind().range || !clear(m_146892_(), target.m_146892_())) return false;
        Vec3 look = target.m_20182_().m_82546_(m_20182_());
        // atan2(-dx, dz) converted to degrees. Example: a target due +X gives -90.
        float yaw = (float) (Mth.m_14136_(-look.f_82479_, look.f_82481_) * 57.2957763671875D);
        this.f_19804_.m_135381_(YAW, yaw);
        lockPose();
        // The sentinel fires from its side muzzle; every other kind aims from its eyes.
        Vec3 from = kind() == Kind.SECURITY_SENTINEL ? emitterPosition() : m_146892_();
        // Aims at 65% of the target's height.
        Vec3 point = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.65D, 0.0D);
        Vec3 aim = point.m_82546_(from).m_82541_();
        // Normalizing a zero vector yields zero, so a squared length under 0.5 catches a point
        // that coincides with the source; the muzzle line must also be unobstructed.
        if (aim.m_82556_() < 0.5D || !clear(from, point)) return false;
        this.f_19804_.m_135381_(AIM_X, (float) aim.f_82479_);
        this.f_19804_.m_135381_(AIM_Y, (float) aim.f_82480_);
        this.f_19804_.m_135381_(AIM_Z, (float) aim.f_82481_);
        this.attackTarget = target.m_20148_();
        this.impactDelivered = false;
        this.f_19804_.m_135381_(START, m_9236_().m_46467_());
        // The cooldown counts from the start. Example: an arc warden can attack again 54 + 62 =
        // 116 ticks later.
        this.nextAttackAt = m_9236_().m_46467_() + kind().duration + kind().cooldown;
        m_21573_().m_26573_();
        // Only horizontal velocity is zeroed, so the mob still falls.
        m_20334_(0.0D, m_20184_().f_82480_, 0.0D);
        m_5496_(AnomalySounds.sound(kind(), AnomalySounds.Cue.WINDUP), 0.65F, 1.0F);
        return true;
    }

    /**
     * Delegates to tryStartAttack, so this override never deals damage itself; non-living entities
     * yield false.
     */
    @Override public boolean m_7327_(Entity entity) { return entity instanceof LivingEntity living && tryStartAttack(living); }
    /**
     * The null check comes first, so callers may pass unresolved targets. Peaceful difficulty,
     * allies, removed entities and players for which m_7500_ is true are all rejected.
     */
    private boolean validTarget(LivingEntity target) {
        return target != null && target != this && target.m_9236_() == m_9236_() && target.m_6084_()
                && !target.m_213877_() && !target.m_20147_() && !target.m_5833_()
                && !m_7307_(target) && m_9236_().m_46791_() != Difficulty.PEACEFUL
                && (!(target instanceof Player player) || !player.m_7500_());
    }
    /**
     * Only block colliders stop the ray; fluids and entities do not.
     */
    private boolean clear(Vec3 from, Vec3 to) { return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS; }
    /**
     * Writes the yaw into the current and previous rotation fields so nothing interpolates away
     * from the locked facing.
     */
    private void lockPose() { float yaw = attackYaw(); m_146922_(yaw); m_5616_(yaw); m_5618_(yaw); this.f_19859_ = yaw; this.f_20886_ = yaw; this.f_20884_ = yaw; }
    /**
     * Resetting START ends the attack for every reader of the synced value; nextAttackAt is left
     * alone, so the cooldown still runs from the start tick.
     */
    private void cancelAttack() { this.f_19804_.m_135381_(START, -1L); this.attackTarget = null; this.impactDelivered = false; m_21573_().m_26573_(); m_20334_(0.0D, m_20184_().f_82480_, 0.0D); }

    @Override public void m_8119_() {
        super.m_8119_();
        // The attack runs only on the server and only while one is active.
        if (!(m_9236_() instanceof ServerLevel server) || !isAttacking()) return;
        if (!m_6084_() || m_213877_() || m_9236_().m_46791_() == Difficulty.PEACEFUL) { cancelAttack(); return; }
        Entity found = this.attackTarget == null ? null : server.m_8791_(this.attackTarget);
        LivingEntity target = found instanceof LivingEntity living ? living : null;
        int tick = (int) attackTick(0.0F);
        // The attack ends once it reaches its duration, e.g. tick 40 for the sentinel.
        if (tick >= kind().duration) { cancelAttack(); return; }
        // Before impact the target must stay valid, within range + 3 blocks and visible. After
        // impact none of this is checked, so the follow-through finishes even if the target
        // leaves.
        if (!impactDelivered && (!validTarget(target) || m_20280_(target) > (kind().range + 3.0D) * (kind().range + 3.0D) || !clear(m_146892_(), target.m_146892_()))) {
            cancelAttack();
            return;
        }
        lockPose();
        m_21573_().m_26573_();
        // The lunge covers ticks 10 to 15, ending before impact at tick 16, so the target here has
        // already passed the non-null check above.
        if (kind() == Kind.SCRAP_CRAWLER && tick >= 10 && tick < 16) {
            Vec3 direction = new Vec3(aimDirection().f_82479_, 0.0D, aimDirection().f_82481_).m_82541_();
            m_20334_(0.0D, m_20184_().f_82480_, 0.0D);
            m_6478_(MoverType.SELF, lungeStep(direction, target));
        } else m_20334_(0.0D, m_20184_().f_82480_, 0.0D);
        // Particles fire every fourth windup tick, i.e. ticks 0, 4, …, 20 for a 24-tick windup.
        if (kind() == Kind.SECURITY_SENTINEL && tick < attackWindup() && tick % 4 == 0) {
            Vec3 muzzle = emitterPosition();
            server.m_8767_(ParticleTypes.f_175830_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, 2, 0.04D, 0.04D, 0.04D, 0.015D);
        }
        // The spore burst covers ticks 26 to 33, starting on the spore carrier's impact tick.
        if (kind() == Kind.SPORE_CARRIER && tick >= 26 && tick < 34) {
            Vec3 burst = m_20182_().m_82520_(0.0D, 1.2D, 0.0D);
            server.m_8767_(ParticleTypes.f_175833_, burst.f_82479_, burst.f_82480_, burst.f_82481_, 5, 0.7D, 0.35D, 0.7D, 0.035D);
        }
        // The crawler hits at tick 16, after its lunge; every other kind hits at its windup.
        int impactAt = kind() == Kind.SCRAP_CRAWLER ? 16 : attackWindup();
        if (!impactDelivered && tick >= impactAt) {
            impactDelivered = true;
            impact(server, target);
        }
    }

    /**
     * Returns the full 0.34-block step unless the vertical spans overlap. Otherwise the target box
     * is widened by half the mob's width plus 0.18: a mob already inside stops, and a mob outside
     * is cut off 0.001 short of the widened edge. Example: width 0.6 gives a standoff of 0.48.
     */
    private Vec3 lungeStep(Vec3 direction, LivingEntity target) {
        Vec3 rawStep = direction.m_82490_(0.34D);
        AABB body = m_20191_();
        AABB targetBox = target.m_20191_();
        if (body.f_82292_ <= targetBox.f_82289_ || body.f_82289_ >= targetBox.f_82292_) return rawStep;
        double standoff = m_20205_() * 0.5D + 0.18D;
        AABB contact = targetBox.m_82377_(standoff, 0.0D, standoff);
        // The ray uses the target box's mid-height so it stays within the box's vertical span.
        Vec3 center = new Vec3(m_20185_(), targetBox.m_82399_().f_82480_, m_20189_());
        if (contact.m_82390_(center)) return Vec3.f_82478_;
        return contact.m_82371_(center, center.m_82549_(rawStep))
                .map(hit -> direction.m_82490_(Math.max(0.0D, center.m_82554_(hit) - 0.001D)))
                .orElse(rawStep);
    }

    private void impact(ServerLevel level, LivingEntity target) {
        // Checked again because the impact can fall after the target has changed state.
        if (!validTarget(target)) return;
        m_5496_(AnomalySounds.sound(kind(), AnomalySounds.Cue.ATTACK), 0.75F, 1.0F);
        switch (kind()) {
            case LAB_MUTANT -> {
                // Hits within 2.3 blocks for 6 damage; only a landed hit applies the 60-tick
                // effect.
                if (melee(target, 2.3D, 6.0F)) target.m_147207_(new MobEffectInstance(MobEffects.f_19614_, 60, 0), this);
            }
            case SCRAP_CRAWLER -> melee(target, 1.65D, 5.0F);
            case SECURITY_SENTINEL -> shot(level);
            // Up to 8 nearest valid entities within 3.5 blocks, in front within about 84 degrees
            // and unobstructed from chest height. Each takes 2 damage, and the 80-tick effect is
            // applied only where that damage lands; the main target gets no special treatment.
            case SPORE_CARRIER -> {
                for (LivingEntity nearby : nearby(3.5D, 8))
                    if (inFront(nearby, 0.10D) && clear(m_20182_().m_82520_(0.0D, 1.2D, 0.0D), nearby.m_146892_())
                            && nearby.m_6469_(m_269291_().m_269333_(this), 2.0F))
                        nearby.m_147207_(new MobEffectInstance(MobEffects.f_19614_, 80, 0), this);
            }
            case ARC_WARDEN -> {
                // The chain happens only if the 9-damage melee within 3 blocks lands.
                if (!melee(target, 3.0D, 9.0F)) return;
                Vec3 start = m_20182_().m_82520_(0.0D, 1.15D, 0.0D);
                int secondary = 0;
                // Chains to at most two other entities within 4 blocks of the warden, nearest
                // first, each needing clear lines from the warden and from the target. Each takes
                // 3 damage and gets a beam drawn from the target.
                for (LivingEntity nearby : nearby(4.0D, 8)) {
                    if (nearby == target || nearby instanceof AnomalyMob || !clear(start, nearby.m_146892_())
                            || !clear(target.m_146892_(), nearby.m_146892_()) || !nearby.m_6469_(m_269291_().m_269333_(this), 3.0F)) continue;
                    beam(level, target.m_146892_(), nearby.m_146892_(), 8);
                    if (++secondary == 2) break;
                }
            }
        }
    }

    /**
     * The box query is widened by the radius, then trimmed to the true sphere, sorted by squared
     * distance and capped at limit.
     */
    private List<LivingEntity> nearby(double radius, int limit) {
        return m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(radius), candidate -> validTarget(candidate)
                        && m_20280_(candidate) <= radius * radius).stream()
                .sorted(Comparator.comparingDouble(this::m_20280_)).limit(limit).toList();
    }

    private boolean inFront(LivingEntity target, double threshold) {
        Vec3 toward = target.m_20182_().m_82546_(m_20182_());
        // Within 0.2 blocks horizontally the direction is undefined, so the entity counts as in
        // front.
        if (toward.m_165925_() < 0.04D) return true;
        // The forward vector matches the yaw formula in tryStartAttack: yaw -90 gives (1, 0, 0).
        // Thresholds 0.05 and 0.10 allow half-angles of roughly 87 and 84 degrees.
        Vec3 forward = new Vec3(-Math.sin(Math.toRadians(attackYaw())), 0.0D, Math.cos(Math.toRadians(attackYaw())));
        return toward.m_82542_(1.0D, 0.0D, 1.0D).m_82541_().m_82526_(forward) >= threshold;
    }

    private boolean melee(LivingEntity target, double range, float damage) {
        if (!validTarget(target) || m_20280_(target) > range * range || !inFront(target, 0.05D)
                || !clear(m_146892_(), target.m_146892_())) return false;
        boolean hit = target.m_6469_(m_269291_().m_269333_(this), damage);
        // Knockback is 0.65 for the warden and 0.25 otherwise, with the horizontal offset from
        // target to mob as its direction arguments.
        if (hit) target.m_147240_(kind() == Kind.ARC_WARDEN ? 0.65D : 0.25D, m_20185_() - target.m_20185_(), m_20189_() - target.m_20189_());
        return hit;
    }

    private void shot(ServerLevel level) {
        Vec3 start = emitterPosition();
        // The ray runs along the synced aim for the kind's range and is cut at the first block
        // hit.
        Vec3 requestedEnd = start.m_82549_(aimDirection().m_82490_(kind().range));
        BlockHitResult block = level.m_45547_(new ClipContext(start, requestedEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 end = block.m_6662_() == HitResult.Type.MISS ? requestedEnd : block.m_82450_();
        LivingEntity hit = null;
        Vec3 hitPoint = end;
        // best starts at the squared segment length, so only entries before the end can win.
        double best = start.m_82557_(end);
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, new AABB(start, end).m_82400_(0.2D), this::validTarget)) {
            Optional<Vec3> entry = candidate.m_20191_().m_82400_(0.08D).m_82371_(start, end);
            if (entry.isEmpty()) continue;
            double distance = entry.get().m_82557_(start);
            // Keeps the nearest entry point that has a clear line from the muzzle; the beam ends
            // there or at the ray end.
            if (distance < best && clear(start, entry.get())) { best = distance; hit = candidate; hitPoint = entry.get(); }
        }
        if (hit != null) hit.m_6469_(m_269291_().m_269333_(this), 5.0F);
        beam(level, start, hitPoint, 16);
    }

    private static void beam(ServerLevel level, Vec3 from, Vec3 to, int particles) {
        // Draws particles + 1 evenly spaced points, including both endpoints.
        for (int i = 0; i <= particles; i++) {
            Vec3 point = from.m_165921_(to, i / (double) particles);
            level.m_8767_(ParticleTypes.f_175830_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Stores the remaining cooldown clamped to 0–160 ticks. Example: nextAttackAt 5000 at time
     * 4950 saves 50.
     */
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("AnomalyCooldown", (int) Mth.m_14036_(this.nextAttackAt - m_9236_().m_46467_(), 0.0F, 160.0F)); }
    /**
     * An attack in progress is never restored; the cooldown resumes from the saved value, clamped
     * to 0–160 and raised to at least 20 ticks.
     */
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); this.f_19804_.m_135381_(START, -1L); this.attackTarget = null; this.impactDelivered = false; this.nextAttackAt = m_9236_().m_46467_() + Math.max(20, Mth.m_14045_(tag.m_128451_("AnomalyCooldown"), 0, 160)); }

    private final class AttackGoal extends Goal {
        /**
         * Claiming MOVE and LOOK keeps the lower-priority stroll and look goals from running at
         * the same time.
         */
        AttackGoal() { m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }
        @Override public boolean m_8036_() { return validTarget(AnomalyMob.this.m_5448_()); }
        @Override public boolean m_8045_() { return m_8036_(); }
        @Override public void m_8037_() {
            LivingEntity target = AnomalyMob.this.m_5448_();
            if (target == null) return;
            // Returns before the look call so the locked attack yaw is not steered toward the
            // target.
            if (AnomalyMob.this.isAttacking()) { AnomalyMob.this.m_21573_().m_26573_(); return; }
            AnomalyMob.this.m_21563_().m_24960_(target, 30.0F, 30.0F);
            // A refused start, e.g. during cooldown, is simply retried on the next tick.
            if (AnomalyMob.this.m_20280_(target) <= AnomalyMob.this.kind().range * AnomalyMob.this.kind().range
                    && AnomalyMob.this.clear(AnomalyMob.this.m_146892_(), target.m_146892_())) {
                AnomalyMob.this.m_21573_().m_26573_();
                AnomalyMob.this.tryStartAttack(target);
            } else AnomalyMob.this.m_21573_().m_5624_(target, 1.0D);
        }
        /**
         * Clears any leftover path when the goal stops.
         */
        @Override public void m_8041_() { AnomalyMob.this.m_21573_().m_26573_(); }
    }
}
