/*
 * Adds a client key binding that switches the assembled-model setting on or off and tells the
 * player the new mode. The binding is registered on the mod bus. The nested Input class handles
 * presses at the end of each client tick on the game event bus. Each press inverts
 * ASSEMBLED_MODELS, which the structure renderer's tick picks up as a setting change.
 */
package dev.axiom.industrial.client.effects;

import com.mojang.blaze3d.platform.InputConstants;

import dev.axiom.industrial.effects.EffectsClientConfig;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Key binding that toggles the assembled-model setting and reports the new
 * mode to the player.
 */
@Mod.EventBusSubscriber(modid = "axiom", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class AssemblyInspectionKey {
    /**
     * Translation keys for the binding name and category, with F8 as the default key.
     */
    public static final KeyMapping INSPECT = new KeyMapping(
            "key.axiom.assembly_inspection",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F8,
            "key.categories.axiom.construction");

    @SubscribeEvent
    public static void register(final RegisterKeyMappingsEvent event) {
        event.register(INSPECT);
    }

    /**
     * Registered separately because client ticks arrive on the game event bus, not the mod bus.
     */
    @Mod.EventBusSubscriber(modid = "axiom",
            value = Dist.CLIENT)
    public static final class Input {
        @SubscribeEvent
        public static void tick(final TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            final Minecraft mc = Minecraft.m_91087_();
            // Each loop pass handles one pending press, so two presses in one tick toggle the
            // setting twice.
            while (INSPECT.m_90859_()) {
                // Ignore the key while a screen is open.
                if (mc.f_91074_ != null && mc.f_91080_ == null) {
                    final boolean assembled = !EffectsClientConfig.ASSEMBLED_MODELS.get();
                    EffectsClientConfig.ASSEMBLED_MODELS.set(assembled);
                    // The message key is picked from the value just stored.
                    mc.f_91074_.m_5661_(Component.m_237115_(assembled
                            ? "message.axiom.assembly.enabled"
                            : "message.axiom.assembly.inspection"), true);
                }
            }
        }
    }

    private AssemblyInspectionKey() {
    }
}
