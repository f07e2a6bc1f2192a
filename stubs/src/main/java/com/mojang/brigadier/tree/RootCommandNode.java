// Stand-in for Mojang com.mojang.brigadier.tree.RootCommandNode: members this mod calls, plain behaviour.
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null);
    }

    @Override
    public String getName() {
        return "";
    }
}
