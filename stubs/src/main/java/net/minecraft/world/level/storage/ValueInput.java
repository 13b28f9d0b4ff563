// Stand-in for Minecraft's ValueInput: named saved values to read back (an NBT compound in this host).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public interface ValueInput {
    Set<String> keySet();

    /** Decodes this input's fields; empty when decoding fails. */
    <T> Optional<T> read(MapCodec<T> codec);

    <T> Optional<T> read(String key, Codec<T> codec);

    /** Empty when the key is missing or not a compound. */
    Optional<ValueInput> child(String key);

    /** The child, or an empty input. */
    ValueInput childOrEmpty(String key);

    /** Same as childOrEmpty. */
    ValueInput rawChildOrEmpty(String key);

    Optional<ValueInputList> childrenList(String key);

    ValueInputList childrenListOrEmpty(String key);

    <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec);

    <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec);

    boolean getBooleanOr(String key, boolean fallback);

    byte getByteOr(String key, byte fallback);

    int getShortOr(String key, short fallback);

    Optional<Integer> getInt(String key);

    int getIntOr(String key, int fallback);

    Optional<Long> getLong(String key);

    long getLongOr(String key, long fallback);

    float getFloatOr(String key, float fallback);

    double getDoubleOr(String key, double fallback);

    Optional<String> getString(String key);

    String getStringOr(String key, String fallback);

    Optional<int[]> getIntArray(String key);

    interface ValueInputList extends Iterable<ValueInput> {
        boolean isEmpty();

        Stream<ValueInput> stream();
    }

    interface TypedInputList<T> extends Iterable<T> {
        boolean isEmpty();

        Stream<T> stream();
    }
}
