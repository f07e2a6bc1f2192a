// Stand-in for Mojang com.mojang.serialization.Codec: members this mod calls, plain behaviour.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public interface Codec<A> {
    PrimitiveCodec<Boolean> BOOL = new PrimitiveCodec<>() {
        @Override public <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) { return ops.getBooleanValue(input); }
        @Override public <T> T write(DynamicOps<T> ops, Boolean value) { return ops.createBoolean(value); }
    };
    PrimitiveCodec<Integer> INT = new PrimitiveCodec<>() {
        @Override public <T> DataResult<Integer> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::intValue); }
        @Override public <T> T write(DynamicOps<T> ops, Integer value) { return ops.createNumeric(value); }
    };
    PrimitiveCodec<Long> LONG = new PrimitiveCodec<>() {
        @Override public <T> DataResult<Long> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::longValue); }
        @Override public <T> T write(DynamicOps<T> ops, Long value) { return ops.createNumeric(value); }
    };
    PrimitiveCodec<Float> FLOAT = new PrimitiveCodec<>() {
        @Override public <T> DataResult<Float> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::floatValue); }
        @Override public <T> T write(DynamicOps<T> ops, Float value) { return ops.createNumeric(value); }
    };
    PrimitiveCodec<Double> DOUBLE = new PrimitiveCodec<>() {
        @Override public <T> DataResult<Double> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::doubleValue); }
        @Override public <T> T write(DynamicOps<T> ops, Double value) { return ops.createNumeric(value); }
    };
    PrimitiveCodec<String> STRING = new PrimitiveCodec<>() {
        @Override public <T> DataResult<String> read(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
        @Override public <T> T write(DynamicOps<T> ops, String value) { return ops.createString(value); }
    };

    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this, null, false);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).map(p -> Pair.of(to.apply(p.getFirst()), p.getSecond()));
            }

            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return self.encode(from.apply(input), ops, prefix);
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    for (T element : (Iterable<T>) stream::iterator) {
                        DataResult<A> one = self.parse(ops, element);
                        // Decoding stops at the first element that fails and returns only its
                        // message, with no partial list; DataFixerUpper's list codec keeps
                        // decoding, keeps the good elements as a partial result and joins the
                        // errors.
                        if (one.error().isPresent()) return DataResult.error(() -> one.error().get().message());
                        out.add(one.result().orElseThrow());
                    }
                    return DataResult.success(Pair.of(out, ops.empty()));
                });
            }

            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> one = self.encodeStart(ops, a);
                    if (one.error().isPresent()) return one;
                    out.add(one.result().orElseThrow());
                }
                // The prefix is ignored, and encoding stops at the first failing element;
                // DataFixerUpper's list builder merges the list into the prefix.
                return DataResult.success(ops.createList(out.stream()));
            }
        };
    }
}
