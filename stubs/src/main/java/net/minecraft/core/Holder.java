// Stand-in for Minecraft's Holder: a value, either direct or a registry reference with a key.
package net.minecraft.core;


import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    /** Tag membership: the tags this holder was given by the host (see Reference.addTag). */
    default boolean is(TagKey<T> tag) { return false; }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private final java.util.Set<TagKey<T>> tags = new java.util.HashSet<>();

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry");
            return value;
        }

        @Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }

        public java.util.Set<TagKey<T>> tags() { return java.util.Collections.unmodifiableSet(tags); }

        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
