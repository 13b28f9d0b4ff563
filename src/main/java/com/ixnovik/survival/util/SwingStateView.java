/*
 * Reads an entity's swing tick count by casting it to the swing-state accessor, then casting that
 * state to the ticks accessor.
 */
package com.ixnovik.survival.util;

import com.ixnovik.survival.mixin.NativeSwingStateAccessor;
import com.ixnovik.survival.mixin.NativeSwingTicksAccessor;

import net.minecraft.world.entity.LivingEntity;

public final class SwingStateView {
	private SwingStateView() {}
	public static int ticks(LivingEntity entity) { return ((NativeSwingTicksAccessor) ((NativeSwingStateAccessor) entity).dtc$nativeSwingState()).dtc$nativeSwingTicks(); }
}
