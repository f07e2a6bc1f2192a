// Stand-in for Forge NamedGuiOverlay: members this mod calls, plain behaviour.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public record NamedGuiOverlay(ResourceLocation id, IGuiOverlay overlay) {
}
