// Stand-in for the renderer's GpuTexture (com.mojang.renderpearl.api.textures), written from the mod's callers.
package com.mojang.renderpearl.api.textures;

/** A texture on the GPU, whatever the backend. */
public abstract class GpuTexture implements AutoCloseable {
    @Override
    public abstract void close();
}
