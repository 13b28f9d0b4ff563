// Stand-in for NeoForge's RenderPlayerEvent: posted around drawing a player (nothing is drawn here).
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderPlayerEvent<S extends AvatarRenderState> extends Event {
    private final S renderState;
    private final PoseStack poseStack;
    private final float partialTick;

    /**
     * No renderer, buffer source or packed light is carried here, unlike NeoForge's event, which
     * exposes those too.
     */
    protected RenderPlayerEvent(S renderState, PoseStack poseStack, float partialTick) {
        this.renderState = renderState;
        this.poseStack = poseStack;
        this.partialTick = partialTick;
    }

    public S getRenderState() { return renderState; }
    public PoseStack getPoseStack() { return poseStack; }
    public float getPartialTick() { return partialTick; }

    public static final class Pre<S extends AvatarRenderState> extends RenderPlayerEvent<S> implements ICancellableEvent {
        public Pre(S renderState, PoseStack poseStack, float partialTick) {
            super(renderState, poseStack, partialTick);
        }
    }
}
