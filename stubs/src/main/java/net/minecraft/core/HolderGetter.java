// Stand-in for Minecraft net.minecraft.core.HolderGetter: members this mod calls, plain behaviour.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface HolderGetter<T> {
    Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> key);
}
