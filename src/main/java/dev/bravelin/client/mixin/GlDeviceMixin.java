/*
 * Wraps the SDL context creation in the GL device's constructor so that a failed request gets one
 * more try with the version the backend first asked for.
 */
package dev.bravelin.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.bravelin.BraveLin;
import dev.bravelin.client.gl.GlContextVersion;

import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLVideo;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * If the 4.6 context cannot be created, logs the SDL error, restores the recorded vanilla
 * version attributes and tries again.
 */
@Mixin(targets = "com.mojang.renderpearl.backend.opengl.GlDevice")
public abstract class GlDeviceMixin {
    @WrapOperation(method = "<init>",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/sdl/SDLVideo;SDL_GL_CreateContext(J)J"))
    private long bravelin$createContextWithFallback(final long window,
                                                   final Operation<Long> original) {
        // SDL returns a zero handle when it cannot create the context, so any other value is
        // handed back as is.
        final long context = original.call(window);
        if (context != 0L) {
            return context;
        }

        BraveLin.LOGGER.warn("OpenGL {}.{} context unavailable ({}), falling back to {}.{}",
            4, 6, SDLError.SDL_GetError(),
            GlContextVersion.vanillaMajor(), GlContextVersion.vanillaMinor());
        // SDL reads these attributes when the context is created, so they have to be reset before
        // the second call; the values are the ones GlBackendMixin recorded during createWindow.
        SDLVideo.SDL_GL_SetAttribute(SDLVideo.SDL_GL_CONTEXT_MAJOR_VERSION,
            GlContextVersion.vanillaMajor());
        SDLVideo.SDL_GL_SetAttribute(SDLVideo.SDL_GL_CONTEXT_MINOR_VERSION,
            GlContextVersion.vanillaMinor());
        // If this second attempt also fails, its zero result goes to the constructor unchanged;
        // there is no further retry.
        return original.call(window);
    }
}
