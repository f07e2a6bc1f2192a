// Stand-in for Minecraft net.minecraft.server.Main: members this mod calls, plain behaviour.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.server.ServerLifecycleHooks;

/** The host: loads the mod as Forge does, starts a server with one operator player, ticks at 20/s and runs typed commands. */
public class Main {
    private static final String END = "\u0000end";

    public static MinecraftServer start() {
        ModLoader.load(Dist.DEDICATED_SERVER);
        return startServer(null);
    }

    /**
     * Starts a server with an overworld and logs in the operator "Player". A given {@code localClient}
     * connects a logging-in player's client before the login event, as single player's own client does.
     */
    public static MinecraftServer startServer(Consumer<ServerPlayer> localClient) {
        MinecraftServer server = new MinecraftServer();
        server.m_6846_().localClient = localClient;
        ServerLifecycleHooks.handleServerStarted(server);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        server.m_6846_().m_5749_(new GameProfile(PlayerList.offlineId("Player"), "Player"));
        server.m_6846_().login("Player");
        return server;
    }

    public static void main(String[] args) throws InterruptedException {
        MinecraftServer server = start();
        run(server, line -> false, () -> {});
    }

    /**
     * Ticks the server at 20 ticks a second and runs each typed line as the first player's command, unless
     * {@code input} takes it; {@code afterTick} runs after every server tick. Ends when standard input ends.
     */
    public static void run(MinecraftServer server, Predicate<String> input, Runnable afterTick) throws InterruptedException {
        ServerPlayer player = server.m_6846_().m_11314_().get(0);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
            lines.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.equals(END)) {
                    server.m_7041_();
                    return;
                }
                if (!line.isBlank() && !input.test(line.trim())) server.m_129892_().performPrefixedCommand(player.m_20203_(), line.trim());
            }
            server.tickServer();
            afterTick.run();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
    }
}
