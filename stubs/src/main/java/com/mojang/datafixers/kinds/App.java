// Stand-in for Mojang com.mojang.datafixers.kinds.App: members this mod calls, plain behaviour.
package com.mojang.datafixers.kinds;

public interface App<F extends K1, A> {
}
