// Stand-in for Minecraft Mob: members this mod calls, plain behaviour.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    protected int f_21364_;
    private final PathNavigation navigation;
    private final LookControl lookControl;
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private int ambientSoundTime;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
        this.lookControl = new LookControl(this);
        if (level != null && !level.f_46443_) m_8099_();
    }

    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0).m_22266_(Attributes.f_22281_);
    }

    protected void m_8099_() {}

    public PathNavigation m_21573_() { return navigation; }

    public LookControl m_21563_() { return lookControl; }

    public LivingEntity m_5448_() { return target; }

    public void m_6710_(LivingEntity target) { this.target = target; }

    public void m_21557_(boolean noAi) { this.noAi = noAi; }

    public void m_21530_() { this.persistenceRequired = true; }

    public int m_8100_() { return 80; }

    protected SoundEvent m_7515_() { return null; }

    @Override
    public boolean m_7327_(Entity target) {
        super.m_7327_(target);
        float damage = (float) m_21133_(Attributes.f_22281_);
        boolean hit = target.m_6469_(m_269291_().m_269333_(this), damage);
        // Always knocks back 0.4 on a hit; vanilla adds knockback here only from the
        // attack-knockback attribute and enchantments.
        if (hit && target instanceof LivingEntity living) {
            living.m_147240_(0.4, m_20185_() - target.m_20185_(), m_20189_() - target.m_20189_());
        }
        return hit;
    }

    public void m_6043_() {
        // Only peaceful despawning happens here; vanilla also despawns by distance from players
        // unless persistence is required.
        if (m_9236_().m_46791_() == Difficulty.PEACEFUL && m_8028_()) m_146870_();
    }

    protected boolean m_8028_() { return false; }

    @Override
    public void m_8119_() {
        if (!m_9236_().f_46443_) m_6043_();
        if (m_213877_()) return;
        super.m_8119_();
        if (!m_9236_().f_46443_ && m_6084_() && m_217043_().m_188503_(1000) < ambientSoundTime++) {
            ambientSoundTime = -m_8100_();
            SoundEvent ambient = m_7515_();
            if (ambient != null) m_5496_(ambient, m_6121_(), 1.0F);
        }
    }

    @Override
    protected void m_6140_() {
        if (noAi) return;
        f_21346_.m_25373_();
        f_21345_.m_25373_();
        // Unlike vanilla, no move or jump control is ticked here.
        navigation.m_7638_();
        lookControl.m_8128_();
    }

    @Override
    public void m_8107_() {
        if (!noAi) super.m_8107_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        ListTag items = new ListTag();
        // Equipment is saved as one Equipment list in EquipmentSlot order, not as vanilla's
        // separate ArmorItems and HandItems lists.
        for (EquipmentSlot slot : EquipmentSlot.values()) items.add(m_6844_(slot).m_41739_(new CompoundTag()));
        tag.m_128365_("Equipment", items);
        if (noAi) tag.m_128379_("NoAI", true);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.persistenceRequired = tag.m_128471_("PersistenceRequired");
        this.noAi = tag.m_128471_("NoAI");
        ListTag items = tag.m_128437_("Equipment", 10);
        for (int i = 0; i < items.size() && i < EquipmentSlot.values().length; i++) {
            m_8061_(EquipmentSlot.values()[i], ItemStack.m_41712_(items.m_128728_(i)));
        }
    }
}
