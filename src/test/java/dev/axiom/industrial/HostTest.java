package dev.axiom.industrial;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;

/** Starts a fresh server through the host before each test: its overworld and its logged-in player. */
public abstract class HostTest {
    protected MinecraftServer server;
    protected ServerLevel level;
    protected ServerPlayer player;

    @BeforeEach
    void startHost() {
        server = Main.start();
        level = server.m_129783_();
        // Index 0 is the player the host starts with; players that tests log in later come after
        // it.
        player = server.m_6846_().m_11314_().get(0);
    }
}
