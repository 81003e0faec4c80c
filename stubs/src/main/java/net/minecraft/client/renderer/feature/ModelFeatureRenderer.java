// Stand-in for the game's ModelFeatureRenderer (net.minecraft.client.renderer.feature), written from the mod's callers.
package net.minecraft.client.renderer.feature;

/** Holds the block-breaking overlay type handed to block-entity state extraction. */
public final class ModelFeatureRenderer {
    private ModelFeatureRenderer() {
    }

    /** The crack overlay of a block being broken; the stand-in breaks nothing, so it is null. */
    public record CrumblingOverlay(int progress) {
    }
}
