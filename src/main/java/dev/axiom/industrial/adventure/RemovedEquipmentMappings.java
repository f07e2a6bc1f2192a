/*
 * Listens on the Forge event bus for missing registry mappings and tells the game to ignore six
 * removed item ids in the axiom namespace, so saves that still list them can load.
 */
package dev.axiom.industrial.adventure;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.MissingMappingsEvent;

/** Ignores missing mappings for removed legacy equipment items so saves that still reference them keep loading. */
@Mod.EventBusSubscriber(modid = "axiom", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RemovedEquipmentMappings {
    /**
     * Holds only the path part of each id, without a namespace; the event query below already
     * limits mappings to axiom items.
     */
    private static final Set<String> REMOVED = Set.of(
            "industrial_pistol",
            "industrial_carbine",
            "industrial_shotgun",
            "pistol_cartridge",
            "rifle_cartridge",
            "shotgun_shell");

    @SubscribeEvent
    public static void missingItems(MissingMappingsEvent event) {
        for (MissingMappingsEvent.Mapping<Item> mapping : event.getMappings(Registries.f_256913_, "axiom")) {
            // Any other missing axiom item is left alone, so it still goes through the default
            // missing-mapping handling.
            if (REMOVED.contains(mapping.getKey().m_135815_())) {
                mapping.ignore();
            }
        }
    }

    private RemovedEquipmentMappings() {
    }
}
