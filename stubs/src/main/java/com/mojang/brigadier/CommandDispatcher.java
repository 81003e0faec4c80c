// Stand-in for brigadier's CommandDispatcher (com.mojang.brigadier), written from the mod's callers.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

/** A tree of literal and argument nodes; parses a command line word by word and runs it. */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** True when the first word of the line names a registered root command. */
    public boolean knows(String input) {
        return root.child(input.trim().split(" +")[0]) != null;
    }

    /**
     * Walks the tree with the space-separated words of the input. A literal child wins over an
     * argument child; an argument that fails to parse reports its own error.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.startsWith("/") ? input.substring(1) : input;
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        for (String word : line.trim().split(" +")) {
            CommandNode<S> next = node.child(word);
            if (next == null) {
                CommandSyntaxException failure = null;
                for (CommandNode<S> child : node.children()) {
                    if (child.type() == null) {
                        continue;
                    }
                    try {
                        arguments.put(child.name(), child.type().parse(word));
                        next = child;
                        break;
                    } catch (CommandSyntaxException e) {
                        failure = e;
                    }
                }
                if (next == null) {
                    throw failure != null ? failure : new CommandSyntaxException("Unknown command word: " + word);
                }
            }
            node = next;
        }
        if (node.command() == null) {
            throw new CommandSyntaxException("Incomplete command: " + line);
        }
        return node.command().run(new CommandContext<>(source, arguments));
    }
}
