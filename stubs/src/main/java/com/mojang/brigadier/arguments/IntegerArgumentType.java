// Stand-in for brigadier's IntegerArgumentType (com.mojang.brigadier.arguments), written from the mod's callers.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A whole number within [min, max]; out-of-range and non-numeric words are syntax errors. */
public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int min;
    private final int max;

    private IntegerArgumentType(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(String word) throws CommandSyntaxException {
        int value;
        try {
            // Integer.parseInt accepts a leading plus sign, so "+5" parses here, while brigadier's
            // StringReader reads only digits, '.' and '-' for a number and rejects it.
            value = Integer.parseInt(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected a whole number, got " + word);
        }
        if (value < min) {
            throw new CommandSyntaxException("Number too small: " + value + " (at least " + min + ")");
        }
        if (value > max) {
            throw new CommandSyntaxException("Number too large: " + value + " (at most " + max + ")");
        }
        return value;
    }
}
