/*
 * During client setup, binds three menu types to their screens and sets render layers for glass
 * and crop blocks, looked up by id in Axiom.BLOCK_MAP. The main machine menu type serves two
 * screens and picks EngineeringScreen or MachineScreen for each opened menu from its
 * engineeringLayout flag. The four glass blocks share one layer, and the three crops share
 * another.
 */
package dev.axiom.industrial.client;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.energy.BatteryRegistry;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "axiom", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientEvents
{
    private ClientEvents()
    {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event)
    {
        // enqueueWork defers these registrations to the main thread rather than running them on
        // the setup event's own thread.
        event.enqueueWork(() ->
        {
            MenuScreens.m_96206_(
                    Axiom.MENU.get(),
                    (menu, inventory, title) -> menu.engineeringLayout
                            ? new EngineeringScreen(menu, inventory, title)
                            : new MachineScreen(menu, inventory, title));
            MenuScreens.m_96206_(
                    Axiom.DIFFICULTY_MENU.get(),
                    (menu, inventory, title) -> new DifficultyScreen(menu, inventory, title));
            MenuScreens.m_96206_(
                    BatteryRegistry.MENU.get(),
                    (menu, inventory, title) -> new BatteryScreen(menu, inventory, title));
            for (String id : new String[]{"sterile_glass", "reactor_glass", "aquarium_glass", "reinforced_window"}) {
                ItemBlockRenderTypes.setRenderLayer(Axiom.BLOCK_MAP.get(id).get(), RenderType.m_110466_());
            }
            for (String id : new String[]{"hybrid_wheat_crop", "oilseed_crop", "flax_crop"}) {
                ItemBlockRenderTypes.setRenderLayer(Axiom.BLOCK_MAP.get(id).get(), RenderType.m_110463_());
            }
        });
    }
}
