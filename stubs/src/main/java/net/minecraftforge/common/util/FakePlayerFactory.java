// Stand-in for Forge FakePlayerFactory: members this mod calls, plain behaviour.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;

public class FakePlayerFactory {
    private record Key(ServerLevel level, GameProfile profile) {}

    private static final Map<Key, FakePlayer> PLAYERS = new HashMap<>();

    /** One fake player per level and profile, made on first use. */
    public static synchronized FakePlayer get(ServerLevel level, GameProfile username) {
        return PLAYERS.computeIfAbsent(new Key(level, username), k -> new FakePlayer(level, username));
    }
}
