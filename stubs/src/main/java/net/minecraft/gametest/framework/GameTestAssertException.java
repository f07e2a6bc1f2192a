// Stand-in for Minecraft net.minecraft.gametest.framework.GameTestAssertException: members this mod calls, plain behaviour.
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
