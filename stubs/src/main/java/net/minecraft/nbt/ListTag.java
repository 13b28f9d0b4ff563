// Stand-in for Minecraft's ListTag: an ordered list of tags (mixed element types are wrapped on write).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() {
        this(new ArrayList<>());
    }

    ListTag(List<Tag> list) {
        this.list = list;
    }

    @Override public Tag get(int index) { return list.get(index); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int index, Tag tag) { return list.set(index, tag); }
    @Override public void add(int index, Tag tag) { list.add(index, tag); }
    @Override public Tag remove(int index) { return list.remove(index); }

    static boolean isWrapper(Tag t) {
        return t instanceof CompoundTag c && c.size() == 1 && c.contains("");
    }

    /** Mixed lists, and compound lists that look wrapped, are written as compounds {"": element}. */
    private boolean wrapsOnWire() {
        if (list.isEmpty()) return false;
        byte first = list.get(0).getId();
        boolean mixed = list.stream().anyMatch(t -> t.getId() != first);
        return mixed || list.stream().allMatch(ListTag::isWrapper);
    }

    @Override public byte getId() { return TAG_LIST; }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag t : list) copy.add(t.copy());
        return new ListTag(copy);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        boolean wrap = wrapsOnWire();
        out.writeByte(list.isEmpty() ? TAG_END : wrap ? TAG_COMPOUND : list.get(0).getId());
        out.writeInt(list.size());
        for (Tag t : list) {
            if (wrap) {
                CompoundTag c = new CompoundTag();
                c.put("", t);
                c.write(out);
            } else {
                t.write(out);
            }
        }
    }

    @Override
    public int sizeInBytes() {
        int size = 36 + 4 * list.size();
        for (Tag t : list) size += t.sizeInBytes();
        return size;
    }

    @Override public boolean equals(Object o) { return o instanceof ListTag l && list.equals(l.list); }
    @Override public int hashCode() { return list.hashCode(); }
    @Override public String toString() { return list.toString(); }
}
