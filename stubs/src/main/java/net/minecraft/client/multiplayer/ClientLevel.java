// Stand-in for Minecraft ClientLevel: members this mod calls, plain behaviour.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension) {
        super(dimension, true);
        this.connection = connection;
    }

    @Override
    public RegistryAccess m_9598_() {
        return connection.m_105152_();
    }

    @Override
    public RecipeManager m_7465_() {
        return connection.m_105141_();
    }

    public Iterable<Entity> m_104735_() {
        return allEntities();
    }
}
