// Stand-in for Minecraft net.minecraft.world.level.ServerLevelAccessor: members this mod calls, plain behaviour.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel m_6018_();
}
