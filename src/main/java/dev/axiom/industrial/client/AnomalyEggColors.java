/*
 * Registers, at lowest priority on the client mod bus, an item colour handler for five spawn eggs,
 * looked up by id in Axiom.ITEM_MAP. The handler returns 0xFFFFFF for every tint index, so each
 * layer is drawn with its texture colours unchanged.
 */
package dev.axiom.industrial.client;

import dev.axiom.industrial.Axiom;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "axiom", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AnomalyEggColors
{
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void register(RegisterColorHandlersEvent.Item event)
    {
        for (String id : new String[]{"lab_mutant_spawn_egg", "security_sentinel_spawn_egg", "scrap_crawler_spawn_egg", "spore_carrier_spawn_egg", "arc_warden_spawn_egg"}) {
            event.register((stack, tintIndex) -> 0xFFFFFF, Axiom.ITEM_MAP.get(id).get());
        }
    }

    private AnomalyEggColors()
    {
    }
}
