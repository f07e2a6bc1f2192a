// Stand-in for Minecraft net.minecraft.network.chat.FormattedText: members this mod calls, plain behaviour.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
