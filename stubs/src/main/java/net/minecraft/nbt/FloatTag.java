// Stand-in for Minecraft's FloatTag: an immutable float tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record FloatTag(float value) implements NumericTag {
    /**
     * Always new here; Minecraft reuses one shared tag for zero.
     */
    public static FloatTag valueOf(float value) { return new FloatTag(value); }

    @Override public byte getId() { return TAG_FLOAT; }
    @Override public FloatTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeFloat(value); }
    @Override public int sizeInBytes() { return 12; }
    @Override public Number box() { return value; }
    @Override public String toString() { return String.valueOf(value) + "f"; }
}
