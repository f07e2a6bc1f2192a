// Stand-in for Minecraft AgeableMob: members this mod calls, plain behaviour.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    private int age;
    private int forcedAge;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public int m_146764_() { return age; }

    /**
     * Only stores the age; Minecraft also updates the synced baby flag and calls
     * ageBoundaryReached when the age crosses zero.
     */
    public void m_146762_(int age) { this.age = age; }

    public void m_146740_(int seconds, boolean forced) {
        int old = age;
        int next = Math.min(0, age + seconds * 20);
        m_146762_(next);
        if (forced) forcedAge += next - old;
        if (age == 0) m_146762_(forcedAge);
    }

    @Override
    public boolean m_6162_() { return age < 0; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_ && m_6084_()) {
            if (age < 0) age++;
            else if (age > 0) age--;
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Age", age);
        tag.m_128405_("ForcedAge", forcedAge);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.age = tag.m_128451_("Age");
        this.forcedAge = tag.m_128451_("ForcedAge");
    }
}
