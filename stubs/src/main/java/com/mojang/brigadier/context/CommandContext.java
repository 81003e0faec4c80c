// Stand-in for brigadier's CommandContext (com.mojang.brigadier.context), written from the mod's callers.
package com.mojang.brigadier.context;

import java.util.Map;

/** The source that ran a command and the arguments parsed from its line. */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument: " + name);
        }
        return type.cast(value);
    }
}
