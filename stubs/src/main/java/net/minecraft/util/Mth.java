// Stand-in for the game's Mth (net.minecraft.util), written from the mod's callers.
package net.minecraft.util;

/** Small maths helpers. */
public final class Mth {
    private Mth() {
    }

    /** The largest whole number not above the value (so -0.5 gives -1). */
    public static int floor(double value) {
        return (int) Math.floor(value);
    }
}
