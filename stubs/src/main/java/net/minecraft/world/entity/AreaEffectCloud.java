// Stand-in for Minecraft AreaEffectCloud: members this mod calls, plain behaviour.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** A cloud that applies its effects to living entities inside its radius every 5 ticks. */
public class AreaEffectCloud extends Entity {
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private final Map<Entity, Integer> victims = new HashMap<>();
    private float radius = 3.0F;
    private int duration = 600;
    private int waitTime = 20;
    private int reapplicationDelay = 20;
    private float radiusPerTick;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(EntityType.f_19814_, level);
        m_6034_(x, y, z);
    }

    @Override
    protected void m_8097_() {}

    public void m_19712_(float radius) {
        // No clamp here or in the per-tick growth; Minecraft keeps the radius between 0 and 32.
        this.radius = radius;
        m_20011_(m_142242_());
    }

    public void m_19734_(int duration) { this.duration = duration; }

    public void m_19738_(float radiusPerTick) { this.radiusPerTick = radiusPerTick; }

    public void m_19740_(int waitTime) { this.waitTime = waitTime; }

    public void m_19716_(MobEffectInstance effect) { effects.add(effect); }

    @Override
    protected AABB m_142242_() {
        return new AABB(m_20185_() - radius, m_20186_(), m_20189_() - radius, m_20185_() + radius, m_20186_() + 0.5, m_20189_() + radius);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        if (f_19797_ >= waitTime + duration) {
            m_146870_();
            return;
        }
        if (f_19797_ < waitTime) return;
        if (radiusPerTick != 0.0F) {
            radius += radiusPerTick;
            if (radius < 0.5F) {
                m_146870_();
                return;
            }
            m_20011_(m_142242_());
        }
        if (f_19797_ % 5 != 0) return;
        victims.entrySet().removeIf(entry -> f_19797_ >= entry.getValue());
        // Returns with the victim map kept; Minecraft clears the victims when there are no
        // effects.
        if (effects.isEmpty()) return;
        for (LivingEntity living : m_9236_().m_45976_(LivingEntity.class, m_20191_())) {
            if (victims.containsKey(living) || !living.m_6084_()) continue;
            double dx = living.m_20185_() - m_20185_();
            double dz = living.m_20189_() - m_20189_();
            if (dx * dx + dz * dz > radius * radius) continue;
            victims.put(living, f_19797_ + reapplicationDelay);
            for (MobEffectInstance effect : effects) living.m_147207_(new MobEffectInstance(effect), this);
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Age", f_19797_);
        tag.m_128405_("Duration", duration);
        tag.m_128405_("WaitTime", waitTime);
        tag.m_128405_("ReapplicationDelay", reapplicationDelay);
        tag.m_128350_("Radius", radius);
        tag.m_128350_("RadiusPerTick", radiusPerTick);
        ListTag list = new ListTag();
        for (MobEffectInstance effect : effects) list.add(effect.m_19555_(new CompoundTag()));
        // Always writes Effects; Minecraft writes the list only when it has entries.
        tag.m_128365_("Effects", list);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.f_19797_ = tag.m_128451_("Age");
        this.duration = tag.m_128451_("Duration");
        this.waitTime = tag.m_128451_("WaitTime");
        this.reapplicationDelay = tag.m_128451_("ReapplicationDelay");
        this.radius = tag.m_128457_("Radius");
        this.radiusPerTick = tag.m_128457_("RadiusPerTick");
        effects.clear();
        ListTag list = tag.m_128437_("Effects", 10);
        for (int i = 0; i < list.size(); i++) {
            MobEffectInstance effect = MobEffectInstance.m_19560_(list.m_128728_(i));
            if (effect != null) effects.add(effect);
        }
        m_20011_(m_142242_());
    }
}
