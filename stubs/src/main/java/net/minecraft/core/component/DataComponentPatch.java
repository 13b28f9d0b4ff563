// Stand-in for Minecraft's DataComponentPatch: the changes a stack makes to its item's default components.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    /** Set components map to Optional.of(value); removed ones to Optional.empty(). */
    private final Map<DataComponentType<?>, Optional<?>> changes;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) {
        this.changes = Collections.unmodifiableMap(new LinkedHashMap<>(changes));
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> changes = new LinkedHashMap<>();
    }

    public Set<DataComponentType<?>> keySet() {
        return changes.keySet();
    }

    /** The patched value, or null when the patch removes the component (or does not name it). */
    @SuppressWarnings("unchecked")
    public <T> T getPatch(DataComponentType<? extends T> type) {
        Optional<?> change = changes.get(type);
        return change == null ? null : (T) change.orElse(null);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch other && changes.equals(other.changes);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(changes);
    }

    @Override
    public String toString() {
        return "DataComponentPatch" + changes;
    }
}
