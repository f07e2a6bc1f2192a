// Stand-in for Mojang com.mojang.datafixers.kinds.K1: members this mod calls, plain behaviour.
package com.mojang.datafixers.kinds;

public interface K1 {
}
