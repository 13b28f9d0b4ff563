// Stand-in for Minecraft's DoubleTag: an immutable double tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record DoubleTag(double value) implements NumericTag {
    /**
     * Always new here; Minecraft reuses one shared tag for zero.
     */
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }

    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public DoubleTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeDouble(value); }
    @Override public int sizeInBytes() { return 16; }
    @Override public Number box() { return value; }
    @Override public String toString() { return String.valueOf(value) + "d"; }
}
