/*
 * Client-side entry points that build the manual or construction screen from the live client
 * instance and pass it to m_91152_.
 */
package dev.axiom.industrial.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;

/** Client-only helpers that open the mod's screens. */
public final class ClientHooks {
    private ClientHooks() {}

    public static void openGuide() {
        Minecraft client = Minecraft.m_91087_();
        client.m_91152_(ManualNavigation.resume(client.f_91080_));
    }

    public static void openConstruction(InteractionHand hand) {
        Minecraft client = Minecraft.m_91087_();
        // Nothing opens unless a local player exists and its m_7500_ check passes.
        if (client.f_91074_ != null && client.f_91074_.m_7500_()) {
            client.m_91152_(new ConstructionScreen(hand));
        }
    }
}
