// Stand-in for the renderer's GlStateManager (com.mojang.renderpearl.backend.opengl), written from the mod's callers.
package com.mojang.renderpearl.backend.opengl;

import org.lwjgl.opengl.GL30C;

/**
 * Caches the GL state the renderer sets and skips calls that would not change it. Code that
 * changes this state with raw GL must restore it, or later cached calls go wrong.
 */
public final class GlStateManager {
    private static boolean scissor;
    private static int colorMask = 15;
    private static final boolean[] BLEND = new boolean[8];
    private static int srcRgb = GL30C.GL_ONE, dstRgb = GL30C.GL_ZERO, srcAlpha = GL30C.GL_ONE, dstAlpha = GL30C.GL_ZERO;
    private static int eqRgb = GL30C.GL_FUNC_ADD, eqAlpha = GL30C.GL_FUNC_ADD;
    private static boolean depthMask = true;
    private static boolean depthTest;
    private static int depthFunc = GL30C.GL_LESS;
    private static boolean cull;
    private static int drawFramebuffer;
    private static int readFramebuffer;

    private GlStateManager() {
    }

    public static void _enableScissorTest() {
        if (!scissor) {
            scissor = true;
            GL30C.glEnable(GL30C.GL_SCISSOR_TEST);
        }
    }

    public static void _disableScissorTest() {
        if (scissor) {
            scissor = false;
            GL30C.glDisable(GL30C.GL_SCISSOR_TEST);
        }
    }

    /** Bits 1, 2, 4, 8: red, green, blue, alpha writes. */
    public static void _colorMask(int mask) {
        if (mask != colorMask) {
            colorMask = mask;
            GL30C.glColorMask((mask & 1) != 0, (mask & 2) != 0, (mask & 4) != 0, (mask & 8) != 0);
        }
    }

    public static void _enableBlend(int buffer) {
        if (!BLEND[buffer]) {
            BLEND[buffer] = true;
            GL30C.glEnablei(GL30C.GL_BLEND, buffer);
        }
    }

    public static void _disableBlend(int buffer) {
        if (BLEND[buffer]) {
            BLEND[buffer] = false;
            GL30C.glDisablei(GL30C.GL_BLEND, buffer);
        }
    }

    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        if (srcRgb != GlStateManager.srcRgb || dstRgb != GlStateManager.dstRgb
            || srcAlpha != GlStateManager.srcAlpha || dstAlpha != GlStateManager.dstAlpha) {
            GlStateManager.srcRgb = srcRgb;
            GlStateManager.dstRgb = dstRgb;
            GlStateManager.srcAlpha = srcAlpha;
            GlStateManager.dstAlpha = dstAlpha;
            GL30C.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
        }
    }

    public static void _blendEquationSeparate(int rgb, int alpha) {
        if (rgb != eqRgb || alpha != eqAlpha) {
            eqRgb = rgb;
            eqAlpha = alpha;
            GL30C.glBlendEquationSeparate(rgb, alpha);
        }
    }

    public static void _depthMask(boolean mask) {
        if (mask != depthMask) {
            depthMask = mask;
            GL30C.glDepthMask(mask);
        }
    }

    public static void _enableDepthTest() {
        if (!depthTest) {
            depthTest = true;
            GL30C.glEnable(GL30C.GL_DEPTH_TEST);
        }
    }

    public static void _disableDepthTest() {
        if (depthTest) {
            depthTest = false;
            GL30C.glDisable(GL30C.GL_DEPTH_TEST);
        }
    }

    public static void _depthFunc(int func) {
        if (func != depthFunc) {
            depthFunc = func;
            GL30C.glDepthFunc(func);
        }
    }

    public static void _enableCull() {
        if (!cull) {
            cull = true;
            GL30C.glEnable(GL30C.GL_CULL_FACE);
        }
    }

    public static void _disableCull() {
        if (cull) {
            cull = false;
            GL30C.glDisable(GL30C.GL_CULL_FACE);
        }
    }

    /** GL_FRAMEBUFFER binds both the draw and the read framebuffer. */
    public static void _glBindFramebuffer(int target, int framebuffer) {
        boolean draw = target != GL30C.GL_READ_FRAMEBUFFER;
        boolean read = target != GL30C.GL_DRAW_FRAMEBUFFER;
        if ((draw && framebuffer != drawFramebuffer) || (read && framebuffer != readFramebuffer)) {
            GL30C.glBindFramebuffer(target, framebuffer);
            if (draw) {
                drawFramebuffer = framebuffer;
            }
            if (read) {
                readFramebuffer = framebuffer;
            }
        }
    }
}
