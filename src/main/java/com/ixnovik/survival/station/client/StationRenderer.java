/*
 * Draws each station block entity as a baked model chosen by its kind and turned to face its
 * block's FACING. While the block is LIT, a second model is drawn over it at full brightness.
 * extractRenderState copies everything submit needs from the block entity and its block state into
 * a StationRenderState. submit then reads only that state and the two per-kind model maps that the
 * constructor builds once.
 */
package com.ixnovik.survival.station.client;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.station.StationBlock;
import com.ixnovik.survival.station.StationBlockEntity;
import com.ixnovik.survival.station.StationGeometry;
import com.ixnovik.survival.station.StationKind;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class StationRenderer implements BlockEntityRenderer<StationBlockEntity, StationRenderState> {
	private static final int FULL_BRIGHT = 0xF000F0;
	/**
	 * Both maps are filled for every StationKind in the constructor, so get(s.kind) in submit
	 * never returns null for a kind of that enum.
	 */
	private final Map<StationKind, StationModel> models = new EnumMap<>(StationKind.class), lights = new EnumMap<>(StationKind.class);
	/**
	 * Each kind bakes the same layer twice. The copy built with true goes into lights and is used
	 * only for the glowing pass.
	 */
	public StationRenderer(BlockEntityRendererProvider.Context c) { for (StationKind k : StationKind.values()) { models.put(k, new StationModel(c.bakeLayer(layer(k)), k, false)); lights.put(k, new StationModel(c.bakeLayer(layer(k)), k, true)); } }
	public static ModelLayerLocation layer(StationKind k) { return new ModelLayerLocation(DtcSurvivalMod.id(k.id()), "main"); }
	public static Identifier texture(StationKind k) { return DtcSurvivalMod.id("textures/entity/station/" + k.id() + ".png"); }
	@Override public StationRenderState createRenderState() { return new StationRenderState(); }
	/**
	 * Time wraps at 24000 ticks and adds the partial tick; with no level it stays 0. The flicker
	 * factor is 0.85 plus 0.15 times the product of two sines, so it runs from 0.7 to 1.0, which
	 * gives 178 to 255 per channel. When that product is 0, the channel value is 216 and glow is
	 * 0xFFD8D8D8. A missing FACING falls back to NORTH, a missing LIT counts as unlit, and working
	 * requires lit.
	 */
	@Override public void extractRenderState(StationBlockEntity b, StationRenderState s, float partial, Vec3 camera, ModelFeatureRenderer.@Nullable CrumblingOverlay breaking) { BlockEntityRenderer.super.extractRenderState(b, s, partial, camera, breaking); s.kind = b.kind(); s.facing = b.getBlockState().hasProperty(StationBlock.FACING) ? b.getBlockState().getValue(StationBlock.FACING) : Direction.NORTH; s.lit = b.getBlockState().hasProperty(StationBlock.LIT) && b.getBlockState().getValue(StationBlock.LIT); s.working = s.lit && b.working(); s.time = b.getLevel() == null ? 0 : (b.getLevel().getGameTime() % 24000L) + partial; int flicker = Mth.clamp((int) (255f * (0.85f + 0.15f * Mth.sin(s.time * 0.7f) * Mth.sin(s.time * 0.23f + 2f))), 0, 255); s.glow = 0xFF000000 | (flicker << 16) | (flicker << 8) | flicker; }
	/**
	 * Translating to the block centre before the yaw turn and back afterwards makes the model
	 * rotate in place. The lit pass uses FULL_BRIGHT instead of the world light and is tinted with
	 * the flicker colour.
	 */
	@Override public void submit(StationRenderState s, PoseStack p, SubmitNodeCollector q, CameraRenderState c) { p.pushPose(); p.translate(0.5f, 0, 0.5f); p.rotate(Axis.YP.rotationDegrees(StationGeometry.yawDegrees(s.facing))); p.translate(-0.5f, 0, -0.5f); q.submitModel(models.get(s.kind), s, p, RenderTypes.entityCutout(texture(s.kind)), s.lightCoords, OverlayTexture.NO_OVERLAY, -1, null, 0); if (s.breakProgress != null) q.submitCrumblingOverlay(models.get(s.kind), s, p, RenderTypes.entityCutout(texture(s.kind)), s.lightCoords, OverlayTexture.NO_OVERLAY, -1, s.breakProgress); if (s.lit) q.submitModel(lights.get(s.kind), s, p, RenderTypes.entityCutout(texture(s.kind)), FULL_BRIGHT, OverlayTexture.NO_OVERLAY, s.glow, null, 0); p.popPose(); }
	public boolean shouldRenderOffScreen() { return true; }
	public int getViewDistance() { return 64; }
	/**
	 * Render bounds are the block widened by 2 on each horizontal side and extended 3 blocks
	 * upward.
	 */
	@Override public AABB getRenderBoundingBox(StationBlockEntity b) { return new AABB(b.getBlockPos()).inflate(2.0, 0, 2.0).expandTowards(0, 3, 0); }
}
