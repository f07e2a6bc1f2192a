// Stand-in for Forge NetworkHooks: members this mod calls, plain behaviour.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

public class NetworkHooks {
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        // Forge wraps this message in a vanilla packet on its play channel; this stub returns the
        // message itself.
        return new PlayMessages.SpawnEntity(entity);
    }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier) {
        openScreen(player, containerSupplier, buf -> {});
    }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, BlockPos pos) {
        openScreen(player, containerSupplier, buf -> buf.m_130064_(pos));
    }

    /**
     * Closes the current menu and opens the provider's menu with a fresh container id. A connected client
     * player gets its copy built from the extra data (and, for the local player, the registered screen)
     * before the server menu sends its contents.
     */
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.m_9236_().f_46443_) return;
        player.m_9230_();
        player.m_9217_();
        int openContainerId = player.f_8940_;
        FriendlyByteBuf extraData = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(extraData);
        AbstractContainerMenu menu = containerSupplier.m_7208_(openContainerId, player.m_150109_(), player);
        if (menu == null) return;
        // This stub builds the client menu directly, while Forge sends an open-container packet.
        // It also does not reject oversized extra data or post PlayerContainerEvent.Open, both of
        // which Forge does.
        if (player.clientPlayer != null) openOnClient(player.clientPlayer, menu.m_6772_(), openContainerId, containerSupplier.m_5446_(), extraData);
        player.f_36096_ = menu;
        player.m_143399_(menu);
    }

    private static <T extends AbstractContainerMenu> void openOnClient(Player client, MenuType<T> type, int containerId, Component title, FriendlyByteBuf extraData) {
        T menu = type.create(containerId, client.m_150109_(), extraData);
        client.f_36096_ = menu;
        if (ModLoader.physicalDist() != Dist.CLIENT) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != client) return;
        MenuScreens.getScreenFactory(type, minecraft, containerId, title)
                .ifPresent(factory -> minecraft.m_91152_(factory.m_96214_(menu, client.m_150109_(), title)));
    }
}
