// Stand-in for the renderer's GlTexture (com.mojang.renderpearl.backend.opengl), written from the mod's callers.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.textures.GpuTexture;

import org.lwjgl.opengl.GL45C;

/** An immutable-storage 2D GL texture with nearest filtering. */
public class GlTexture extends GpuTexture {
    private final int id;

    public GlTexture(int internalFormat, int width, int height) {
        id = GL45C.glCreateTextures(GL45C.GL_TEXTURE_2D);
        GL45C.glTextureStorage2D(id, 1, internalFormat, width, height);
        GL45C.glTextureParameteri(id, GL45C.GL_TEXTURE_MIN_FILTER, GL45C.GL_NEAREST);
        GL45C.glTextureParameteri(id, GL45C.GL_TEXTURE_MAG_FILTER, GL45C.GL_NEAREST);
    }

    public int glId() {
        return id;
    }

    @Override
    public void close() {
        GL45C.glDeleteTextures(id);
    }
}
