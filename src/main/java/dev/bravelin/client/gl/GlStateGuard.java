package dev.bravelin.client.gl;

import com.mojang.renderpearl.backend.opengl.GlStateManager;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL46C;
import org.lwjgl.system.MemoryStack;

/**
 * Saves the GL state the mod's passes change and puts it back on {@link #close()}, so the game's
 * renderer finds its state as it left it. Used as {@code try (GlStateGuard g = new GlStateGuard())};
 * guards nest, each restoring what it saw.
 *
 * <p>State the mod sets through the game's {@link GlStateManager} (framebuffer, depth, blend, cull
 * enable, colour mask, scissor test) is restored through it too, so its cache stays in step with
 * GL; the rest is restored with plain GL calls.
 */
public final class GlStateGuard implements AutoCloseable {
    private static final int SSBO_BINDINGS = 23;
    private static final int FIRST_UNIT = 16;
    private static final int UNITS = 8;

    private final int drawFramebuffer = GL46C.glGetInteger(GL46C.GL_DRAW_FRAMEBUFFER_BINDING);
    private final int readFramebuffer = GL46C.glGetInteger(GL46C.GL_READ_FRAMEBUFFER_BINDING);
    private final int[] viewport = new int[4];
    private final boolean scissor = GL46C.glIsEnabled(GL46C.GL_SCISSOR_TEST);
    private final int colorMask;
    private final boolean blend = GL46C.glIsEnabledi(GL46C.GL_BLEND, 0);
    private final int blendEquationRgb = GL46C.glGetInteger(GL46C.GL_BLEND_EQUATION_RGB);
    private final int blendEquationAlpha = GL46C.glGetInteger(GL46C.GL_BLEND_EQUATION_ALPHA);
    private final int blendSrcRgb = GL46C.glGetInteger(GL46C.GL_BLEND_SRC_RGB);
    private final int blendDstRgb = GL46C.glGetInteger(GL46C.GL_BLEND_DST_RGB);
    private final int blendSrcAlpha = GL46C.glGetInteger(GL46C.GL_BLEND_SRC_ALPHA);
    private final int blendDstAlpha = GL46C.glGetInteger(GL46C.GL_BLEND_DST_ALPHA);
    private final boolean depthMask = GL46C.glGetBoolean(GL46C.GL_DEPTH_WRITEMASK);
    private final boolean depthTest = GL46C.glIsEnabled(GL46C.GL_DEPTH_TEST);
    private final int depthFunc = GL46C.glGetInteger(GL46C.GL_DEPTH_FUNC);
    private final boolean cull = GL46C.glIsEnabled(GL46C.GL_CULL_FACE);
    private final int cullFace = GL46C.glGetInteger(GL46C.GL_CULL_FACE_MODE);
    private final int program = GL46C.glGetInteger(GL46C.GL_CURRENT_PROGRAM);
    private final int vertexArray = GL46C.glGetInteger(GL46C.GL_VERTEX_ARRAY_BINDING);
    private final int storageBuffer = GL46C.glGetInteger(GL46C.GL_SHADER_STORAGE_BUFFER_BINDING);
    private final int[] storageBuffers = new int[SSBO_BINDINGS];
    private final long[] storageStarts = new long[SSBO_BINDINGS];
    private final long[] storageSizes = new long[SSBO_BINDINGS];
    private final int activeTexture = GL46C.glGetInteger(GL46C.GL_ACTIVE_TEXTURE);
    private final int[] textures2D = new int[UNITS];
    private final int[] textures3D = new int[UNITS];
    private final int[] samplers = new int[UNITS];
    private final int imageTexture = GL46C.glGetIntegeri(GL46C.GL_IMAGE_BINDING_NAME, 0);
    private final int imageLevel = GL46C.glGetIntegeri(GL46C.GL_IMAGE_BINDING_LEVEL, 0);
    private final boolean imageLayered = GL46C.glGetBooleani(GL46C.GL_IMAGE_BINDING_LAYERED, 0);
    private final int imageLayer = GL46C.glGetIntegeri(GL46C.GL_IMAGE_BINDING_LAYER, 0);
    private final int imageAccess = GL46C.glGetIntegeri(GL46C.GL_IMAGE_BINDING_ACCESS, 0);
    private final int imageFormat = GL46C.glGetIntegeri(GL46C.GL_IMAGE_BINDING_FORMAT, 0);
    private final int drawIndirectBuffer = GL46C.glGetInteger(GL46C.GL_DRAW_INDIRECT_BUFFER_BINDING);
    private final int unpackBuffer = GL46C.glGetInteger(GL46C.GL_PIXEL_UNPACK_BUFFER_BINDING);

    /** Saves the state; the matching {@link #close()} restores it. */
    public GlStateGuard() {
        GL46C.glGetIntegerv(GL46C.GL_VIEWPORT, viewport);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer mask = stack.malloc(4);
            GL46C.glGetBooleanv(GL46C.GL_COLOR_WRITEMASK, mask);
            // The game's colour mask is one int: red 1, green 2, blue 4, alpha 8.
            int bits = 0;
            for (int i = 0; i < 4; i++) {
                bits |= mask.get(i) != 0 ? 1 << i : 0;
            }
            colorMask = bits;
        }
        for (int i = 0; i < SSBO_BINDINGS; i++) {
            storageBuffers[i] = GL46C.glGetIntegeri(GL46C.GL_SHADER_STORAGE_BUFFER_BINDING, i);
            storageStarts[i] = GL46C.glGetInteger64i(GL46C.GL_SHADER_STORAGE_BUFFER_START, i);
            storageSizes[i] = GL46C.glGetInteger64i(GL46C.GL_SHADER_STORAGE_BUFFER_SIZE, i);
        }
        // Texture bindings are read per active unit; the mod binds 2D and 3D textures only.
        for (int i = 0; i < UNITS; i++) {
            GL46C.glActiveTexture(GL46C.GL_TEXTURE0 + FIRST_UNIT + i);
            textures2D[i] = GL46C.glGetInteger(GL46C.GL_TEXTURE_BINDING_2D);
            textures3D[i] = GL46C.glGetInteger(GL46C.GL_TEXTURE_BINDING_3D);
            samplers[i] = GL46C.glGetInteger(GL46C.GL_SAMPLER_BINDING);
        }
        GL46C.glActiveTexture(activeTexture);
    }

    /** Restores the saved state. */
    @Override
    public void close() {
        if (drawFramebuffer == readFramebuffer) {
            GlStateManager._glBindFramebuffer(GL46C.GL_FRAMEBUFFER, drawFramebuffer);
        } else {
            GlStateManager._glBindFramebuffer(GL46C.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            GlStateManager._glBindFramebuffer(GL46C.GL_READ_FRAMEBUFFER, readFramebuffer);
        }
        GL46C.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        if (scissor) {
            GlStateManager._enableScissorTest();
        } else {
            GlStateManager._disableScissorTest();
        }
        GlStateManager._colorMask(colorMask);
        if (blend) {
            GlStateManager._enableBlend(0);
        } else {
            GlStateManager._disableBlend(0);
        }
        GlStateManager._blendEquationSeparate(blendEquationRgb, blendEquationAlpha);
        GlStateManager._blendFuncSeparate(blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha);
        GlStateManager._depthMask(depthMask);
        if (depthTest) {
            GlStateManager._enableDepthTest();
        } else {
            GlStateManager._disableDepthTest();
        }
        GlStateManager._depthFunc(depthFunc);
        if (cull) {
            GlStateManager._enableCull();
        } else {
            GlStateManager._disableCull();
        }
        GL46C.glCullFace(cullFace);
        GL46C.glUseProgram(program);
        GL46C.glBindVertexArray(vertexArray);
        for (int i = 0; i < SSBO_BINDINGS; i++) {
            // A whole-buffer binding reads back as size 0.
            if (storageBuffers[i] != 0 && storageSizes[i] > 0) {
                GL46C.glBindBufferRange(GL46C.GL_SHADER_STORAGE_BUFFER, i, storageBuffers[i],
                        storageStarts[i], storageSizes[i]);
            } else {
                GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, i, storageBuffers[i]);
            }
        }
        // Binding by index also moves the generic binding, so it goes back last.
        GL46C.glBindBuffer(GL46C.GL_SHADER_STORAGE_BUFFER, storageBuffer);
        for (int i = 0; i < UNITS; i++) {
            int unit = FIRST_UNIT + i;
            // Texture 0 clears every target of the unit; the saved ones are then bound again.
            GL46C.glBindTextureUnit(unit, 0);
            if (textures2D[i] != 0) {
                GL46C.glBindTextureUnit(unit, textures2D[i]);
            }
            if (textures3D[i] != 0) {
                GL46C.glBindTextureUnit(unit, textures3D[i]);
            }
            GL46C.glBindSampler(unit, samplers[i]);
        }
        GL46C.glBindImageTexture(0, imageTexture, imageLevel, imageLayered, imageLayer, imageAccess, imageFormat);
        GL46C.glBindBuffer(GL46C.GL_DRAW_INDIRECT_BUFFER, drawIndirectBuffer);
        GL46C.glBindBuffer(GL46C.GL_PIXEL_UNPACK_BUFFER, unpackBuffer);
    }

    /**
     * Runs an upload from client memory with tight rows: unpack alignment 1, no row, image or skip
     * offsets, and no pixel-unpack buffer (whose binding would turn the memory address into a buffer
     * offset). The previous unpack state is restored afterwards.
     */
    public static void withTightUnpack(Runnable upload) {
        int[] names = {GL46C.GL_UNPACK_ALIGNMENT, GL46C.GL_UNPACK_ROW_LENGTH, GL46C.GL_UNPACK_IMAGE_HEIGHT,
                GL46C.GL_UNPACK_SKIP_PIXELS, GL46C.GL_UNPACK_SKIP_ROWS, GL46C.GL_UNPACK_SKIP_IMAGES};
        int[] saved = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            saved[i] = GL46C.glGetInteger(names[i]);
            GL46C.glPixelStorei(names[i], i == 0 ? 1 : 0);
        }
        int buffer = GL46C.glGetInteger(GL46C.GL_PIXEL_UNPACK_BUFFER_BINDING);
        GL46C.glBindBuffer(GL46C.GL_PIXEL_UNPACK_BUFFER, 0);
        try {
            upload.run();
        } finally {
            GL46C.glBindBuffer(GL46C.GL_PIXEL_UNPACK_BUFFER, buffer);
            for (int i = 0; i < names.length; i++) {
                GL46C.glPixelStorei(names[i], saved[i]);
            }
        }
    }
}
