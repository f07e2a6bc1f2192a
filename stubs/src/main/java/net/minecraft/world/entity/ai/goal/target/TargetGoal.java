// Stand-in for Minecraft TargetGoal: members this mod calls, plain behaviour.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

public abstract class TargetGoal extends Goal {
    protected final Mob f_26135_;
    protected LivingEntity f_26137_;

    protected TargetGoal(Mob mob) {
        this.f_26135_ = mob;
    }

    protected double m_7623_() { return f_26135_.m_21133_(Attributes.f_22277_); }

    protected boolean m_26150_(LivingEntity target) {
        if (target == null || target == f_26135_ || !target.m_6084_() || f_26135_.m_7307_(target)) return false;
        return !(target instanceof Player player) || !player.m_7500_() && !player.m_5833_();
    }

    @Override
    public boolean m_8045_() {
        // Minecraft also drops a target that stays out of sight too long when sight is required,
        // but this stub tracks no unseen time.
        LivingEntity target = f_26135_.m_5448_() != null ? f_26135_.m_5448_() : f_26137_;
        if (!m_26150_(target)) return false;
        double range = m_7623_();
        return f_26135_.m_20280_(target) <= range * range;
    }

    @Override
    public void m_8041_() {
        f_26135_.m_6710_(null);
        f_26137_ = null;
    }
}
