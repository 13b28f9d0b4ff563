// Stand-in for Minecraft's AvatarRenderState: the per-frame state of a drawn player that b7_skills adjusts.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class AvatarRenderState {
    public int id;
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public LivingEntity.SwingDescription currentSwing;
    public float swingAnimation;
}
