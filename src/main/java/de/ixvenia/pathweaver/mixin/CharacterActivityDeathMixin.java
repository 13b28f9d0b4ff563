/*
 * Notifies the progression activity service when the server-side player's death routine records
 * the native death statistic. The hook sits just after the first stat award that follows the read
 * of the deaths stat field. A per-instance flag makes the notification fire at most once for each
 * player object.
 */
package de.ixvenia.pathweaver.mixin;

import de.ixvenia.pathweaver.progression.CharacterActivityService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public abstract class CharacterActivityDeathMixin {
    @Unique private boolean dtc$activityDeathObserved;

    /**
     * The slice begins at the first read of Stats.DEATHS, so ordinal 0 with shift AFTER lands
     * right after the first awardStat call past that read; require and allow of 1 make mixin
     * application fail unless exactly one site matches.
     */
    @Inject(
            method = "die(Lnet/minecraft/world/damagesource/DamageSource;)V",
            slice = @Slice(from = @At(
                    value = "FIELD",
                    target = "Lnet/minecraft/stats/Stats;DEATHS:Lnet/minecraft/resources/Identifier;")),
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerPlayer;awardStat(Lnet/minecraft/resources/Identifier;)V",
                    ordinal = 0,
                    shift = At.Shift.AFTER),
            require = 1,
            allow = 1)
    private void dtc$afterDeathStat(DamageSource damageSource, CallbackInfo callback) {
        // Nothing in this class clears the flag, so later passes through this point on the same
        // object do not notify again.
        if (!dtc$activityDeathObserved) {
            dtc$activityDeathObserved = true;
            CharacterActivityService.nativeDeathStatConfirmed((ServerPlayer) (Object) this);
        }
    }
}
