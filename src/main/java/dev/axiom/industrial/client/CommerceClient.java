/*
 * A client-only setup hook on the mod event bus links the commerce menu type to a factory for its
 * TradeScreen.
 */
package dev.axiom.industrial.client;

import dev.axiom.industrial.commerce.CommerceRegistry;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "axiom", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CommerceClient {
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the binding to the main thread after parallel setup. The factory
        // builds a TradeScreen from the menu, inventory and title it is given.
        event.enqueueWork(() -> MenuScreens.m_96206_(
            CommerceRegistry.MENU.get(),
            (menu, inventory, title) -> new TradeScreen(menu, inventory, title)));
    }

    private CommerceClient() {}
}
