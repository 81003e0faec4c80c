// Stand-in for brigadier's CommandNode (com.mojang.brigadier.tree), written from the mod's callers.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** One node of the command tree: a literal when type is null, otherwise an argument. */
public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public String name() {
        return name;
    }

    public ArgumentType<?> type() {
        return type;
    }

    public Command<S> command() {
        return command;
    }

    public void setCommand(Command<S> command) {
        this.command = command;
    }

    /** Adds a child; a second node of the same name merges into the first. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) {
            existing.command = node.command;
        }
        node.children.values().forEach(existing::addChild);
    }

    /** The literal child of that name, or null. */
    public CommandNode<S> child(String literal) {
        CommandNode<S> child = children.get(literal);
        return child != null && child.type == null ? child : null;
    }

    public Collection<CommandNode<S>> children() {
        return children.values();
    }
}
