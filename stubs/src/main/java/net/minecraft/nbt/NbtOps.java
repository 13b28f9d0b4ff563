// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags (booleans as bytes, maps as compounds).
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }
    @Override public Tag createString(String value) { return StringTag.valueOf(value); }
    @Override public Tag createByte(byte value) { return ByteTag.valueOf(value); }
    @Override public Tag createShort(short value) { return ShortTag.valueOf(value); }
    @Override public Tag createInt(int value) { return IntTag.valueOf(value); }
    @Override public Tag createLong(long value) { return LongTag.valueOf(value); }
    @Override public Tag createFloat(float value) { return FloatTag.valueOf(value); }
    @Override public Tag createDouble(double value) { return DoubleTag.valueOf(value); }
    @Override public Tag createBoolean(boolean value) { return ByteTag.valueOf(value); }

    @Override
    public Tag createMap(Map<String, Tag> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach(tag::put);
        return tag;
    }

    @Override
    public Tag createList(List<Tag> list) {
        ListTag tag = new ListTag();
        tag.addAll(list);
        return tag;
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> map = new LinkedHashMap<>();
        for (Map.Entry<String, Tag> e : c.entrySet()) map.put(e.getKey(), e.getValue());
        return DataResult.success(map);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> out, Tag input) {
        if (out == this) return (U) input;
        return switch (input) {
            case CompoundTag c -> {
                Map<String, U> map = out.newMap();
                for (Map.Entry<String, Tag> e : c.entrySet()) map.put(e.getKey(), convertTo(out, e.getValue()));
                yield out.createMap(map);
            }
            case ListTag l -> {
                List<U> list = new ArrayList<>();
                for (Tag t : l) list.add(convertTo(out, t));
                yield out.createList(list);
            }
            case StringTag s -> out.createString(s.value());
            case ByteTag b -> out.createByte(b.value());
            case ShortTag s -> out.createShort(s.value());
            case IntTag i -> out.createInt(i.value());
            case LongTag l -> out.createLong(l.value());
            case FloatTag f -> out.createFloat(f.value());
            case DoubleTag d -> out.createDouble(d.value());
            // Array tags also land here and come out empty, whereas Minecraft's NbtOps converts
            // byte, int and long arrays into lists for the target ops.
            default -> out.empty();
        };
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
