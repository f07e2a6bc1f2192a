// Stand-in for Mojang com.mojang.brigadier.exceptions.CommandSyntaxException: members this mod calls, plain behaviour.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        // A stack trace is never recorded; Brigadier's exception records one by default.
        super(message, null, false, false);
    }
}
