// Stand-in for Minecraft net.minecraft.core.HolderLookup: members this mod calls, plain behaviour.
package net.minecraft.core;

public interface HolderLookup<T> extends HolderGetter<T> {
}
