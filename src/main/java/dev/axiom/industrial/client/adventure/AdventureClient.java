/*
 * Hooks the adventure entities into client rendering on the mod event bus, and only on the client
 * side. One handler gives each of five registered entity types its own AnomalyRenderer, bound to a
 * matching AnomalyMob.Kind. The other registers a layer definition for every Kind, built from
 * AnomalyGeometry.
 */
package dev.axiom.industrial.client.adventure;

import dev.axiom.industrial.adventure.AdventureRegistry;
import dev.axiom.industrial.adventure.AnomalyMob;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "axiom",
        bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class AdventureClient {
    @SubscribeEvent
    public static void renderers(final EntityRenderersEvent.RegisterRenderers event) {
        // Each renderer receives a fixed Kind, so the entity type and the Kind passed here must
        // stay paired.
        event.registerEntityRenderer(
                AdventureRegistry.MUTANT.get(),
                context -> new AnomalyRenderer<>(context, AnomalyMob.Kind.LAB_MUTANT));
        event.registerEntityRenderer(
                AdventureRegistry.SENTINEL.get(),
                context -> new AnomalyRenderer<>(context, AnomalyMob.Kind.SECURITY_SENTINEL));
        event.registerEntityRenderer(
                AdventureRegistry.CRAWLER.get(),
                context -> new AnomalyRenderer<>(context, AnomalyMob.Kind.SCRAP_CRAWLER));
        event.registerEntityRenderer(
                AdventureRegistry.SPORE_CARRIER.get(),
                context -> new AnomalyRenderer<>(context, AnomalyMob.Kind.SPORE_CARRIER));
        event.registerEntityRenderer(
                AdventureRegistry.ARC_WARDEN.get(),
                context -> new AnomalyRenderer<>(context, AnomalyMob.Kind.ARC_WARDEN));
    }

    @SubscribeEvent
    public static void layers(final EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Loops over every Kind value, so a new Kind gets a layer here without any change, though
        // it still needs its own renderer registration above.
        for (AnomalyMob.Kind kind : AnomalyMob.Kind.values()) {
            event.registerLayerDefinition(
                    AnomalyRenderer.layer(kind),
                    () -> AnomalyGeometry.definition(kind).layer());
        }
    }

    private AdventureClient() {}
}
