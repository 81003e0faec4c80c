// Stand-in for the game's SoundEvents (net.minecraft.sounds), written from the mod's callers.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/**
 * Holds only the five sounds its callers use; unlike the game's SoundEvents, none of them is
 * entered in a sound registry.
 */
public final class SoundEvents {
    public static final SoundEvent BUCKET_FILL = of("item.bucket.fill");
    public static final SoundEvent BUCKET_FILL_LAVA = of("item.bucket.fill_lava");
    public static final SoundEvent BUCKET_EMPTY = of("item.bucket.empty");
    public static final SoundEvent BUCKET_EMPTY_LAVA = of("item.bucket.empty_lava");
    public static final SoundEvent LEVER_CLICK = of("block.lever.click");

    private SoundEvents() {
    }

    private static SoundEvent of(String name) {
        return new SoundEvent(Identifier.withDefaultNamespace(name));
    }
}
