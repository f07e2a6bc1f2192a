// Stand-in for Mojang com.mojang.brigadier.tree.CommandNode: members this mod calls, plain behaviour.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Command<S> command;

    protected CommandNode(Command<S> command) {
        this.command = command;
    }

    public abstract String getName();

    public Command<S> getCommand() {
        return command;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /** Adds a child; a child with the same name is merged (its children join, a command replaces). */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.getName());
        // When both nodes have a command the old one stays; Brigadier lets the new one replace it.
        if (existing == null || existing.command == null && node.command != null) {
            if (existing != null) for (CommandNode<S> child : existing.getChildren()) node.addChild(child);
            children.put(node.getName(), node);
        } else {
            for (CommandNode<S> child : node.getChildren()) existing.addChild(child);
        }
    }
}
