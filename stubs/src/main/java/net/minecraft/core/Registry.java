// Stand-in for Minecraft's Registry: id <-> value map of one registry, with holders.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** Null if absent. */
    T getValue(Identifier id);

    T getValue(ResourceKey<T> key);

    /** Null if the value is not registered. */
    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    Optional<Holder.Reference<T>> get(Identifier id);

    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    default Optional<T> getOptional(Identifier id) { return Optional.ofNullable(getValue(id)); }

    boolean containsKey(Identifier id);

    Set<Identifier> keySet();

    Stream<T> stream();

    Stream<Holder.Reference<T>> listElements();

    int size();

    /** Holder for a registered value (a direct holder if it is not registered). */
    Holder<T> wrapAsHolder(T value);

    /** Host use: registers a value; ids are unique. */
    Holder.Reference<T> register(Identifier id, T value);

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.register(id, value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, Identifier.parse(id), value);
    }
}
