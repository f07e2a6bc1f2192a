// Stand-in for Minecraft NearestAttackableTargetGoal: members this mod calls, plain behaviour.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    private final Class<T> targetType;
    private final boolean mustSee;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        super(mob);
        this.targetType = targetType;
        this.mustSee = mustSee;
        m_7021_(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        if (f_26135_.m_217043_().m_188503_(10) != 0) return false;
        double range = m_7623_();
        LivingEntity best = null;
        for (T candidate : f_26135_.m_9236_().m_6443_(targetType, f_26135_.m_20191_().m_82377_(range, 4.0, range), this::m_26150_)) {
            if (mustSee && !visible(candidate)) continue;
            // Unlike Minecraft's targeting conditions, this stub does not shorten the range for
            // sneaking or invisible targets.
            if (f_26135_.m_20280_(candidate) > range * range) continue;
            if (best == null || f_26135_.m_20280_(candidate) < f_26135_.m_20280_(best)) best = candidate;
        }
        f_26137_ = best;
        return best != null;
    }

    private boolean visible(LivingEntity target) {
        ClipContext context = new ClipContext(f_26135_.m_146892_(), target.m_146892_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, f_26135_);
        return f_26135_.m_9236_().m_45547_(context).m_6662_() == HitResult.Type.MISS;
    }

    @Override
    public void m_8056_() { f_26135_.m_6710_(f_26137_); }
}
