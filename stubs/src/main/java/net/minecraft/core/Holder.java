// Stand-in for the game's Holder (net.minecraft.core), written from the mod's callers.
package net.minecraft.core;

/** A registry entry. */
public record Holder<T>(T value) {
}
