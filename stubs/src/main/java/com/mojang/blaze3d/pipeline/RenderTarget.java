// Stand-in for the game's RenderTarget (com.mojang.blaze3d.pipeline), written from the mod's callers.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import org.lwjgl.opengl.GL45C;

/** A framebuffer with an RGBA8 colour texture and a 32-bit float depth texture. */
public class RenderTarget implements AutoCloseable {
    public final int width;
    public final int height;
    private final GlTexture color;
    private final GlTexture depth;
    private final int framebuffer;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        color = new GlTexture(GL45C.GL_RGBA8, width, height);
        // This stub always creates and attaches the depth texture, whereas the game's RenderTarget
        // makes one only when it is built with depth enabled.
        depth = new GlTexture(GL45C.GL_DEPTH_COMPONENT32F, width, height);
        framebuffer = GL45C.glCreateFramebuffers();
        GL45C.glNamedFramebufferTexture(framebuffer, GL45C.GL_COLOR_ATTACHMENT0, color.glId(), 0);
        GL45C.glNamedFramebufferTexture(framebuffer, GL45C.GL_DEPTH_ATTACHMENT, depth.glId(), 0);
        int status = GL45C.glCheckNamedFramebufferStatus(framebuffer, GL45C.GL_FRAMEBUFFER);
        if (status != GL45C.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Render target incomplete: 0x" + Integer.toHexString(status));
        }
    }

    public GpuTexture getColorTexture() {
        return color;
    }

    public GpuTexture getDepthTexture() {
        return depth;
    }

    public int framebuffer() {
        return framebuffer;
    }

    @Override
    public void close() {
        GL45C.glDeleteFramebuffers(framebuffer);
        color.close();
        depth.close();
    }
}
