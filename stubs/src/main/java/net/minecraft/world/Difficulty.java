// Stand-in for the game's Difficulty (net.minecraft.world), written from the mod's callers.
package net.minecraft.world;

/** How hard the world is; the stand-in's flat worlds have no hostile mobs either way. */
public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
