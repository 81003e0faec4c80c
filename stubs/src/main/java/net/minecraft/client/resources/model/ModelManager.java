// Stand-in for the game's ModelManager (net.minecraft.client.resources.model), written from the mod's callers.
package net.minecraft.client.resources.model;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The block models the stand-in knows: one texture per block, read from
 * assets/&lt;namespace&gt;/textures/block/&lt;path&gt;.png on the class path. A block without a
 * texture has an opaque one.
 */
public class ModelManager {
    private final BlockStateModelSet blockStateModels = new BlockStateModelSet();

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModels;
    }

    /** The model of each block state. */
    public static class BlockStateModelSet {
        private final Map<Block, Material> materials = new HashMap<>();

        /** The texture particles of the block use, which is its only texture here. */
        public Material getParticleMaterial(BlockState state) {
            return materials.computeIfAbsent(state.getBlock(), BlockStateModelSet::load);
        }

        /** Reads the texture named by the description id "block.namespace.path". */
        private static Material load(Block block) {
            String[] id = block.getDescriptionId().split("\\.", 3);
            String path = "assets/" + id[1] + "/textures/block/" + id[2] + ".png";
            boolean translucent = false;
            try (InputStream in = ModelManager.class.getClassLoader().getResourceAsStream(path)) {
                BufferedImage image = in == null ? null : ImageIO.read(in);
                for (int y = 0; image != null && y < image.getHeight() && !translucent; y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        int alpha = image.getRGB(x, y) >>> 24;
                        if (alpha > 0 && alpha < 255) {
                            translucent = true;
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return new Material(new Sprite(new Transparency(translucent)));
        }
    }

    /** A texture reference. */
    public record Material(Sprite sprite) {
    }

    /** A texture in the atlas. */
    public record Sprite(Transparency transparency) {
    }

    /** Whether a texture has pixels that are neither fully clear nor fully opaque. */
    public record Transparency(boolean hasTranslucent) {
    }
}
