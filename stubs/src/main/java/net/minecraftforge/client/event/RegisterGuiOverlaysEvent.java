// Stand-in for Forge RegisterGuiOverlaysEvent: members this mod calls, plain behaviour.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterGuiOverlaysEvent extends Event implements IModBusEvent {
    private final String namespace;
    public final List<NamedGuiOverlay> overlays = new ArrayList<>();

    public RegisterGuiOverlaysEvent(String namespace) {
        this.namespace = namespace;
    }

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        // Repeated ids are appended again here; Forge rejects an overlay id that is already
        // registered.
        overlays.add(new NamedGuiOverlay(new ResourceLocation(namespace, id), overlay));
    }
}
