// Stand-in for Minecraft's LongArrayTag: a long array tag (content equality).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    @Override public byte getId() { return TAG_LONG_ARRAY; }
    @Override public LongArrayTag copy() { return new LongArrayTag(data.clone()); }
    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }
    @Override public int sizeInBytes() { return 24 + 8 * data.length; }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(data, t.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Arrays.toString gives "[L;[1, 2]]", where Minecraft's LongArrayTag prints SNBT such as
     * "[L;1L,2L]".
     */
    @Override public String toString() { return "[L;" + Arrays.toString(data) + "]"; }
}
