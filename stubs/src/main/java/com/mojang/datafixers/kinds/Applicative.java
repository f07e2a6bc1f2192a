// Stand-in for Mojang com.mojang.datafixers.kinds.Applicative: members this mod calls, plain behaviour.
package com.mojang.datafixers.kinds;

import java.util.function.BiFunction;
import java.util.function.Function;

public interface Applicative<F extends K1, Mu extends Applicative.Mu> {
    interface Mu {
    }

    <A, R> App<F, R> map(Function<? super A, ? extends R> function, App<F, A> a);

    <A, B, R> App<F, R> ap2(BiFunction<A, B, R> function, App<F, A> a, App<F, B> b);
}
