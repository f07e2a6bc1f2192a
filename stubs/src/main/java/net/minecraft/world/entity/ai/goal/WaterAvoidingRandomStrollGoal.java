// Stand-in for Minecraft WaterAvoidingRandomStrollGoal: members this mod calls, plain behaviour.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class WaterAvoidingRandomStrollGoal extends Goal {
    private final PathfinderMob mob;
    private final double speed;
    private Vec3 wanted;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (mob.m_20160_() || mob.m_217043_().m_188503_(120) != 0) return false;
        // Tries one random point 2 to 10 blocks away at the mob's own height, whereas Minecraft
        // searches for a reachable land position.
        double angle = Math.PI * 2 * mob.m_217043_().m_188500_();
        double distance = 2.0 + mob.m_217043_().m_188500_() * 8.0;
        wanted = mob.m_20182_().m_82520_(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
        return mob.m_9236_().m_6425_(BlockPos.m_274446_(wanted)).m_76178_();
    }

    @Override
    public boolean m_8045_() { return !mob.m_21573_().m_26571_() && !mob.m_20160_(); }

    @Override
    public void m_8056_() { mob.m_21573_().m_26519_(wanted.f_82479_, wanted.f_82480_, wanted.f_82481_, speed); }

    @Override
    public void m_8041_() { mob.m_21573_().m_26573_(); }
}
