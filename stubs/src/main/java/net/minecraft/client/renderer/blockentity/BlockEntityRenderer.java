// Stand-in for the game's BlockEntityRenderer (net.minecraft.client.renderer.blockentity), written from the mod's callers.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** Extracts a block entity's state each frame within its view distance, then submits it. */
public interface BlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState> {
    S createRenderState();

    /** Fills the position, state and packed light of the block, from the client's level. */
    default void extractRenderState(T blockEntity, S state, float partialTicks, Vec3 cameraPosition,
                                    ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        state.blockPos = blockEntity.getBlockPos();
        state.blockState = blockEntity.getBlockState();
        ClientLevel level = Minecraft.getInstance().level;
        state.lightCoords = level == null ? 0
            : level.getBrightness(LightLayer.BLOCK, state.blockPos) << 4
                | level.getBrightness(LightLayer.SKY, state.blockPos) << 20;
    }

    void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera);

    /** Blocks from the camera within which the state is extracted. */
    default int getViewDistance() {
        return 64;
    }
}
