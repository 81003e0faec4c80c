// Stand-in for the game's DataFixTypes (net.minecraft.util.datafix), written from the mod's callers.
// Nothing is upgraded here: saved data is read as written.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_COMMAND_STORAGE
}
