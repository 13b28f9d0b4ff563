/*
 * Draws the publication held by a placed-publication block entity as a flat item lying on the
 * block's floor, turned to the block entity's yaw. Each frame extractRenderState copies the yaw
 * and resolves the item model into a reusable render state. Later, submit reads only that state to
 * queue the model, so submit never touches the block entity itself.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.block.entity.PlacedPublicationBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class PlacedPublicationRenderer implements BlockEntityRenderer<PlacedPublicationBlockEntity, PlacedPublicationRenderState> {
    private final ItemModelResolver itemModelResolver;

    public PlacedPublicationRenderer(BlockEntityRendererProvider.Context context) {
        itemModelResolver = context.itemModelResolver();
    }

    @Override
    public PlacedPublicationRenderState createRenderState() {
        return new PlacedPublicationRenderState();
    }

    @Override
    public void extractRenderState(
            PlacedPublicationBlockEntity blockEntity,
            PlacedPublicationRenderState state,
            float partialTicks,
            Vec3 cameraPosition,
            ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay) {
        // The base extraction fills the shared render-state fields, including the light value that
        // submit later passes to the model.
        BlockEntityRenderer.super.extractRenderState(
                blockEntity,
                state,
                partialTicks,
                cameraPosition,
                crumblingOverlay);
        state.yawDegrees = blockEntity.yawDegrees();
        // The block position's hash is the seed, so a given block gets the same seed every frame
        // and its model choice stays stable; no entity is supplied.
        itemModelResolver.updateForTopItem(
                state.publication,
                blockEntity.publicationView(),
                ItemDisplayContext.NONE,
                blockEntity.getLevel(),
                null,
                blockEntity.getBlockPos().hashCode());
    }

    @Override
    public void submit(
            PlacedPublicationRenderState state,
            PoseStack poseStack,
            SubmitNodeCollector collector,
            CameraRenderState cameraRenderState) {
        // Returning before pushPose keeps the pose stack balanced when there is nothing to draw.
        if (state.publication.isEmpty()) {
            return;
        }

        poseStack.pushPose();
        // Moves to the centre of the block on x and z, just above its bottom face.
        poseStack.translate(0.5D, 0.035D, 0.5D);
        poseStack.rotate(Axis.YP.rotationDegrees(state.yawDegrees));
        // Applied after the yaw, so in model space the item is first laid flat and then spun about
        // the vertical axis; swapping the two rotations would tilt the item instead of turning it
        // on the floor.
        poseStack.rotate(Axis.XP.rotationDegrees(90.0F));
        state.publication.submit(
                poseStack,
                collector,
                state.lightCoords,
                OverlayTexture.NO_OVERLAY,
                0);
        poseStack.popPose();
    }
}
