package dev.bravelin.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.backend.opengl.GlBackend;

import dev.bravelin.client.gl.GlContextVersion;

import org.lwjgl.sdl.SDLVideo;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Requests an OpenGL 4.6 context when the window is created, recording the major and minor
 * version the backend asked for so they can be used as a fallback.
 */
@Mixin(GlBackend.class)
public abstract class GlBackendMixin {
    /**
     * Every attribute call in createWindow passes through here. Only the context's major and minor
     * version are changed; the rest pass through unchanged.
     */
    @WrapOperation(method = "createWindow",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/sdl/SDLVideo;SDL_GL_SetAttribute(II)Z"))
    private boolean bravelin$requestModernContext(final int attr, final int value,
                                                 final Operation<Boolean> original) {
        if (attr == SDLVideo.SDL_GL_CONTEXT_MAJOR_VERSION) {
            // Each call records one half of the version and keeps the other half already recorded,
            // so the two calls can come in either order.
            GlContextVersion.recordVanilla(value, GlContextVersion.vanillaMinor());
            // The backend's value is only recorded. SDL receives 4 instead.
            return original.call(attr, 4);
        }
        if (attr == SDLVideo.SDL_GL_CONTEXT_MINOR_VERSION) {
            GlContextVersion.recordVanilla(GlContextVersion.vanillaMajor(), value);
            return original.call(attr, 6);
        }
        return original.call(attr, value);
    }
}
