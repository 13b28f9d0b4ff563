// Stand-in for Minecraft's IntArrayTag: an int array tag (content equality).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    @Override public byte getId() { return TAG_INT_ARRAY; }
    @Override public IntArrayTag copy() { return new IntArrayTag(data.clone()); }
    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }
    @Override public int sizeInBytes() { return 24 + 4 * data.length; }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(data, t.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Arrays.toString adds inner brackets and spaces, giving "[I;[1, 2]]", where Minecraft's
     * IntArrayTag prints SNBT such as "[I;1,2]".
     */
    @Override public String toString() { return "[I;" + Arrays.toString(data) + "]"; }
}
