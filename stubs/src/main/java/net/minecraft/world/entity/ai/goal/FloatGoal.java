// Stand-in for Minecraft FloatGoal: members this mod calls, plain behaviour.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.JUMP));
    }

    @Override
    public boolean m_8036_() { return mob.m_20069_() || mob.m_20077_(); }

    @Override
    public void m_8037_() {
        // Adds lift directly, whereas Minecraft makes the mob jump through its jump control.
        if (mob.m_20184_().f_82480_ < 0.04) mob.m_5997_(0.0, 0.04, 0.0);
    }
}
