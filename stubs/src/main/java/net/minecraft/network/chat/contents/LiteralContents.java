// Stand-in for Minecraft net.minecraft.network.chat.contents.LiteralContents: members this mod calls, plain behaviour.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record LiteralContents(String text) implements ComponentContents {
    @Override
    public String resolve() {
        return text;
    }
}
