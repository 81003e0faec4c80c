// Stand-in for the game's PistonHeadRenderer (net.minecraft.client.renderer.blockentity), written from the mod's callers.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.PistonHeadRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.phys.Vec3;

/** A block moved by a piston: the moved state and where it is between its two cells. */
public class PistonHeadRenderer implements BlockEntityRenderer<PistonMovingBlockEntity, PistonHeadRenderState> {
    @Override
    public PistonHeadRenderState createRenderState() {
        return new PistonHeadRenderState();
    }

    /** The block sits at its destination and is drawn (1 - progress) of a block short of it. */
    @Override
    public void extractRenderState(PistonMovingBlockEntity blockEntity, PistonHeadRenderState state,
                                   float partialTicks, Vec3 cameraPosition,
                                   ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTicks, cameraPosition, breakProgress);
        state.block = blockEntity.getMovedState();
        Direction direction = blockEntity.getMovementDirection();
        float behind = blockEntity.getProgress(partialTicks) - 1.0F;
        state.xOffset = behind * direction.getStepX();
        state.yOffset = behind * direction.getStepY();
        state.zOffset = behind * direction.getStepZ();
    }

    @Override
    public void submit(PistonHeadRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
    }
}
