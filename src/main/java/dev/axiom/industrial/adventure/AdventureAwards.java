package dev.axiom.industrial.adventure;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * One-time player awards, kept under "PlayerPersisted" so they last through death. The player is
 * told the first time an award is granted.
 */
public final class AdventureAwards {
    public static boolean has(ServerPlayer player, String id) {
        // A missing tag reads as empty, so an award that was never granted reads false.
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("axiom_awards").m_128471_(id);
    }

    public static void grant(ServerPlayer player, String id) {
        // Granting twice does nothing, so the player is told only once.
        if (has(player, id)) return;
        var root = player.getPersistentData();
        var persisted = root.m_128469_("PlayerPersisted");
        var awards = persisted.m_128469_("axiom_awards");
        awards.m_128379_(id, true);
        // A missing compound comes back as a new empty tag that its parent does not hold, so both
        // levels are written back.
        persisted.m_128365_("axiom_awards", awards);
        root.m_128365_("PlayerPersisted", persisted);
        player.m_213846_(Component.m_237115_("award.axiom." + id));
    }

    private AdventureAwards() {}
}
