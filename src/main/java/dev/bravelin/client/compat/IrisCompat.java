package dev.bravelin.client.compat;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Tells the mod's renderers whether a shader pack draws the world, in which case they keep their
 * frame for a deferred draw instead of drawing into the main target.
 */
public final class IrisCompat {
    // Checked once: the set of loaded mods does not change while the game runs.
    private static final boolean IRIS_LOADED = FabricLoader.getInstance().isModLoaded("iris");

    private IrisCompat() {
    }

    /** True while a shader pack is in use; always false without a shader-pack mod. */
    public static boolean shaderPackInUse() {
        if (!IRIS_LOADED) {
            return false;
        }
        // The shader-pack path itself is not joined yet, so a loaded Iris still draws directly.
        return false;
    }
}
