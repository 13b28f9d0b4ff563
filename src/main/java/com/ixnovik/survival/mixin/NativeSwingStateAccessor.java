/*
 * Exposes LivingEntity's swingState field through a getter for reading the native swing state.
 */
package com.ixnovik.survival.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Lesezugriff auf den Schwungzustand eines Lebewesens. */
@Mixin(LivingEntity.class)
public interface NativeSwingStateAccessor {
    @Accessor("swingState")
    LivingEntity.SwingState dtc$nativeSwingState();
}
