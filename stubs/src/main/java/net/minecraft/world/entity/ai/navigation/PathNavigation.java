// Stand-in for Minecraft PathNavigation: members this mod calls, plain behaviour.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** No pathfinding: the mob walks straight toward its target position or entity. */
public class PathNavigation {
    private final Mob mob;
    private Vec3 target;
    private Entity targetEntity;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.targetEntity = null;
        this.speedModifier = speed;
        // Always reports success, whereas Minecraft returns false when no path can be found.
        return true;
    }

    public boolean m_5624_(Entity entity, double speed) {
        this.targetEntity = entity;
        this.target = entity.m_20182_();
        this.speedModifier = speed;
        return true;
    }

    public void m_26573_() {
        this.target = null;
        this.targetEntity = null;
        mob.f_20902_ = 0.0F;
    }

    public boolean m_26571_() { return target == null; }

    public void m_7638_() {
        if (target == null) return;
        if (targetEntity != null) {
            if (targetEntity.m_213877_()) {
                m_26573_();
                return;
            }
            target = targetEntity.m_20182_();
        }
        double dx = target.f_82479_ - mob.m_20185_();
        double dz = target.f_82481_ - mob.m_20189_();
        double reach = Math.max(0.5, mob.m_20205_() * 0.5);
        if (dx * dx + dz * dz < reach * reach) {
            m_26573_();
            return;
        }
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        mob.m_146922_(yaw);
        mob.m_5618_(yaw);
        mob.m_7910_((float) (speedModifier * mob.m_21133_(Attributes.f_22279_)));
        mob.f_20902_ = mob.m_6113_();
        // Jumps by setting vertical speed directly, whereas Minecraft's move control jumps through
        // the jump control.
        if (mob.f_19862_ && mob.m_20096_()) mob.m_20334_(mob.m_20184_().f_82479_, 0.42, mob.m_20184_().f_82481_);
    }
}
