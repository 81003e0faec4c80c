/*
 * Collects each jelly block entity the renderer extracts into the per-frame JellyScene, with its
 * light coordinates, zero offset and not marked as carried. Nothing is submitted, because
 * JellyMesher builds the geometry from the scene in a separate pass.
 */
package dev.bravelin.client.jelly;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.bravelin.block.JellyBlockEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Collects jelly block entities into the {@link JellyScene}; the geometry
 * itself is drawn elsewhere, so nothing is submitted here.
 */
public class JellyRenderer implements BlockEntityRenderer<JellyBlockEntity, BlockEntityRenderState> {

    public JellyRenderer() {}

    @Override
    public BlockEntityRenderState createRenderState() {
        return new BlockEntityRenderState();
    }

    @Override
    public void extractRenderState(JellyBlockEntity blockEntity, BlockEntityRenderState state,
            float partialTicks, Vec3 cameraPosition, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTicks, cameraPosition, breakProgress);
        // materialOf yields null for states that are not jelly, and those are skipped, so only
        // jelly reaches the scene.
        final JellyField.Material material = JellyField.materialOf(blockEntity.getBlockState());
        if (material != null) {
            JellyField.noteDrawn();
            // A block entity sits at its own position, hence zero offsets and false;
            // piston-carried jelly is added by JellyPistonHook with the piston head's offsets
            // instead.
            JellyScene.add(blockEntity.getBlockPos(), material, blockEntity.getBlockState(),
                    state.lightCoords, 0.0F, 0.0F, 0.0F, false);
        }
    }

    @Override
    public void submit(BlockEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // No geometry is submitted here; the scene is drawn in a separate pass.
    }

    @Override
    public int getViewDistance() {
        // Entities beyond this distance are not extracted, so they never reach the scene.
        return 256;
    }
}
