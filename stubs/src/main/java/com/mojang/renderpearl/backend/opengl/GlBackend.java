// Stand-in for the renderer's GlBackend (com.mojang.renderpearl.backend.opengl), written from the mod's callers.
package com.mojang.renderpearl.backend.opengl;

import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLInit;
import org.lwjgl.sdl.SDLVideo;

/**
 * Opens the game's SDL3 window for an OpenGL 3.3 core context. The GL attributes go through
 * SDLVideo.SDL_GL_SetAttribute inside createWindow, where the mod's GlBackendMixin wraps them.
 */
public class GlBackend {
    /** SDL3's numbering of the GL attributes. */
    private static final int CONTEXT_MAJOR_VERSION = 17;
    private static final int CONTEXT_MINOR_VERSION = 18;
    private static final int CONTEXT_PROFILE_MASK = 20;
    private static final int CONTEXT_PROFILE_CORE = 1;

    public long createWindow(String title, int width, int height) {
        if (!SDLInit.SDL_Init(SDLInit.SDL_INIT_VIDEO)) {
            throw new IllegalStateException("SDL_Init failed: " + SDLError.SDL_GetError());
        }
        SDLVideo.SDL_GL_SetAttribute(CONTEXT_MAJOR_VERSION, 3);
        SDLVideo.SDL_GL_SetAttribute(CONTEXT_MINOR_VERSION, 3);
        SDLVideo.SDL_GL_SetAttribute(CONTEXT_PROFILE_MASK, CONTEXT_PROFILE_CORE);
        long window = SDLVideo.SDL_CreateWindow(title, width, height, SDLVideo.SDL_WINDOW_OPENGL);
        if (window == 0L) {
            throw new IllegalStateException("SDL_CreateWindow failed: " + SDLError.SDL_GetError());
        }
        return window;
    }

    public GlDevice createDevice(long window) {
        return new GlDevice(window);
    }
}
