// Stand-in for the game's Heightmap (net.minecraft.world.level.levelgen), written from the mod's callers.
package net.minecraft.world.level.levelgen;

/** Kinds of column height a level can be asked for. */
public final class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        /** The first block above every block that blocks motion (has a collision shape) or holds fluid. */
        MOTION_BLOCKING
    }
}
