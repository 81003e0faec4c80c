// Stand-in for the game's GameType (net.minecraft.world.level), written from the mod's callers.
package net.minecraft.world.level;

/** A player's game mode. */
public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
