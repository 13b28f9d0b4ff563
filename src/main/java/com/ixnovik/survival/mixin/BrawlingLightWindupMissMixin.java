/*
 * Wraps the one ServerPlayer.swing call in BrawlingLightWindupService.start so the special-book
 * runtime brackets the light punch windup. The runtime runs enterSwing, which yields a request
 * object, and beforeSwing; then the real swing runs; then swung reports whether everything
 * completed. Swings with stopAction set bypass the runtime entirely.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.specialbook.NonGunSpecialBookRuntime;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.ixvenia.dtccore.server.BrawlingLightWindupService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.component.SwingAnimation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Bindet den Schwung beim Start des leichten Faustangriffs an die Sonderbuch-Laufzeit. */
@Mixin(value = BrawlingLightWindupService.class, remap = false)
abstract class BrawlingLightWindupMissMixin {
    @WrapOperation(
            method = "start(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/InteractionHand;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;swing(Lnet/minecraft/world/InteractionHand;Lnet/minecraft/world/item/component/SwingAnimation;Z)Z"),
            require = 1,
            allow = 1
    )
    private static boolean dtc$brawlingLightMiss(
            ServerPlayer player,
            InteractionHand hand,
            SwingAnimation animation,
            boolean stopAction,
            Operation<Boolean> original
    ) {
        if (stopAction) {
            return original.call(player, hand, animation, stopAction);
        }

        // The request stays null if enterSwing throws, and swung is still called with that null.
        Object request = null;
        boolean countedAsHit = false;
        boolean result;
        try {
            try {
                request = NonGunSpecialBookRuntime.enterSwing(player, hand);
                NonGunSpecialBookRuntime.beforeSwing(request, player, hand);
            } finally {
                // Der Schwung selbst findet auch statt, wenn die Buch-Laufzeit scheitert.
                result = original.call(player, hand, animation, stopAction);
            }
            // Reached only when beforeSwing and the real swing both complete; any exception
            // reaches swung with false and is then rethrown.
            countedAsHit = true;
        } finally {
            // Runs on every path, so each enterSwing is always followed by exactly one swung call.
            NonGunSpecialBookRuntime.swung(request, player, hand, countedAsHit);
        }
        return result;
    }
}
