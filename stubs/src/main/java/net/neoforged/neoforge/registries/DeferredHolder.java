// Stand-in for NeoForge's DeferredHolder: a holder for a registry entry that exists once its registry fired.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;
    private Holder.Reference<R> holder;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, Identifier id) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    /** Looks the entry up in its registry (and keeps the result once found). */
    @SuppressWarnings("unchecked")
    void bind(boolean throwIfMissing) {
        if (holder != null) return;
        ResourceKey<? extends Registry<R>> registryKey = ResourceKey.createRegistryKey(key.registry());
        Registry<R> registry = BuiltInRegistries.registry(registryKey);
        if (registry != null) holder = registry.get(key).orElse(null);
        // Throws whenever the entry is absent; NeoForge throws here only for a missing registry
        // and lets an unbound get() fail with NullPointerException instead.
        if (holder == null && throwIfMissing) throw new IllegalStateException("Registry object not present: " + key.location());
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        bind(true);
        return (T) holder.value();
    }

    @Override
    public R value() {
        return get();
    }

    public Identifier getId() { return key.location(); }

    @Override
    public boolean is(TagKey<R> tag) {
        bind(false);
        return holder != null && holder.is(tag);
    }

    @Override public boolean equals(Object o) { return o instanceof DeferredHolder<?, ?> h && h.key == key; }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}
