// Stand-in for Mojang com.mojang.serialization.MapLike: members this mod calls, plain behaviour.
package com.mojang.serialization;

public interface MapLike<T> {
    T get(String key);
}
