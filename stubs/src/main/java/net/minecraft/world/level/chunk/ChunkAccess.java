// Stand-in for Minecraft net.minecraft.world.level.chunk.ChunkAccess: members this mod calls, plain behaviour.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess {
    private final ChunkPos pos;
    private boolean unsaved;

    protected ChunkAccess(ChunkPos pos) { this.pos = pos; }

    public ChunkPos m_7697_() { return pos; }

    public void m_8092_(boolean unsaved) { this.unsaved = unsaved; }

    public boolean m_6344_() { return unsaved; }

    public abstract ChunkStatus m_6415_();
}
