// Stand-in for Minecraft TamableAnimal: members this mod calls, plain behaviour.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal {
    private UUID owner;
    private boolean tame;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public UUID m_21805_() { return owner; }

    public void m_21816_(UUID owner) { this.owner = owner; }

    public void m_7105_(boolean tame) { this.tame = tame; }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
        // Vanilla writes no Tame key and makes the animal tame whenever it reads an owner.
        tag.m_128379_("Tame", tame);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.tame = tag.m_128471_("Tame");
    }
}
