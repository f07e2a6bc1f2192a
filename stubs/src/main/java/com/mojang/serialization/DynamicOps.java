// Stand-in for Mojang com.mojang.serialization.DynamicOps: members this mod calls, plain behaviour.
package com.mojang.serialization;

import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    DataResult<Number> getNumberValue(T input);

    T createNumeric(Number value);

    DataResult<Boolean> getBooleanValue(T input);

    T createBoolean(boolean value);

    DataResult<String> getStringValue(T input);

    T createString(String value);

    DataResult<Stream<T>> getStream(T input);

    T createList(Stream<T> values);

    DataResult<MapLike<T>> getMap(T input);

    DataResult<T> mergeToMap(T map, T key, T value);
}
