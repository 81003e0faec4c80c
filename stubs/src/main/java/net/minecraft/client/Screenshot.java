// Stand-in for the game's Screenshot (net.minecraft.client), written from the mod's callers.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

import org.lwjgl.opengl.GL45C;
import org.lwjgl.system.MemoryUtil;

/** Writes a render target's colour as a PNG under the game directory's screenshots folder. */
public final class Screenshot {
    private Screenshot() {
    }

    /**
     * Reads the target's colour texture on the render thread and writes screenshots/name, keeping
     * one pixel in every downscale along each axis. The outcome goes to the callback.
     */
    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale,
                            Consumer<Component> callback) {
        if (target == null) {
            callback.accept(Component.literal("Couldn't save screenshot: no render target"));
            return;
        }
        int w = target.width;
        int h = target.height;
        ByteBuffer pixels = MemoryUtil.memAlloc(w * h * 4);
        try {
            GL45C.glPixelStorei(GL45C.GL_PACK_ALIGNMENT, 1);
            GL45C.glGetTextureImage(((GlTexture) target.getColorTexture()).glId(), 0, GL45C.GL_RGBA,
                GL45C.GL_UNSIGNED_BYTE, pixels);
            BufferedImage image = new BufferedImage(w / downscale, h / downscale, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    // GL rows start at the bottom.
                    int i = ((h - 1 - y * downscale) * w + x * downscale) * 4;
                    image.setRGB(x, y, (pixels.get(i) & 0xFF) << 16 | (pixels.get(i + 1) & 0xFF) << 8
                        | pixels.get(i + 2) & 0xFF);
                }
            }
            File file = new File(new File(gameDirectory, "screenshots"), name);
            file.getParentFile().mkdirs();
            ImageIO.write(image, "png", file);
            callback.accept(Component.literal("Saved screenshot as " + file.getName()));
        } catch (IOException | RuntimeException e) {
            callback.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        } finally {
            MemoryUtil.memFree(pixels);
        }
    }
}
