/*
 * Wraps item-use completion for living entities so that, for server players, the renewal tonic
 * logic brackets the native finish. It gets a usage token before the finish and is told afterwards
 * whether the finish returned or was aborted. Other entities just run the original.
 */
package de.ixvenia.pathweaver.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.ixvenia.pathweaver.progression.RenewalTonicItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(LivingEntity.class)
public abstract class RenewalTonicFinishMixin {
    @WrapMethod(method = "completeUsingItem()V", require = 1)
    private void dtc$completeTonicUse(Operation<Void> original) {
        if ((Object) this instanceof ServerPlayer player) {
            RenewalTonicItem.NativeFinish usage = RenewalTonicItem.enterNativeFinish(player);
            boolean returned = false;
            // The returned flag is set only after original.call() completes, so an exception
            // routes the same usage token to abortedNativeFinish and then propagates.
            try {
                original.call();
                returned = true;
            } finally {
                if (returned) {
                    RenewalTonicItem.returnedNativeFinish(player, usage);
                } else {
                    RenewalTonicItem.abortedNativeFinish(player, usage);
                }
            }
        } else {
            original.call();
        }
    }
}
