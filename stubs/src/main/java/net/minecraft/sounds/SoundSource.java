// Stand-in for the game's SoundSource (net.minecraft.sounds), written from the mod's callers.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, BLOCKS, PLAYERS, NEUTRAL, AMBIENT
}
