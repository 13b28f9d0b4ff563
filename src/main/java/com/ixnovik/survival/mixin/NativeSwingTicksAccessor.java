/*
 * Reads the ticks field of LivingEntity.SwingState, a nested type that is targeted by its binary
 * name.
 */
package com.ixnovik.survival.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Lesezugriff auf die Ticks des nativen Schwungzustands. */
@Mixin(targets = "net.minecraft.world.entity.LivingEntity$SwingState")
public interface NativeSwingTicksAccessor {
    @Accessor("ticks")
    int dtc$nativeSwingTicks();
}
