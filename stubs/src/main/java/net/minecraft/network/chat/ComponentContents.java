// Stand-in for Minecraft net.minecraft.network.chat.ComponentContents: members this mod calls, plain behaviour.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The plain text of these contents (literal text, or the resolved translation). */
    String resolve();
}
