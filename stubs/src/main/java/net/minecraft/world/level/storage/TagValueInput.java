// Stand-in for Minecraft's TagValueInput: a ValueInput over a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public final class TagValueInput implements ValueInput {
    private final CompoundTag input;

    private TagValueInput(CompoundTag input) {
        this.input = input;
    }

    /**
     * Takes only the tag, while the game's factory also needs a problem reporter and a registry
     * lookup.
     */
    public static ValueInput create(CompoundTag tag) {
        return new TagValueInput(tag);
    }

    @Override public Set<String> keySet() { return input.keySet(); }

    @Override
    public <T> Optional<T> read(MapCodec<T> codec) {
        Map<String, Tag> entries = NbtOps.INSTANCE.getMap(input).getOrThrow();
        // Decode errors are dropped without a report, unlike the game.
        return codec.decode(NbtOps.INSTANCE, entries).result();
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return input.getCompound(key).map(TagValueInput::new);
    }

    @Override public ValueInput childOrEmpty(String key) { return child(key).orElseGet(() -> new TagValueInput(new CompoundTag())); }

    @Override public ValueInput rawChildOrEmpty(String key) { return childOrEmpty(key); }

    @Override public boolean getBooleanOr(String key, boolean fallback) { return input.getBooleanOr(key, fallback); }
    @Override public int getIntOr(String key, int fallback) { return input.getIntOr(key, fallback); }
    @Override public float getFloatOr(String key, float fallback) { return input.getFloatOr(key, fallback); }
    @Override public double getDoubleOr(String key, double fallback) { return input.getDoubleOr(key, fallback); }
    @Override public String getStringOr(String key, String fallback) { return input.getStringOr(key, fallback); }
}
