package dev.bravelin.client.compat;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.api.v0.IrisApi;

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
        // Iris's classes are only touched when Iris is loaded.
        return IRIS_LOADED && IrisApi.getInstance().isShaderPackInUse();
    }
}
