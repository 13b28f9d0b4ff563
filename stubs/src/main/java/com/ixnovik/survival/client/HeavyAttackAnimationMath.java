// Stand-in for the sibling mod b7_survival's HeavyAttackAnimationMath: arm and body poses over a heavy attack's windup and recovery.
package com.ixnovik.survival.client;

import com.ixnovik.survival.combat.HeavyAttackProfile;

/**
 * Windup eases from rest into the style's cocked pose; the first third of recovery snaps through to
 * the strike pose and the rest eases back to rest. side is 1 for the right hand, -1 for the left,
 * and mirrors x, yaw and roll.
 */
public final class HeavyAttackAnimationMath {
    public record Pose(float x, float y, float z, float pitch, float yaw, float roll) {
        static final Pose REST = new Pose(0f, 0f, 0f, 0f, 0f, 0f);

        Pose lerp(Pose to, float t) {
            return new Pose(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t,
                    pitch + (to.pitch - pitch) * t, yaw + (to.yaw - yaw) * t, roll + (to.roll - roll) * t);
        }

        Pose mirrored(float side) {
            return new Pose(x * side, y, z, pitch, yaw * side, roll * side);
        }

        Pose scaled(float factor) {
            return new Pose(x * factor, y * factor, z * factor, pitch * factor, yaw * factor, roll * factor);
        }
    }

    public record ObserverPose(float x, float y, float z, float yaw, float pitch, float roll, float attackTime) {}

    private static final float STRIKE_SHARE = 1f / 3f;

    private HeavyAttackAnimationMath() {}

    public static Pose pose(HeavyAttackProfile.Style style, float side, float elapsed, int windup, int recovery) {
        return curve(cocked(style), strike(style), elapsed, windup, recovery).mirrored(side);
    }

    public static Pose thrustPose(float side, float elapsed, int windup, int recovery, boolean nativeSpearGrip) {
        float grip = nativeSpearGrip ? -10f : 0f;
        Pose back = new Pose(0.05f, 0.05f, 0.30f, grip - 5f, -8f, 0f);
        Pose out = new Pose(-0.05f, 0.0f, -0.65f, grip + 5f, 4f, 0f);
        return curve(back, out, elapsed, windup, recovery).mirrored(side);
    }

    /** The body pose seen by others: a third of the arm's motion, with the swing progress as attack time. */
    public static ObserverPose observerPose(HeavyAttackProfile.Style style, float side, float elapsed, int windup,
            int recovery) {
        Pose p = pose(style, side, elapsed, windup, recovery).scaled(1f / 3f);
        return new ObserverPose(p.x(), p.y(), p.z(), p.yaw(), p.pitch(), p.roll(),
                attackTime(elapsed, windup, recovery));
    }

    /** 0 through windup, then rising to 1 over the recovery. */
    static float attackTime(float elapsed, int windup, int recovery) {
        int w = Math.max(1, windup);
        if (elapsed <= w) return 0f;
        return clamp((elapsed - w) / Math.max(1, recovery));
    }

    private static Pose curve(Pose cocked, Pose strike, float elapsed, int windup, int recovery) {
        int w = Math.max(1, windup);
        int r = Math.max(1, recovery);
        if (elapsed <= w) return Pose.REST.lerp(cocked, ease(clamp(elapsed / w)));
        float t = clamp((elapsed - w) / r);
        if (t < STRIKE_SHARE) return cocked.lerp(strike, ease(t / STRIKE_SHARE));
        return strike.lerp(Pose.REST, ease((t - STRIKE_SHARE) / (1f - STRIKE_SHARE)));
    }

    private static Pose cocked(HeavyAttackProfile.Style style) {
        return switch (style) {
            case BALANCED -> new Pose(0.05f, 0.10f, 0.05f, -20f, -35f, 10f);
            case FIST -> new Pose(0.02f, 0.04f, 0.15f, -30f, -15f, 0f);
            case BLADE -> new Pose(0.08f, 0.12f, 0.02f, -30f, -60f, 20f);
            case IMPACT -> new Pose(0.04f, 0.20f, 0.06f, -70f, -20f, 5f);
        };
    }

    private static Pose strike(HeavyAttackProfile.Style style) {
        return switch (style) {
            case BALANCED -> new Pose(-0.10f, -0.10f, -0.20f, 30f, 40f, -10f);
            case FIST -> new Pose(-0.04f, 0.00f, -0.35f, 15f, 10f, 0f);
            case BLADE -> new Pose(-0.15f, -0.08f, -0.15f, 25f, 60f, -20f);
            case IMPACT -> new Pose(-0.05f, -0.25f, -0.20f, 55f, 10f, -5f);
        };
    }

    private static float ease(float t) {
        return t * t * (3f - 2f * t);
    }

    private static float clamp(float t) {
        return t < 0f ? 0f : Math.min(1f, t);
    }
}
