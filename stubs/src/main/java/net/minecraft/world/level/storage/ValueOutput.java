// Stand-in for Minecraft's ValueOutput: a place to save named values (an NBT compound in this host).
package net.minecraft.world.level.storage;

import com.mojang.serialization.MapCodec;

public interface ValueOutput {
    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putString(String key, String value);

    /** Encodes value's fields into this output. */
    <T> void store(MapCodec<T> codec, T value);

    ValueOutput child(String key);
}
