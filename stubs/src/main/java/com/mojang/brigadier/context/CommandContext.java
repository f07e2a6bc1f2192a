// Stand-in for Mojang com.mojang.brigadier.context.CommandContext: members this mod calls, plain behaviour.
package com.mojang.brigadier.context;

public class CommandContext<S> {
    /**
     * Holds only the source; Brigadier's context also carries the input and parsed arguments.
     */
    private final S source;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
