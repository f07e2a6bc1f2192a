// Stand-in for Mojang com.mojang.serialization.codecs.RecordCodecBuilder: members this mod calls, plain behaviour.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import java.util.function.BiFunction;
import java.util.function.Function;

/** One field (or a combination of fields) of a record: how to read it from a map and how to write it from the record. */
public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    private final MapCodec<F> decoder;
    private final Function<O, MapCodec<F>> encoder;

    private RecordCodecBuilder(MapCodec<F> decoder, Function<O, MapCodec<F>> encoder) {
        this.decoder = decoder;
        this.encoder = encoder;
    }

    public static final class Mu<O> implements K1 {
    }

    public static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> box) {
        return (RecordCodecBuilder<O, F>) box;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(codec, o -> fixed(getter.apply(o), codec));
    }

    public static <O> Instance<O> instance() {
        return new Instance<>();
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        RecordCodecBuilder<O, O> built = unbox(builder.apply(instance()));
        return new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, MapLike<T> input) {
                return built.decoder.decode(ops, input);
            }

            @Override
            public <T> DataResult<T> encode(O input, DynamicOps<T> ops, T map) {
                return built.encoder.apply(input).encode(input, ops, map);
            }
        };
    }

    /** Writes {@code value} with {@code codec}, whatever value the caller passes. */
    private static <F> MapCodec<F> fixed(F value, MapCodec<F> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<F> decode(DynamicOps<T> ops, MapLike<T> input) {
                return codec.decode(ops, input);
            }

            @Override
            public <T> DataResult<T> encode(F ignored, DynamicOps<T> ops, T map) {
                return codec.encode(value, ops, map);
            }
        };
    }

    public static final class Instance<O> implements Applicative<Mu<O>, Instance.Mu<O>> {
        public static final class Mu<O> implements Applicative.Mu {
        }

        public <T1> Products.P1<RecordCodecBuilder.Mu<O>, T1> group(App<RecordCodecBuilder.Mu<O>, T1> t1) {
            return new Products.P1<>(t1);
        }

        /**
         * Only one- and two-field groups exist here; DataFixerUpper's instance offers group for up
         * to sixteen fields.
         */
        public <T1, T2> Products.P2<RecordCodecBuilder.Mu<O>, T1, T2> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2) {
            return new Products.P2<>(t1, t2);
        }

        @Override
        public <A, R> App<RecordCodecBuilder.Mu<O>, R> map(Function<? super A, ? extends R> function, App<RecordCodecBuilder.Mu<O>, A> a) {
            RecordCodecBuilder<O, A> ra = unbox(a);
            MapCodec<R> decoder = new MapCodec<>() {
                @Override
                public <T> DataResult<R> decode(DynamicOps<T> ops, MapLike<T> input) {
                    return ra.decoder.decode(ops, input).map(function);
                }

                @Override
                public <T> DataResult<T> encode(R input, DynamicOps<T> ops, T map) {
                    return DataResult.success(map);
                }
            };
            return new RecordCodecBuilder<>(decoder, o -> writeAll(o, ra.encoder.apply(o)));
        }

        @Override
        public <A, B, R> App<RecordCodecBuilder.Mu<O>, R> ap2(BiFunction<A, B, R> function, App<RecordCodecBuilder.Mu<O>, A> a, App<RecordCodecBuilder.Mu<O>, B> b) {
            RecordCodecBuilder<O, A> ra = unbox(a);
            RecordCodecBuilder<O, B> rb = unbox(b);
            MapCodec<R> decoder = new MapCodec<>() {
                @Override
                public <T> DataResult<R> decode(DynamicOps<T> ops, MapLike<T> input) {
                    // Decoding stops at the first field that fails, so only its message is
                    // reported; DataFixerUpper decodes every field and joins all the errors.
                    return ra.decoder.decode(ops, input).flatMap(va -> rb.decoder.decode(ops, input).map(vb -> function.apply(va, vb)));
                }

                @Override
                public <T> DataResult<T> encode(R input, DynamicOps<T> ops, T map) {
                    return DataResult.success(map);
                }
            };
            return new RecordCodecBuilder<>(decoder, o -> writeAll(o, ra.encoder.apply(o), rb.encoder.apply(o)));
        }

        private static <O, R> MapCodec<R> writeAll(O record, MapCodec<?>... parts) {
            return new MapCodec<>() {
                @Override
                public <T> DataResult<R> decode(DynamicOps<T> ops, MapLike<T> input) {
                    return DataResult.error(() -> "write-only");
                }

                @Override
                public <T> DataResult<T> encode(R input, DynamicOps<T> ops, T map) {
                    DataResult<T> out = DataResult.success(map);
                    // Fields are written in group order, and writing stops at the first failing
                    // field; DataFixerUpper keeps writing the rest and gathers the errors.
                    for (MapCodec<?> part : parts) out = out.flatMap(m -> part.encode(null, ops, m));
                    return out;
                }
            };
        }
    }
}
