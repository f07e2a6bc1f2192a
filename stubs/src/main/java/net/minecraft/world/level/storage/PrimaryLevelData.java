// Stand-in for Minecraft net.minecraft.world.level.storage.PrimaryLevelData: members this mod calls, plain behaviour.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;

public class PrimaryLevelData implements WorldData {
    private Difficulty difficulty = Difficulty.NORMAL;

    @Override
    public Difficulty m_5472_() { return difficulty; }

    public void m_6166_(Difficulty difficulty) { this.difficulty = difficulty; }
}
