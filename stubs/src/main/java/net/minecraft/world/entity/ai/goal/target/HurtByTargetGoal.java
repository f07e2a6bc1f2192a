// Stand-in for Minecraft HurtByTargetGoal: members this mod calls, plain behaviour.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class HurtByTargetGoal extends TargetGoal {
    private final Class<?>[] ignoreDamageFrom;
    private int handledTimestamp;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... ignoreDamageFrom) {
        super(mob);
        this.ignoreDamageFrom = ignoreDamageFrom;
        m_7021_(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity attacker = f_26135_.m_21188_();
        // Minecraft also ignores player attackers while the universal-anger game rule is on, and
        // this stub has no such check.
        if (attacker == null || f_26135_.m_21213_() == handledTimestamp) return false;
        for (Class<?> type : ignoreDamageFrom) if (type.isInstance(attacker)) return false;
        return m_26150_(attacker);
    }

    @Override
    public void m_8056_() {
        f_26137_ = f_26135_.m_21188_();
        handledTimestamp = f_26135_.m_21213_();
        f_26135_.m_6710_(f_26137_);
    }
}
