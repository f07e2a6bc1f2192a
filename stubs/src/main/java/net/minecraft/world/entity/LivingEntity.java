// Stand-in for Minecraft LivingEntity: members this mod calls, plain behaviour.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.m_135353_(LivingEntity.class, EntityDataSerializers.f_135029_);

    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public int f_20916_;
    public int f_20919_;
    public float f_20900_;
    public float f_20901_;
    public float f_20902_;
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private LivingEntity lastHurtByMob;
    private LivingEntity lastHurtMob;
    private int lastHurtByMobTimestamp;
    private float lastHurt;
    private ItemStack useItem = ItemStack.f_41583_;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    private float speed;
    private boolean dead;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.m_22297_(type);
        // With no supplier registered for the type, this stub falls back to plain Mob attributes;
        // vanilla has no such fallback.
        this.attributes = new AttributeMap(supplier != null ? supplier : Mob.m_21552_().m_22265_());
        this.m_21153_(m_21233_());
        this.f_20885_ = this.m_146908_();
        this.m_274367_(0.6F);
    }

    public static AttributeSupplier.Builder m_21183_() {
        // Vanilla's living-entity builder also adds armor toughness, which is absent here.
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_).m_22266_(Attributes.f_22284_);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_HEALTH_ID, 1.0F);
    }

    // health
    public float m_21223_() { return this.f_19804_.m_135370_(DATA_HEALTH_ID); }

    public void m_21153_(float health) { this.f_19804_.m_135381_(DATA_HEALTH_ID, Math.max(0.0F, Math.min(health, m_21233_()))); }

    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }

    public boolean m_21224_() { return m_21223_() <= 0.0F; }

    @Override
    public boolean m_6084_() { return !m_213877_() && m_21223_() > 0.0F; }

    // attributes

    public AttributeInstance m_21051_(Attribute attribute) { return attributes.m_22146_(attribute); }

    public double m_21133_(Attribute attribute) { return attributes.m_22181_(attribute); }

    public float m_6113_() { return speed; }

    public void m_7910_(float speed) { this.speed = speed; }

    // effects

    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        // Unlike vanilla, this stub does not check whether the effect can apply and fires no added
        // or updated callbacks. A new effect is stored as a copy rather than as the given
        // instance.
        MobEffectInstance old = effects.get(effect.m_19544_());
        if (old == null) effects.put(effect.m_19544_(), new MobEffectInstance(effect));
        else if (!old.m_19558_(effect)) return false;
        return true;
    }

    public boolean m_21023_(MobEffect effect) { return effects.containsKey(effect); }

    public boolean m_21219_() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    protected void m_21217_() {
        for (MobEffectInstance effect : new ArrayList<>(effects.values())) {
            if (!effect.m_19552_(this, () -> {})) effects.remove(effect.m_19544_());
        }
    }

    // equipment
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack m_21120_(InteractionHand hand) { return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }

    public void m_21008_(InteractionHand hand, ItemStack stack) { m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }

    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }

    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }

    // damage
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Unlike vanilla, no armor, absorption, totem or Forge event touches the damage here; only
        // the invulnerability cooldown and knockback are kept.
        if (m_6673_(source) || m_9236_().f_46443_ || m_21224_()) return false;
        boolean fresh = true;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            m_6475_(source, amount - lastHurt);
            this.lastHurt = amount;
            fresh = false;
        } else {
            this.lastHurt = amount;
            this.f_19802_ = 20;
            m_6475_(source, amount);
            this.f_20916_ = 10;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living) m_6703_(living);
        Entity direct = source.m_7640_();
        if (fresh && direct != null && direct != this) {
            m_147240_(0.4, direct.m_20185_() - m_20185_(), direct.m_20189_() - m_20189_());
        }
        if (m_21224_()) {
            SoundEvent death = m_5592_();
            if (death != null) m_5496_(death, m_6121_(), 1.0F);
            m_6667_(source);
        } else if (fresh) {
            SoundEvent hurt = m_7975_(source);
            if (hurt != null) m_5496_(hurt, m_6121_(), 1.0F);
        }
        return true;
    }

    protected void m_6475_(DamageSource source, float amount) {
        // Subtracts the raw amount; vanilla first applies armor, resistance and absorption.
        if (amount > 0.0F) m_21153_(m_21223_() - amount);
    }

    public void m_6667_(DamageSource source) {
        // Only marks death and credits the killer; unlike vanilla, no drops, experience or death
        // event follow.
        if (dead) return;
        this.dead = true;
        if (source.m_7639_() instanceof LivingEntity killer) killer.lastHurtMob = this;
    }

    @Override
    public void m_6074_() { m_6469_(m_269291_().m_269341_(), Float.MAX_VALUE); }

    public void m_147240_(double strength, double x, double z) {
        strength *= 1.0 - m_21133_(Attributes.f_22278_);
        if (strength <= 0.0) return;
        Vec3 motion = m_20184_();
        Vec3 push = new Vec3(x, 0.0, z).m_82541_().m_82490_(strength);
        m_20334_(motion.f_82479_ / 2.0 - push.f_82479_, m_20096_() ? Math.min(0.4, motion.f_82480_ / 2.0 + strength) : motion.f_82480_, motion.f_82481_ / 2.0 - push.f_82481_);
    }

    public LivingEntity m_21188_() { return lastHurtByMob; }

    public void m_6703_(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = f_19797_;
    }

    public int m_21213_() { return lastHurtByMobTimestamp; }

    public boolean m_7327_(Entity target) {
        this.lastHurtMob = target instanceof LivingEntity living ? living : lastHurtMob;
        return false;
    }

    public boolean m_6162_() { return false; }

    // using items (eating)
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        this.useItem = stack;
        this.usedHand = hand;
        this.useItemRemaining = stack.m_41720_().m_8105_(stack);
    }

    public boolean m_6117_() { return !useItem.m_41619_(); }

    public void m_5810_() {
        this.useItem = ItemStack.f_41583_;
        this.useItemRemaining = 0;
    }

    protected void m_8095_() {
        if (!useItem.m_41619_() && !m_9236_().f_46443_) {
            ItemStack result = useItem.m_41671_(m_9236_(), this);
            if (result != useItem) m_21008_(usedHand, result);
        }
        m_5810_();
    }

    public ItemStack m_5584_(Level level, ItemStack stack) {
        // Only shrinks the stack; vanilla also plays the eating sound and applies the food's
        // effects.
        if (stack.m_41614_()) {
            if (!(this instanceof Player player) || !player.m_150110_().f_35937_) stack.m_41774_(1);
        }
        return stack;
    }

    // sounds
    protected SoundEvent m_7975_(DamageSource source) { return null; }

    protected SoundEvent m_5592_() { return null; }

    protected float m_6121_() { return 1.0F; }

    // rotation
    @Override
    public float m_6080_() { return f_20885_; }

    @Override
    public void m_5616_(float yHeadRot) { this.f_20885_ = yHeadRot; }

    @Override
    public void m_5618_(float yBodyRot) { this.f_20883_ = yBodyRot; }

    // ticking
    @Override
    public void m_8119_() {
        this.f_20884_ = f_20883_;
        this.f_20886_ = f_20885_;
        super.m_8119_();
        if (f_19802_ > 0) f_19802_--;
        if (f_20916_ > 0) f_20916_--;
        if (!m_9236_().f_46443_) m_21217_();
        if (m_6117_()) {
            if (m_21120_(usedHand) != useItem) m_5810_();
            else if (--useItemRemaining <= 0) m_8095_();
        }
        // Unlike vanilla, a dying entity skips m_8107_, so it stops moving and falling. Its
        // removal after 20 ticks happens on either side.
        if (m_21224_()) {
            if (++f_20919_ >= 20 && !m_213877_()) m_142687_(RemovalReason.KILLED);
            return;
        }
        m_8107_();
    }

    public void m_8107_() {
        if (!m_9236_().f_46443_) m_6140_();
        if (!m_20159_()) m_7023_(new Vec3(f_20900_, f_20901_, f_20902_));
        for (Entity other : m_9236_().m_6249_(this, m_20191_(), Entity::m_6094_)) {
            if (!m_20365_(other)) other.m_7334_(this);
        }
    }

    protected void m_6140_() {}

    public void m_7023_(Vec3 input) {
        Vec3 motion = m_20184_();
        if (input.m_82556_() > 1.0E-7) {
            double speed = m_20096_() ? m_6113_() : 0.02;
            double yaw = Math.toRadians(m_146908_());
            double sin = Math.sin(yaw), cos = Math.cos(yaw);
            Vec3 in = input.m_82556_() > 1.0 ? input.m_82541_() : input;
            motion = motion.m_82520_((in.f_82479_ * cos - in.f_82481_ * sin) * speed, 0.0, (in.f_82481_ * cos + in.f_82479_ * sin) * speed);
        }
        if (!m_20068_()) motion = motion.m_82520_(0.0, -0.08, 0.0);
        m_20256_(motion);
        m_6478_(MoverType.SELF, m_20184_());
        // Ground friction is fixed at 0.6 here; vanilla uses the friction of the block underfoot
        // and also handles fluids and gliding.
        double friction = m_20096_() ? 0.6 * 0.91 : 0.91;
        Vec3 after = m_20184_();
        m_20334_(after.f_82479_ * friction, after.f_82480_ * 0.98, after.f_82481_ * friction);
    }

    /**
     * Silent here; vanilla plays the block's step sound.
     */
    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {}

    // save
    @Override
    protected void m_7380_(CompoundTag tag) {
        // Unlike vanilla, this stub saves no attributes, death time or absorption.
        tag.m_128350_("Health", m_21223_());
        tag.m_128376_("HurtTime", (short) f_20916_);
        if (!effects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance effect : effects.values()) list.add(effect.m_19555_(new CompoundTag()));
            tag.m_128365_("ActiveEffects", list);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) m_21153_(tag.m_128457_("Health"));
        this.f_20916_ = tag.m_128448_("HurtTime");
        effects.clear();
        ListTag list = tag.m_128437_("ActiveEffects", 10);
        for (int i = 0; i < list.size(); i++) {
            MobEffectInstance effect = MobEffectInstance.m_19560_(list.m_128728_(i));
            if (effect != null) effects.put(effect.m_19544_(), effect);
        }
    }
}
