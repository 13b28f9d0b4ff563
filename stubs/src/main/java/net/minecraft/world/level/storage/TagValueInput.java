// Stand-in for Minecraft's TagValueInput: a ValueInput over a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public final class TagValueInput implements ValueInput {
    private final CompoundTag input;

    private TagValueInput(CompoundTag input) {
        this.input = input;
    }

    public static ValueInput create(CompoundTag tag) {
        return new TagValueInput(tag);
    }

    @Override public Set<String> keySet() { return input.keySet(); }

    @Override
    public <T> Optional<T> read(MapCodec<T> codec) {
        Map<String, Tag> entries = NbtOps.INSTANCE.getMap(input).getOrThrow();
        return codec.decode(NbtOps.INSTANCE, entries).result();
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        return tag == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, tag).result();
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return input.getCompound(key).map(TagValueInput::new);
    }

    @Override public ValueInput childOrEmpty(String key) { return child(key).orElseGet(() -> new TagValueInput(new CompoundTag())); }

    @Override public ValueInput rawChildOrEmpty(String key) { return childOrEmpty(key); }

    @Override
    public Optional<ValueInputList> childrenList(String key) {
        return input.getList(key).map(list -> {
            List<ValueInput> children = new ArrayList<>();
            for (Tag t : list) if (t instanceof CompoundTag c) children.add(new TagValueInput(c));
            return new ValueInputList() {
                @Override public boolean isEmpty() { return children.isEmpty(); }
                @Override public Stream<ValueInput> stream() { return children.stream(); }
                @Override public Iterator<ValueInput> iterator() { return children.iterator(); }
            };
        });
    }

    @Override
    public ValueInputList childrenListOrEmpty(String key) {
        return childrenList(key).orElseGet(() -> new ValueInputList() {
            @Override public boolean isEmpty() { return true; }
            @Override public Stream<ValueInput> stream() { return Stream.empty(); }
            @Override public Iterator<ValueInput> iterator() { return java.util.Collections.emptyIterator(); }
        });
    }

    @Override
    public <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec) {
        return input.getList(key).map(list -> typed(list, codec));
    }

    @Override
    public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
        return list(key, codec).orElseGet(() -> typed(new ListTag(), codec));
    }

    private static <T> TypedInputList<T> typed(ListTag list, Codec<T> codec) {
        List<T> values = new ArrayList<>();
        for (Tag t : list) codec.parse(NbtOps.INSTANCE, t).result().ifPresent(values::add);
        return new TypedInputList<>() {
            @Override public boolean isEmpty() { return values.isEmpty(); }
            @Override public Stream<T> stream() { return values.stream(); }
            @Override public Iterator<T> iterator() { return values.iterator(); }
        };
    }

    @Override public boolean getBooleanOr(String key, boolean fallback) { return input.getBooleanOr(key, fallback); }
    @Override public byte getByteOr(String key, byte fallback) { return input.getByteOr(key, fallback); }
    @Override public int getShortOr(String key, short fallback) { return input.getShortOr(key, fallback); }
    @Override public Optional<Integer> getInt(String key) { return input.getInt(key); }
    @Override public int getIntOr(String key, int fallback) { return input.getIntOr(key, fallback); }
    @Override public Optional<Long> getLong(String key) { return input.getLong(key); }
    @Override public long getLongOr(String key, long fallback) { return input.getLongOr(key, fallback); }
    @Override public float getFloatOr(String key, float fallback) { return input.getFloatOr(key, fallback); }
    @Override public double getDoubleOr(String key, double fallback) { return input.getDoubleOr(key, fallback); }
    @Override public Optional<String> getString(String key) { return input.getString(key); }
    @Override public String getStringOr(String key, String fallback) { return input.getStringOr(key, fallback); }
    @Override public Optional<int[]> getIntArray(String key) { return input.getIntArray(key); }
}
