// Stand-in for Minecraft's ByteTag: an immutable byte tag, also used for booleans.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements NumericTag {
    public static final ByteTag ZERO = new ByteTag((byte) 0), ONE = new ByteTag((byte) 1);

    /**
     * Builds a new tag on each call, whereas Minecraft returns a cached instance for every byte
     * value.
     */
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }

    public static ByteTag valueOf(boolean value) { return value ? ONE : ZERO; }

    @Override public byte getId() { return TAG_BYTE; }
    @Override public ByteTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }
    @Override public int sizeInBytes() { return 9; }
    @Override public Number box() { return value; }
    @Override public String toString() { return value + "b"; }
}
