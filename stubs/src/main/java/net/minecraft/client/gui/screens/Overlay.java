// Stand-in for Minecraft Overlay: members this mod calls, plain behaviour.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

public abstract class Overlay implements Renderable {
}
