// Stand-in for Forge ForgeGui: members this mod calls, plain behaviour.
package net.minecraftforge.client.gui.overlay;

public class ForgeGui {
}
