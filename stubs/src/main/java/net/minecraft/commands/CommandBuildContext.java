// Stand-in for the game's CommandBuildContext (net.minecraft.commands), written from the mod's callers.
package net.minecraft.commands;

/** What command builders may look registries up in; the mod's commands look nothing up. */
public final class CommandBuildContext {
}
