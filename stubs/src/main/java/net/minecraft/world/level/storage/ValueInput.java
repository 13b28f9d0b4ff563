// Stand-in for Minecraft's ValueInput: named saved values to read back (an NBT compound in this host).
package net.minecraft.world.level.storage;

import com.mojang.serialization.MapCodec;

import java.util.Optional;
import java.util.Set;

public interface ValueInput {
    Set<String> keySet();

    /** Decodes this input's fields; empty when decoding fails. */
    <T> Optional<T> read(MapCodec<T> codec);

    /** Empty when the key is missing or not a compound. */
    Optional<ValueInput> child(String key);

    /** The child, or an empty input. */
    ValueInput childOrEmpty(String key);

    /** Same as childOrEmpty. */
    ValueInput rawChildOrEmpty(String key);

    boolean getBooleanOr(String key, boolean fallback);

    int getIntOr(String key, int fallback);

    float getFloatOr(String key, float fallback);

    double getDoubleOr(String key, double fallback);

    String getStringOr(String key, String fallback);
}
