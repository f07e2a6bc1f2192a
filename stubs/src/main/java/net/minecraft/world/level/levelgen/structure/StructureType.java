// Stand-in for Minecraft net.minecraft.world.level.levelgen.structure.StructureType: members this mod calls, plain behaviour.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;

public interface StructureType<S extends Structure> {
    Codec<S> m_226879_();
}
