// Stand-in for the game's FluidState (net.minecraft.world.level.material), written from the mod's callers.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public record FluidState(Fluid getType) {
    /** How high a source fills its block. */
    public static final float SOURCE_HEIGHT = 8 / 9f;

    public boolean isEmpty() {
        return getType == Fluids.EMPTY;
    }

    public boolean is(TagKey<Fluid> tag) {
        return getType.is(tag);
    }

    public float getOwnHeight() {
        return isEmpty() ? 0 : SOURCE_HEIGHT;
    }
}
