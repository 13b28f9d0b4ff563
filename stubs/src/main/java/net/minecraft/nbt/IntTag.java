// Stand-in for Minecraft's IntTag: an immutable int tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements NumericTag {
    /**
     * Always new here; Minecraft reuses cached tags for small values.
     */
    public static IntTag valueOf(int value) { return new IntTag(value); }

    @Override public byte getId() { return TAG_INT; }
    @Override public IntTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(value); }
    @Override public int sizeInBytes() { return 12; }
    @Override public Number box() { return value; }
    @Override public String toString() { return String.valueOf(value) + ""; }
}
