// Stand-in for Minecraft's MappedRegistry: the one Registry implementation, insertion ordered.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref == null ? null : ref.value();
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().location();
    }

    @Override public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }

    /**
     * Matches on the key's location alone; Minecraft's registry also compares which registry the
     * key names.
     */
    @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> resourceKey) { return get(resourceKey.location()); }

    @Override public Set<Identifier> keySet() { return Collections.unmodifiableSet(byId.keySet()); }

    @Override public Stream<T> stream() { return byId.values().stream().map(Holder.Reference::value); }

    @Override public int size() { return byId.size(); }

    /**
     * Takes an Identifier and never freezes, unlike Minecraft's MappedRegistry, which takes a
     * ResourceKey with registration info and refuses entries once frozen.
     */
    @Override
    public Holder.Reference<T> register(Identifier id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.location());
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        return ref;
    }

    @Override public Iterator<T> iterator() { return stream().iterator(); }

    @Override public String toString() { return "Registry[" + key.location() + " (" + size() + ")]"; }
}
