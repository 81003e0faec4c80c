// Stand-in for brigadier's CommandSyntaxException (com.mojang.brigadier.exceptions), written from the mod's callers.
package com.mojang.brigadier.exceptions;

/** A command line that does not parse: unknown word, incomplete command, bad argument. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
