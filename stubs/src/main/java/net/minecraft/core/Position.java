// Stand-in for the game's Position (net.minecraft.core), written from the mod's callers.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
