// Stand-in for Minecraft net.minecraft.world.level.GameType: members this mod calls, plain behaviour.
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL(0, "survival"), CREATIVE(1, "creative"), ADVENTURE(2, "adventure"), SPECTATOR(3, "spectator");

    private final int id;
    private final String name;

    GameType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int m_46392_() { return id; }

    public void m_46398_(Abilities abilities) {
        abilities.f_35936_ = this == CREATIVE || this == SPECTATOR;
        abilities.f_35937_ = this == CREATIVE;
        abilities.f_35934_ = this == CREATIVE || this == SPECTATOR;
        abilities.f_35935_ = this == SPECTATOR || abilities.f_35935_ && abilities.f_35936_;
        abilities.f_35938_ = this == SURVIVAL || this == CREATIVE;
    }

    public boolean m_46408_() { return this == CREATIVE; }

    public boolean m_46409_() { return this == SURVIVAL || this == ADVENTURE; }
}
