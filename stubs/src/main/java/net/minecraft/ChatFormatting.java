// Stand-in for the game's ChatFormatting (net.minecraft), written from the mod's callers.
package net.minecraft;

/** Chat text colours; the stand-in prints chat as plain text, so they change nothing shown. */
public enum ChatFormatting {
    GRAY, AQUA
}
