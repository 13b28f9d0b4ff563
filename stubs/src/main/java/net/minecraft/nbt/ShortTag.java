// Stand-in for Minecraft's ShortTag: an immutable short tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ShortTag(short value) implements NumericTag {
    /**
     * Always new here; Minecraft reuses cached tags for small values.
     */
    public static ShortTag valueOf(short value) { return new ShortTag(value); }

    @Override public byte getId() { return TAG_SHORT; }
    @Override public ShortTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeShort(value); }
    @Override public int sizeInBytes() { return 10; }
    @Override public Number box() { return value; }
    @Override public String toString() { return String.valueOf(value) + "s"; }
}
