// Stand-in for the renderer's GlDevice (com.mojang.renderpearl.backend.opengl), written from the mod's callers.
package com.mojang.renderpearl.backend.opengl;

import org.lwjgl.opengl.GL;
import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLVideo;

/**
 * The GL context of a window, made current on the calling thread. The constructor's
 * SDLVideo.SDL_GL_CreateContext call is what the mod's GlDeviceMixin wraps.
 */
public class GlDevice implements AutoCloseable {
    private final long window;
    private final long context;

    GlDevice(long window) {
        this.window = window;
        this.context = SDLVideo.SDL_GL_CreateContext(window);
        if (context == 0L) {
            throw new IllegalStateException("Could not create an OpenGL context: " + SDLError.SDL_GetError());
        }
        SDLVideo.SDL_GL_MakeCurrent(window, context);
        SDLVideo.SDL_GL_SetSwapInterval(0);
        GL.createCapabilities();
    }

    public void swap() {
        SDLVideo.SDL_GL_SwapWindow(window);
    }

    @Override
    public void close() {
        GL.setCapabilities(null);
        SDLVideo.SDL_GL_DestroyContext(context);
        SDLVideo.SDL_DestroyWindow(window);
    }
}
