/*
 * Wraps the swing call in handlePunch so every swing from a punch packet passes through the
 * special-book runtime. The sequence is enterSwing for a request, then beforeSwing, then the real
 * swing, then swung with whether all of it completed. Unlike the light-punch windup wrapper, there
 * is no stopAction bypass here.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.specialbook.NonGunSpecialBookRuntime;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.component.SwingAnimation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Bindet den Schwung aus einem Schlagpaket an die Sonderbuch-Laufzeit. */
@Mixin(ServerGamePacketListenerImpl.class)
abstract class ServerSwingBookMissMixin {
    @WrapOperation(
            method = "handlePunch(Lnet/minecraft/network/protocol/game/ServerboundPunchPacket;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;swing(Lnet/minecraft/world/InteractionHand;Lnet/minecraft/world/item/component/SwingAnimation;Z)Z"),
            require = 1,
            allow = 1
    )
    private boolean dtc$bookMissSwing(
            ServerPlayer player,
            InteractionHand hand,
            SwingAnimation animation,
            boolean stopAction,
            Operation<Boolean> original
    ) {
        // Stays null if enterSwing throws; swung then receives null.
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
            // True only when beforeSwing and the real swing finish without throwing; otherwise
            // swung gets false and the exception propagates.
            countedAsHit = true;
        } finally {
            // Always called, pairing each enterSwing with one swung.
            NonGunSpecialBookRuntime.swung(request, player, hand, countedAsHit);
        }
        return result;
    }
}
