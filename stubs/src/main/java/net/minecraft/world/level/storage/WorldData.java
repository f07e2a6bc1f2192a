// Stand-in for Minecraft net.minecraft.world.level.storage.WorldData: members this mod calls, plain behaviour.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;

public interface WorldData {
    Difficulty m_5472_();
}
