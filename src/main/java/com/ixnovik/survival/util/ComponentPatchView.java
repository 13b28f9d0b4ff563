/*
 * Turns a DataComponentPatch into a read-only set of type-to-value entries. A LinkedHashSet keeps
 * the keySet order, and each getPatch result is wrapped with Optional.ofNullable, so a null
 * becomes an empty Optional.
 */
package com.ixnovik.survival.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;

public final class ComponentPatchView {
	private ComponentPatchView() {}
	public static Set<Map.Entry<DataComponentType<?>, Optional<?>>> entries(DataComponentPatch patch) {
		Set<Map.Entry<DataComponentType<?>, Optional<?>>> projected = new LinkedHashSet<>();
		for (DataComponentType<?> type : patch.keySet()) projected.add(new AbstractMap.SimpleImmutableEntry<>(type, Optional.ofNullable(patch.getPatch(type))));
		return Collections.unmodifiableSet(projected);
	}
}
