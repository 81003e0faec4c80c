// Stand-in for the shader-pack mod Iris's public API (net.irisshaders.iris.api.v0), written from the mod's caller.
// Iris cannot be had here: -Dbravelin.shaderPack=true plays a loaded Iris with a shader pack in use.
package net.irisshaders.iris.api.v0;

/** What Iris tells other mods. */
public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private IrisApi() {
    }

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    /** True while a shader pack draws the world. */
    public boolean isShaderPackInUse() {
        return Boolean.getBoolean("bravelin.shaderPack");
    }
}
