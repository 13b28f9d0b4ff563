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

    /** Null if the value is not registered. */
    Identifier getKey(T value);

    Optional<Holder.Reference<T>> get(Identifier id);

    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    Set<Identifier> keySet();

    Stream<T> stream();

    int size();

    /** Host use: registers a value; ids are unique. */
    Holder.Reference<T> register(Identifier id, T value);
}
