// Stand-in for Minecraft's NbtIo: binary NBT (named root with empty name), optionally GZIP-compressed.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    /** Writes id, an empty name and the payload. */
    public static void writeUnnamedTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            out.writeUTF("");
            tag.write(out);
        }
    }

    public static Tag readUnnamedTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte id = in.readByte();
        if (id == Tag.TAG_END) return EndTag.INSTANCE;
        in.readUTF();
        return readPayload(id, in, accounter);
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        writeUnnamedTag(tag, out);
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        if (readUnnamedTag(in, accounter) instanceof CompoundTag c) return c;
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)));
        write(tag, out);
        out.flush();
        out.close();
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        try (OutputStream stream = Files.newOutputStream(file)) {
            writeCompressed(tag, stream);
        }
    }

    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
            return read(in, accounter);
        }
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream stream = Files.newInputStream(file)) {
            return readCompressed(stream, accounter);
        }
    }

    static Tag readPayload(byte id, DataInput in, NbtAccounter acc) throws IOException {
        switch (id) {
            case Tag.TAG_END: acc.accountBytes(8); return EndTag.INSTANCE;
            case Tag.TAG_BYTE: acc.accountBytes(9); return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: acc.accountBytes(10); return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: acc.accountBytes(12); return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: acc.accountBytes(16); return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: acc.accountBytes(12); return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: acc.accountBytes(16); return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                acc.accountBytes(24);
                int n = in.readInt();
                acc.accountBytes(n);
                byte[] data = new byte[n];
                in.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_STRING: {
                acc.accountBytes(36);
                String s = in.readUTF();
                acc.accountBytes(2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_INT_ARRAY: {
                acc.accountBytes(24);
                int n = in.readInt();
                acc.accountBytes(4L * n);
                int[] data = new int[n];
                for (int i = 0; i < n; i++) data[i] = in.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                acc.accountBytes(24);
                int n = in.readInt();
                acc.accountBytes(8L * n);
                long[] data = new long[n];
                for (int i = 0; i < n; i++) data[i] = in.readLong();
                return new LongArrayTag(data);
            }
            case Tag.TAG_LIST: {
                acc.pushDepth();
                acc.accountBytes(36);
                byte type = in.readByte();
                int n = in.readInt();
                if (type == Tag.TAG_END && n > 0) throw new IOException("Missing type on ListTag");
                acc.accountBytes(4L * n);
                List<Tag> list = new ArrayList<>(Math.min(n, 512));
                for (int i = 0; i < n; i++) list.add(readPayload(type, in, acc));
                if (!list.isEmpty() && list.stream().allMatch(ListTag::isWrapper)) {
                    list.replaceAll(t -> ((CompoundTag) t).get(""));
                }
                acc.popDepth();
                return new ListTag(list);
            }
            case Tag.TAG_COMPOUND: {
                acc.pushDepth();
                acc.accountBytes(48);
                Map<String, Tag> map = new LinkedHashMap<>();
                byte type;
                while ((type = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    acc.accountBytes(28 + 2L * key.length());
                    // Charged for every entry, so a repeated key counts again; Minecraft charges
                    // these 36 bytes only when the key is new in the map.
                    acc.accountBytes(36);
                    map.put(key, readPayload(type, in, acc));
                }
                acc.popDepth();
                return new CompoundTag(map);
            }
            default:
                throw new IOException("Invalid tag id: " + id);
        }
    }
}
